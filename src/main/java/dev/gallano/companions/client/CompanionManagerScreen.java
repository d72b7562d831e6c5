/*
 * Runs the client-side pet journal screen. It reads the roster, limits and server verdicts from
 * CompanionClientState and turns each entry into a PetRow, paired with a live entity from the
 * client level when one is loaded. RosterView filters and sorts those rows into the shared
 * JournalState, and JournalPainter draws that state each frame. Mouse and keyboard handlers
 * hit-test through the painter and change the same state. Pet actions, commands and renames go to
 * the server only after CompanionClientState grants its mutation lock. Revision counters are
 * compared on every tick and frame, and a change turns into a rebuilt view, a toast, a failure
 * flash or a stage effect. Preview entities are built on the client from stored snapshots and
 * cached per pet id.
 */
package dev.gallano.companions.client;

import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.client.journal.Anim;
import dev.gallano.companions.client.journal.JournalLabels;
import dev.gallano.companions.client.journal.JournalLayout;
import dev.gallano.companions.client.journal.JournalPainter;
import dev.gallano.companions.client.journal.JournalState;
import dev.gallano.companions.client.journal.JournalView;
import dev.gallano.companions.client.journal.PetRow;
import dev.gallano.companions.client.journal.RosterView;
import dev.gallano.companions.logic.BehaviourMode;
import dev.gallano.companions.logic.TransferRules;
import dev.gallano.companions.network.CompanionAction;
import dev.gallano.companions.network.CompanionActionPayload;
import dev.gallano.companions.network.PetCommand;
import dev.gallano.companions.network.PetCommandPayload;
import dev.gallano.companions.network.RenamePetPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The Pet Journal client frame: state, input and rendering delegation — the pixels live in
 * {@link JournalPainter}, the roster filtering and sorting in {@link RosterView}.
 */
public final class CompanionManagerScreen extends Screen {
    /**
     * Time the disown control must stay down before the action is sent. updateHold divides the
     * elapsed time by it to get s.hold, so 800 ms held gives 0.5.
     */
    private static final long DISOWN_HOLD_MS = 1_600L;
    /**
     * Hover must rest on the same target and row this long before renderTooltip shows anything.
     */
    private static final long TOOLTIP_DELAY_MS = 300L;
    /**
     * Two left clicks on the same row less than this far apart count as a double click, which
     * whistles that pet.
     */
    private static final long DOUBLE_CLICK_MS = 320L;
    /**
     * How long a toast stays up: onResult and localToast both set toastUntil to now plus this.
     */
    private static final long TOAST_MS = 3_200L;
    /**
     * Period of the tick counter that marks the view dirty. At Minecraft's 20 ticks a second this
     * rebuilds the rows about twice a second, so live-entity data refreshes even when no roster
     * revision arrives.
     */
    private static final int REBUILD_EVERY_TICKS = 10;
    /**
     * Caps both the rename box and the search query; charTyped refuses characters past it.
     */
    private static final int NAME_LIMIT = 32;

    /**
     * The one state object shared with the painter. Every handler writes it and
     * JournalPainter.paint reads it.
     */
    private final JournalState s = new JournalState();
    /**
     * Preview cache keyed by the roster pet id. The values are client-built entities that carry
     * random UUIDs of their own.
     */
    private final Map<UUID, LivingEntity> previewEntities = new HashMap<>();
    /**
     * Pet ids whose preview could not be built. previewEntity returns null for these until a new
     * roster revision clears the set.
     */
    private final Set<UUID> previewFailed = new HashSet<>();
    /**
     * Pet ids whose cached preview was built while the entry had no snapshot, so previewEntity
     * rebuilds them once a snapshot appears.
     */
    private final Set<UUID> builtBare = new HashSet<>();
    /**
     * Every roster row in roster order. s.rows holds only the filtered and sorted subset that is
     * shown.
     */
    private final List<PetRow> allRows = new ArrayList<>();
    private McJournalCanvas canvas;
    private JournalPainter painter;
    /**
     * Starts at -1 so the first refresh treats the current revision as new; init resets it the
     * same way.
     */
    private long seenRevision = -1L;
    /**
     * Set at first open to the current result revision, so verdicts from before the screen opened
     * are not replayed.
     */
    private long seenResultRevision;
    /**
     * Language the labels were last built for; a change makes refresh rebuild s.labels.
     */
    private String seenLanguage = "";
    /**
     * Counts ticks up to REBUILD_EVERY_TICKS, then wraps to zero.
     */
    private int rebuildTicker;
    /**
     * Set when the rows must be rebuilt on the next refresh; refresh clears it once it rebuilds.
     */
    private boolean viewDirty = true;
    /**
     * Position used by applyView to pick a fallback row when the selected pet leaves the visible
     * list.
     */
    private int lastSelectedIndex;
    private EditBox renameBox;
    /**
     * When the current disown hold began; -1 while no hold runs.
     */
    private long holdStartedAt = -1L;
    /**
     * Pet the running hold targets; null while idle, and the test for "a hold is running".
     */
    private UUID holdId;
    /**
     * GLFW key driving the hold, or -1 when the left mouse button drives it.
     */
    private int holdKey = -1;
    /** The key whose hold last disowned a pet, until it is released; -1 when none. */
    private int spentKey = -1;
    /**
     * Time of the previous row click, used for double-click detection.
     */
    private long lastClickAt = -1L;
    /**
     * Row index of the previous row click.
     */
    private int lastClickRow = -1;
    /**
     * Target whose tooltip timer is running; renderTooltip restarts the timer when hover changes.
     */
    private JournalState.Target tipTarget = JournalState.Target.NONE;
    /**
     * Row index paired with tipTarget.
     */
    private int tipRow = -1;
    /**
     * When hover settled on tipTarget and tipRow.
     */
    private long tipSince;
    /**
     * Control that sent the latest request. onResult flashes it when the server reports failure.
     */
    private JournalState.Target lastSentAction = JournalState.Target.NONE;

    public CompanionManagerScreen() {
        super(Component.translatable("screen.modded_together_companions.title"));
    }

    /**
     * Screen initialisation, which Minecraft repeats on resize. It must keep the journal's state
     * and only do the first-open work once.
     */
    @Override
    protected void init() {
        // Any press or hold from before a resize is dropped, because the old control positions no
        // longer apply.
        cancelHold(false);
        s.pressed = JournalState.Target.NONE;
        s.hover = JournalState.Target.NONE;
        // Canvas and painter are created once and reused across re-inits, so their caches survive
        // a resize.
        if (canvas == null) {
            canvas = new McJournalCanvas(font, this::previewEntity);
            painter = new JournalPainter(canvas);
        }
        // An open rename's text is carried into the rebuilt edit box, so a resize does not lose
        // the draft.
        String draft = s.renaming && renameBox != null ? renameBox.getValue() : null;
        renameBox = new EditBox(font, 250, 18, 158, 9, Component.translatable("screen.modded_together_companions.rename"));
        renameBox.setMaxLength(NAME_LIMIT);
        renameBox.setBordered(false);
        renameBox.setTextColor(0xFF3B2A20);
        renameBox.setVisible(draft != null);
        if (draft != null) {
            renameBox.setValue(draft);
            renameBox.setFocused(true);
        }
        // openedAt is still negative only on the first init. That first pass loads the saved
        // preferences, asks for the roster and plays the opening sound exactly once.
        if (s.openedAt < 0L) {
            long now = Util.getMillis();
            s.openedAt = now;
            s.motion = JournalPreferences.motionEnabled();   // follow the Options toggle at open
            s.toasts = JournalPreferences.toasts();
            s.closeOnWhistle = JournalPreferences.closeOnWhistle();
            s.sort = RosterView.Sort.byName(JournalPreferences.sort()); // remembered organiser
            seenResultRevision = CompanionClientState.resultRevision(); // no stale outcome replays
            CompanionClient.requestRoster();                // fresh server truth on open
            playUi(SoundEvents.BOOK_PAGE_TURN, 0.95f, 0.7f);
        }
        // Forcing a revision mismatch makes the refresh below clear previewFailed and rebuild from
        // scratch.
        seenRevision = -1L;
        refresh(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Every REBUILD_EVERY_TICKS ticks the view is marked dirty, so positions of live entities
        // and distances are re-read.
        if (++rebuildTicker >= REBUILD_EVERY_TICKS) {
            rebuildTicker = 0;
            viewDirty = true;
        }
        refresh(false);
    }

    @Override
    public void onClose() {
        // With motion on, the first close only starts the closing animation and returns; render
        // finishes the close after Anim.CLOSE_MS. With motion off, or on a second call while
        // already closing, the screen closes at once.
        if (s.closingAt < 0L && s.motion) {
            cancelHold(false);
            cancelRename();
            s.searchFocused = false;
            s.closingAt = Util.getMillis();
            return;
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // Releases the hold, the rename, cached previews, canvas caches and running effects when
        // the screen goes away.
        cancelHold(false);
        cancelRename();
        previewEntities.clear();
        if (canvas != null) canvas.clearCaches();
        s.fx.clear();
        super.removed();
    }

    /** True once the closing animation has started. */
    boolean isClosing() {
        // The closing time stays negative until onClose starts the animation.
        return s.closingAt >= 0L;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No dimming — the journal floats over the live world like a carried book.
    }

    // ------- live reactions ------- //

    private void refresh(boolean force) {
        // Runs from init (forced), every tick and every frame. Each step compares a cached value
        // with the current one, so repeated calls cost little when nothing changed.
        long now = Util.getMillis();
        s.now = now;
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        // Labels are built on the first call and whenever the game language changes; the formatter
        // resolves keys through translatable components.
        if (s.labels == null || !language.equals(seenLanguage)) {
            seenLanguage = language;
            s.labels = new JournalLabels(language, (key, args) -> Component.translatable(key, args).getString());
            viewDirty = true;
        }
        // A new roster revision marks the view dirty and also re-allows previews that failed
        // before.
        long revision = CompanionClientState.revision();
        if (revision != seenRevision) {
            seenRevision = revision;
            previewFailed.clear();   // a newer snapshot may make an unbuildable pet buildable
            viewDirty = true;
        }
        // force rebuilds even with no change, as init needs after a resize.
        if (viewDirty || force) {
            viewDirty = false;
            rebuildRows();
        }
        // True only when the server registered PetCommandPayload. Give, mode changes and
        // auto-teleport depend on it.
        s.serverV2 = CompanionClientState.serverSupports(PetCommandPayload.TYPE);
        long offers = CompanionClientState.offerRevision();
        CompanionClientState.Offer offer = CompanionClientState.offer();
        // Offer text is formatted again only when the offer revision changed or no text exists
        // yet; it is cleared when no offer is pending.
        if (offer == null) {
            s.offerText = null;
        } else if (offers != seenOfferRevision || s.offerText == null) {
            s.offerText = s.labels.format("offer_text", offer.from(), offer.petName(),
                    PetRowFactoryBridge.typeLabel(offer.petType()));
        }
        seenOfferRevision = offers;
        // With no pet selected this reads as true; otherwise it follows the selected row's extras.
        s.autoTeleport = s.selected == null || s.selected.extras().autoTeleport();
        // Maps the client's pending phase one to one onto the journal's phase.
        s.phase = switch (CompanionClientState.pendingPhase()) {
            case IDLE -> JournalState.Phase.IDLE;
            case WAITING -> JournalState.Phase.WAITING;
            case UNCERTAIN -> JournalState.Phase.UNCERTAIN;
        };
        if (CompanionClientState.consumeTimeoutNotice()) {
            // The round-trip timed out: the server may still have applied the action, so
            // ask for the roster again.
            CompanionClient.requestRoster();
        }
        // A changed result revision means exactly one new verdict to react to.
        long results = CompanionClientState.resultRevision();
        if (results != seenResultRevision) {
            seenResultRevision = results;
            onResult();
        }
    }

    /**
     * Rebuilds allRows from the current roster, pairs each entry with a loaded entity by UUID,
     * refreshes the counts and reapplies the view.
     */
    private void rebuildRows() {
        Minecraft mc = Minecraft.getInstance();
        allRows.clear();
        Map<UUID, LivingEntity> live = liveEntities(mc);
        PetRowFactoryBridge.Viewer viewer = PetRowFactoryBridge.viewer(mc);
        List<CompanionClientState.Entry> entries = CompanionClientState.entries();
        for (int i = 0; i < entries.size(); i++) {
            CompanionClientState.Entry entry = entries.get(i);
            // Entries without an entity UUID, or whose entity is not loaded on this client, get a
            // null live entity.
            LivingEntity liveEntity = entry.entityUuid() == null ? null
                    : live.get(entry.entityUuid());
            // The entry's roster index i goes to the row factory along with the entry.
            allRows.add(PetRowFactoryBridge.row(entry, i, liveEntity, viewer, s.labels));
        }
        s.totalPets = allRows.size();
        s.maxPets = CompanionClientState.max();
        // Capacity text is built here once per rebuild, for example "3 / 8" for 3 pets out of 8.
        s.capacityText = s.totalPets + " / " + s.maxPets;   // built once, not per frame
        // Tab counts are taken over all rows, so they ignore the search query.
        for (RosterView.Filter f : RosterView.Filter.values()) {
            s.filterCounts[f.ordinal()] = RosterView.count(allRows, f);
        }
        applyView(false);
    }

    /** Re-derive the visible roster and reconcile selection/scroll — data changed, not a click. */
    private void applyView(boolean animate) {
        // Selection and its shown index are captured before RosterView.apply overwrites s.rows.
        UUID selectedId = s.selected == null ? null : s.selected.id();
        int shownIndex = s.selectedIndex();
        // Fills s.rows in place from allRows using the current filter, sort and query.
        RosterView.apply(allRows, s.filter, s.sort, s.query, s.rows);
        PetRow next = null;
        int index = -1;
        // Looks the previously selected pet up by id, because rows are rebuilt as new objects.
        if (selectedId != null) {
            for (int i = 0; i < s.rows.size(); i++) {
                if (s.rows.get(i).id().equals(selectedId)) {
                    next = s.rows.get(i);
                    index = i;
                    break;
                }
            }
        }
        // When the selected pet is not visible, fall back to the remembered last pet (only if
        // nothing was selected), otherwise to the row at the last selected index.
        if (next == null && !s.rows.isEmpty()) {
            if (selectedId == null) {
                UUID remembered = JournalPreferences.lastPet();
                // Scans the whole list, so if the remembered id appears more than once the last
                // match wins.
                for (int i = 0; i < s.rows.size() && remembered != null; i++) {
                    if (s.rows.get(i).id().equals(remembered)) index = i;
                }
            }
            // Clamps the old index into range. For example, a lastSelectedIndex of 7 with 5
            // visible rows lands on row 4.
            if (index < 0) index = Math.max(0, Math.min(s.rows.size() - 1, lastSelectedIndex));
            next = s.rows.get(index);
            // Stamps selectedAt only when the selection really moved or the view change is
            // animated, so the first-open fallback does not replay the selection animation.
            if (selectedId != null || animate) s.selectedAt = s.now;
            if (selectedId != null && !next.id().equals(selectedId)) {
                cancelHold(false); // a hidden pet's hold must not carry to the one shown
                cancelRename();
            }
        }
        // Only an empty visible list clears the selection; the hold and rename are dropped only if
        // a pet had been selected.
        if (next == null) {                 // genuinely nothing visible → empty page
            if (selectedId != null) {
                cancelHold(false);
                cancelRename();
            }
            s.selected = null;
        } else {
            s.selected = next;
            // Remembered so a later rebuild can fall back to the same position.
            lastSelectedIndex = index;
        }
        clampScroll();
        // Only a selection that moved is scrolled into view, so the periodic rebuild keeps the
        // wheel's scroll.
        if (index >= 0 && index != shownIndex) reveal(index);
    }

    /**
     * Maps each loaded living entity to its UUID; returns an empty map when no level is loaded.
     */
    private static Map<UUID, LivingEntity> liveEntities(Minecraft mc) {
        Map<UUID, LivingEntity> live = new HashMap<>();
        if (mc.level == null) return live;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living) live.put(entity.getUUID(), living);
        }
        return live;
    }

    /** Turn a fresh server verdict into the journal's reaction. */
    private void onResult() {
        // Reads the latest verdict: which pet, which result key, success, and an optional message.
        UUID id = CompanionClientState.lastResultId();
        String key = CompanionClientState.lastResultKey();
        boolean ok = CompanionClientState.lastResultSuccess();
        Component message = CompanionClientState.flashMessage();
        // A message becomes a toast in either case, coloured by success.
        if (message != null) {
            s.toast = message.getString();
            s.toastKind = ok ? JournalState.ToastKind.OK : JournalState.ToastKind.FAIL;
            s.toastAt = s.now;
            s.toastUntil = s.now + TOAST_MS;
        }
        // Whether the verdict concerns the pet currently shown on the right page.
        boolean selectedPet = s.selected != null && s.selected.id().equals(id);
        if (!ok) {
            // Flash the control that sent the failed request.
            s.failTarget = lastSentAction;
            // failAt times the flash of the control recorded in lastSentAction.
            s.failAt = s.now;
            return;
        }
        // Success reactions play at the STAGE, so they only answer for the shown pet.
        if (selectedPet && s.motion) {
            // Effects are placed in logical page coordinates; cx is the horizontal middle of the
            // preview stage.
            float cx = JournalLayout.PREVIEW_X + JournalLayout.PREVIEW_W / 2f;
            float headY = 88f;
            if (key.equals(CompanionClientState.KEY_RECALLED)) {
                s.beat = JournalState.Beat.CHEER;
                s.beatAt = s.now;
                // Hearts start now; the sparkle ring starts 120 ms later, so the two are
                // staggered.
                s.fx.hearts(cx, headY + 6f, s.now);
                s.fx.sparkleRing(cx, headY, s.now + 120L);
            } else if (key.equals(CompanionClientState.KEY_SENT_HOME)) {
                s.beat = JournalState.Beat.DEPART;
                s.beatAt = s.now;
                // Two puffs, the second 220 ms after the first and higher up, trail the pet as it
                // departs.
                s.fx.puff(cx, 116f, s.now + 110L);
                s.fx.puff(cx, 94f, s.now + 330L);
            } else if (key.equals(CompanionClientState.KEY_RENAMED)) {
                s.jellyAt = s.now;
                s.fx.sparkleRing(JournalLayout.RIGHT_CENTER, 20f, s.now);
            } else if (key.equals(CompanionClientState.KEY_HOME_SET)) {
                s.fx.sparkleRing(238f, 143f, s.now);
            }
        }
    }

    // ------- render + input ------- //

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing each frame lets a verdict that arrived between ticks show on this very frame.
        refresh(false);
        long now = s.now;
        // Once the closing animation has run Anim.CLOSE_MS, the screen really closes and nothing
        // more is drawn.
        if (s.closingAt >= 0L && now - s.closingAt >= Anim.CLOSE_MS) {
            super.onClose();
            return;
        }
        // layout fits the journal to the window; hit tests, effects and stored mouse positions all
        // use its logical coordinates.
        JournalView view = painter.layout(s, width, height);
        float lx = view.toLogicalX(mouseX);
        float ly = view.toLogicalY(mouseY);
        s.mouseX = lx;
        s.mouseY = ly;
        // The hold is updated before painting, so its progress and any disown it triggers show on
        // this frame.
        updateHold(lx, ly, now);
        updateHover(lx, ly, now);
        s.capturing = false;
        // The canvas gets the rename box and the integer logical pointer before paint draws
        // through it.
        canvas.begin(graphics, renameBox, (int) lx, (int) ly);
        painter.paint(s);
        renderTooltip(graphics, mouseX, mouseY, now);
    }

    /**
     * Hover is cleared while renaming or closing. Otherwise it follows the painter's hit test,
     * hoverAt restarts only when the row changes, and any real hover removes the keyboard focus
     * ring.
     */
    private void updateHover(float lx, float ly, long now) {
        if (s.renaming || s.closingAt >= 0L) {
            s.hover = JournalState.Target.NONE;
            s.hoverRow = -1;
            return;
        }
        painter.hitTest(s, lx, ly);
        if (painter.hitTarget != s.hover || painter.hitRow != s.hoverRow) {
            boolean rowChanged = painter.hitRow != s.hoverRow;
            s.hover = painter.hitTarget;
            s.hoverRow = painter.hitRow;
            if (rowChanged) s.hoverAt = now;
            if (s.hover != JournalState.Target.NONE) s.focus = JournalState.Target.NONE;
        }
    }

    /**
     * Offer revision last turned into text; -1 makes the first pending offer format.
     */
    private long seenOfferRevision = -1L;
    /**
     * Player UUIDs in the same order as s.givePlayers, so a picked index addresses both lists.
     */
    private final List<UUID> giveIds = new ArrayList<>();

    /**
     * Opens or closes the give panel for a pet with known extras. Opening drops the hold, rename,
     * help and affinity page and lists nearby players. It needs a server that supports
     * PetCommandPayload.
     */
    private void toggleGive() {
        if (s.selected == null || !s.selected.extras().known()) return;
        if (s.giving) {
            closeGive();
            return;
        }
        if (!s.serverV2) {
            localToast(s.labels.autoUnavailable, JournalState.ToastKind.FAIL);
            return;
        }
        cancelHold(false);
        cancelRename();
        s.help = false;
        s.affinityPage = false;
        s.giving = true;
        s.givePlayers.clear();
        giveIds.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            for (Player other : mc.level.players()) {
                // Skips the local player and anyone farther than TransferRules.RANGE.
                if (other == mc.player || other.distanceTo(mc.player) > TransferRules.RANGE) continue;
                // Stops once the panel's GIVE_MAX slots are filled; players after that are not
                // offered.
                if (giveIds.size() >= JournalLayout.GIVE_MAX) break;
                giveIds.add(other.getUUID());
                s.givePlayers.add(other.getGameProfile().getName());
            }
        }
        playUi(SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.5f);
    }

    private void closeGive() {
        s.giving = false;
        s.givePlayers.clear();
        giveIds.clear();
    }

    /**
     * index is the hit row inside the give panel; anything outside giveIds is ignored.
     */
    private void give(int index) {
        PetRow row = s.selected;
        if (row == null || index < 0 || index >= giveIds.size()) return;
        UUID target = giveIds.get(index);
        // The recipient's UUID travels as the command target; the panel closes only if the packet
        // actually left.
        if (sendCommand(PetCommand.TRANSFER_OFFER,
                row.id(), 0, target, JournalState.Target.GIVE)) {
            closeGive();
            playUi(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.4f);
        }
    }

    /**
     * Replies to the pending offer with value 1 to accept or 0 to decline. The local offer is
     * cleared only when the reply was sent, so a refused lock leaves it open.
     */
    private void answerOffer(boolean accept) {
        CompanionClientState.Offer offer = CompanionClientState.offer();
        if (offer == null) return;
        if (sendCommand(PetCommand.TRANSFER_REPLY,
                offer.companionId(), accept ? 1 : 0, CompanionStoreIds.NO_PET,
                accept ? JournalState.Target.OFFER_ACCEPT : JournalState.Target.OFFER_DECLINE)) {
            CompanionClientState.clearOffer();
            playUi(accept ? SoundEvents.PLAYER_LEVELUP
                    : SoundEvents.UI_BUTTON_CLICK.value(), accept ? 1.6f : 0.9f, 0.4f);
        }
    }

    /**
     * Three tooltip kinds are checked in order: tab explanations, the affinity breakdown, then
     * full names of truncated rows. Each waits TOOLTIP_DELAY_MS on an unchanged target and stays
     * hidden while a control is pressed or the journal is closing.
     */
    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, long now) {
        if (s.hover != tipTarget || s.hoverRow != tipRow) {
            tipTarget = s.hover;
            tipRow = s.hoverRow;
            tipSince = now;
        }
        // Tabs explain themselves on hover.
        if (tipTarget.name().startsWith("TAB_") && s.pressed == JournalState.Target.NONE
                && s.closingAt < 0L && now - tipSince >= TOOLTIP_DELAY_MS) {
            // The painter returns null for tabs with nothing to say, and then no tooltip is drawn.
            List<String> lines = painter.tabTooltip(s, tipTarget);
            if (lines != null) {
                graphics.renderTooltip(font, lines.stream().map(t -> Component.literal(t).getVisualOrderText()).toList(), mouseX, mouseY);
            }
            return;
        }
        if (tipTarget == JournalState.Target.AFFINITY && s.selected != null
                && s.pressed == JournalState.Target.NONE && s.closingAt < 0L
                && now - tipSince >= TOOLTIP_DELAY_MS) {
            graphics.renderTooltip(font, painter.affinityTooltip(s, s.selected).stream()
                    .map(t -> Component.literal(t).getVisualOrderText()).toList(), mouseX, mouseY);
            return;
        }
        // Name tooltips apply only to a row or the name field, and also wait while a disown hold
        // runs.
        if ((tipTarget != JournalState.Target.ROW && tipTarget != JournalState.Target.NAME)
                || s.pressed != JournalState.Target.NONE || s.holding
                || s.closingAt >= 0L
                || now - tipSince < TOOLTIP_DELAY_MS) return;
        // Returns null when the name already fits, so short names get no tooltip.
        String full = painter.fullNameIfTruncated(s, tipTarget, tipRow);
        if (full != null) graphics.renderTooltip(font, Component.literal(full), mouseX, mouseY);
    }

    // ------- selection & filtering ------- //

    /**
     * The selection setter used by clicks and keys — it also resets the beat, the diary
     * scroll, the give panel, the hold and the rename when the pet changes.
     */
    private void select(int index, boolean sound) {
        // Out-of-range indices, including -1 from an empty list, are ignored.
        if (index < 0 || index >= s.rows.size()) return;
        PetRow row = s.rows.get(index);
        lastSelectedIndex = index;
        // Reveal runs before the same-pet check, so re-selecting the current pet still scrolls it
        // into view.
        reveal(index);
        if (s.selected != null && s.selected.id().equals(row.id())) return;
        s.selected = row;
        s.selectedAt = s.now;
        s.beat = JournalState.Beat.NONE;
        s.diaryScroll = 0;
        s.giving = false;
        cancelHold(false);
        cancelRename();
        // Saved so the next opening can restore this pet through applyView's fallback.
        JournalPreferences.setLastPet(row.id());
        // Pitch steps with index modulo 3; row 4 gives 1.25 + 0.06 = 1.31.
        if (sound) playUi(SoundEvents.BOOK_PAGE_TURN, 1.25f + (index % 3) * 0.06f, 0.55f);
    }

    /**
     * Moves by delta rows, clamped to the list. With nothing selected it starts at row 0 whatever
     * the delta, and at row 0 a delta of -1 stays on row 0.
     */
    private void moveSelection(int delta) {
        if (s.rows.isEmpty()) return;
        int current = s.selectedIndex();
        int next = Math.max(0, Math.min(s.rows.size() - 1, current < 0 ? 0 : current + delta));
        select(next, true);
    }

    /**
     * Keeps scroll between 0 and rows minus VISIBLE_ROWS; a list shorter than one page always
     * scrolls to 0.
     */
    private void clampScroll() {
        int maxOffset = Math.max(0, s.rows.size() - JournalLayout.VISIBLE_ROWS);
        s.scroll = Math.max(0, Math.min(maxOffset, s.scroll));
    }

    /**
     * Scrolls the least needed to show index. With V visible rows and scroll 0, index V+2 moves
     * the scroll to 3.
     */
    private void reveal(int index) {
        if (index < s.scroll) s.scroll = index;
        if (index >= s.scroll + JournalLayout.VISIBLE_ROWS) s.scroll = index - JournalLayout.VISIBLE_ROWS + 1;
        clampScroll();
    }

    /**
     * Choosing the current filter again does nothing and plays no sound; a real change animates
     * the selection fallback.
     */
    private void setFilter(RosterView.Filter filter) {
        if (s.filter == filter) return;
        s.filter = filter;
        s.filterAt = s.now;
        playUi(SoundEvents.UI_BUTTON_CLICK.value(), 1.5f, 0.35f);
        applyView(true);
    }

    /**
     * Backwards steps one ordinal down with wraparound, so ordinal 0 goes to the last sort.
     * Forwards uses Sort.next. The choice is saved as a preference.
     */
    private void cycleSort(boolean backwards) {
        RosterView.Sort[] all = RosterView.Sort.values();
        s.sort = backwards
                ? all[(s.sort.ordinal() + all.length - 1) % all.length]
                : s.sort.next();
        JournalPreferences.setSort(s.sort.name());
        playUi(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.35f);
        applyView(false);
    }

    /** Toggle the favourite mark of a pet. */
    private void toggleFavourite(PetRow row) {
        // Flips the saved favourite mark. Newly starred rows get a star timestamp, and a sparkle
        // only when motion is on and the row is on the visible page.
        if (row == null) return;
        boolean now = JournalPreferences.toggleFavourite(row.id());
        if (now) {
            s.starId = row.id();
            s.starAt = s.now;
            // indexOf gives -1 for a row not in the shown list, which makes visible negative and
            // skips the sparkle.
            int visible = s.rows.indexOf(row) - s.scroll;
            if (s.motion && visible >= 0 && visible < JournalLayout.VISIBLE_ROWS) {
                s.fx.sparkleRing(JournalLayout.LIST_X + JournalLayout.ROW_STAR_X + 4,
                        JournalLayout.rowY(visible) + JournalLayout.ROW_STAR_Y + 4, s.now);
            }
            playUi(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.4f);
        } else {
            playUi(SoundEvents.UI_BUTTON_CLICK.value(), 0.9f, 0.3f);
        }
        viewDirty = true; // settle the favourites band immediately
        // Rebuilds right away instead of waiting for the next tick.
        refresh(false);
    }

    /**
     * An unchanged query does nothing; a change refilters without animation.
     */
    private void setQuery(String query) {
        if (query.equals(s.query)) return;
        s.query = query;
        applyView(false);
    }

    // ------- actions ------- //

    private void perform(JournalState.Target target) {
        // Only whistle, send home and set home are performed here; other targets are ignored.
        switch (target) {
            case WHISTLE -> {
                // With "Close after whistling": only close once the whistle actually went out.
                if (sendAction(CompanionAction.WHISTLE, target) && s.closeOnWhistle) onClose();
            }
            // Its result is not needed: a refused lock or a failed send simply leaves nothing
            // pending.
            case SEND_HOME -> sendAction(CompanionAction.SEND_HOME, target);
            case SET_HOME -> sendAction(CompanionAction.SET_HOME, target);
            default -> { }
        }
    }

    /** @return true when the action actually left for the server (lock held, packet sent). */
    private boolean sendAction(CompanionAction action, JournalState.Target target) {
        // Nothing is sent while closing or with no selection, and a refused mutation lock means
        // another request is still in flight.
        PetRow row = s.selected;
        if (row == null || s.closingAt >= 0L) return false;
        // The try keeps the mutation lock balanced even if the packet send throws.
        if (!CompanionClientState.tryBeginMutation(row.id(), CompanionClientState.MutationKind.ACTION)) return false;
        try {
            // The action travels as its ordinal, so reordering CompanionAction changes the number
            // sent.
            PacketDistributor.sendToServer(new CompanionActionPayload(row.id(), action.ordinal()));
            lastSentAction = target;
            // A pet that was acted on becomes the remembered pet for the next opening.
            JournalPreferences.setLastPet(row.id());
            if (action == CompanionAction.WHISTLE && s.motion) {
                // The toot pops off the whistle chip.
                s.fx.toot(JournalPainter.buttonX(target) + 20,
                        JournalPainter.buttonY(target) + 12, s.now);
            }
            return true;
        } catch (RuntimeException exception) {
            // Releases the lock taken above, so a failed send does not leave the journal stuck
            // waiting.
            CompanionClientState.abortMutation();
            ModdedTogetherCompanions.LOGGER.error("Failed to send pet action {}", action, exception);
            return false;
        }
    }

    /**
     * Opens the inline rename, pre-filled with the current name. The cursor goes to the end and
     * the highlight anchor to 0, selecting the whole name so typing replaces it.
     */
    private void beginRename() {
        if (s.selected == null || renameBox == null || s.renaming || !s.canAct()) return;
        cancelHold(false);
        s.searchFocused = false;
        s.renaming = true;
        s.renameAt = s.now;
        renameBox.setValue(s.selected.name());
        renameBox.setVisible(true);
        renameBox.setFocused(true);
        renameBox.setCursorPosition(renameBox.getValue().length());
        renameBox.setHighlightPos(0);
    }

    /**
     * Sends a trimmed, non-blank, changed name. Blank or unchanged input just closes the rename,
     * and a busy lock keeps it open for another try.
     */
    private void commitRename() {
        if (!s.renaming || renameBox == null) return;
        PetRow row = s.selected;
        String value = renameBox.getValue().trim();
        if (row != null && !value.isBlank() && !value.equals(row.name())) {
            if (!CompanionClientState.tryBeginMutation(row.id(), CompanionClientState.MutationKind.RENAME)) {
                // Another mutation holds the lock: keep the rename open.
                return;
            }
            try {
                PacketDistributor.sendToServer(new RenamePetPayload(row.id(), value));
                lastSentAction = JournalState.Target.RENAME;
            } catch (RuntimeException exception) {
                CompanionClientState.abortMutation();
                ModdedTogetherCompanions.LOGGER.error("Failed to send pet rename", exception);
            }
        }
        // Reached after a send or a send failure, and also when nothing needed sending.
        cancelRename();
    }

    /**
     * Hides and unfocuses the box; its text is kept until beginRename overwrites it.
     */
    private void cancelRename() {
        s.renaming = false;
        if (renameBox != null) {
            renameBox.setFocused(false);
            renameBox.setVisible(false);
        }
    }

    // Disown hold — a broken hold (release or leaving the button) drains.
    private void beginHold(int key) {
        // A running hold is not restarted, and the key that just disowned a pet begins no new one,
        // so the key's repeats while it is held neither reset the hold nor disown the next pet.
        if (!s.canAct() || s.selected == null || holdId != null || key >= 0 && key == spentKey) return;
        // key is -1 for a mouse hold, otherwise the GLFW key that began it.
        holdStartedAt = Util.getMillis();
        holdId = s.selected.id();
        holdKey = key;
        s.holding = true;
        s.hold = 0f;
    }

    /**
     * With drain, a hold past 2% records its level and time so the painter can animate it
     * emptying; otherwise it just resets.
     */
    private void cancelHold(boolean drain) {
        if (s.holding && drain && s.hold > 0.02f) {
            s.drainFrom = s.hold;
            s.drainAt = Util.getMillis();
        }
        holdStartedAt = -1L;
        holdId = null;
        holdKey = -1;
        s.holding = false;
        s.hold = 0f;
    }

    /**
     * Each frame, checks that the hold's key or button is still down (for the mouse, also over the
     * disown button). The hold drains if the pet changed, a rename opened, a request is pending or
     * the journal is closing.
     */
    private void updateHold(float lx, float ly, long now) {
        if (holdId == null) return;
        boolean stillDown = holdKey >= 0
                ? keyDown(holdKey)
                : leftMouseDown() && pointerOverDisown(lx, ly);
        if (s.selected == null || !holdId.equals(s.selected.id()) || s.renaming || !stillDown
                || CompanionClientState.pendingPhase() != CompanionClientState.PendingPhase.IDLE
                || s.closingAt >= 0L) {
            cancelHold(true);
            return;
        }
        // Progress is capped at 1; 1200 ms held gives 0.75.
        s.hold = Math.min(1f, (now - holdStartedAt) / (float) DISOWN_HOLD_MS);
        if (now - holdStartedAt >= DISOWN_HOLD_MS) {
            // Remembers the key so its auto-repeat cannot start a new hold on the next pet; for a
            // mouse hold this stores -1.
            spentKey = holdKey;
            cancelHold(false);
            // Clears the pressed halo because the hold ended without a release.
            s.pressed = JournalState.Target.NONE;
            if (sendAction(CompanionAction.DISOWN, JournalState.Target.DISOWN) && s.motion) {
                s.fx.puff(JournalPainter.buttonX(JournalState.Target.DISOWN) + 14,
                        JournalPainter.buttonY(JournalState.Target.DISOWN) + 12, now);
            }
        }
    }

    /**
     * Bounds test against the disown button's rectangle in logical coordinates.
     */
    private static boolean pointerOverDisown(double lx, double ly) {
        int x = JournalPainter.buttonX(JournalState.Target.DISOWN);
        int y = JournalPainter.buttonY(JournalState.Target.DISOWN);
        return lx >= x && lx < x + JournalLayout.BUTTON_W && ly >= y && ly < y + JournalLayout.BUTTON_H;
    }

    /**
     * Polls the live button state from GLFW each frame instead of relying on events.
     */
    private static boolean leftMouseDown() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getWindow() != null && GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
    }

    private static boolean keyDown(int key) {
        Minecraft mc = Minecraft.getInstance();
        return mc.getWindow() != null && GLFW.glfwGetKey(mc.getWindow().getWindow(), key) == GLFW.GLFW_PRESS;
    }

    // ------- input ------- //

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are swallowed while the journal is closing.
        if (s.closingAt >= 0L) return true;
        JournalView view = painter.view();
        float lx = view.toLogicalX(mouseX);
        float ly = view.toLogicalY(mouseY);
        // While renaming, a click the edit box does not take commits the rename and goes no
        // further.
        if (s.renaming && renameBox != null) {
            if (renameBox.mouseClicked(lx, ly, button)) return true;
            commitRename();
            return true;
        }
        // The hit test fills painter.hitTarget and hitRow for the switch below.
        painter.hitTest(s, lx, ly);
        JournalState.Target hit = painter.hitTarget;
        int row = painter.hitRow;
        // Favourite / organiser — safe right-clicks (no left-click destructive behaviour here).
        if (button == 1 && hit == JournalState.Target.SORT) {
            cycleSort(true);
            return true;
        }
        if (button == 1 && (hit == JournalState.Target.ROW || hit == JournalState.Target.STAR)
                && row >= 0 && row < s.rows.size()) {
            toggleFavourite(s.rows.get(row));
            return true;
        }
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // Clicking elsewhere leaves the search field, except on the field itself or its clear
        // button.
        if (s.searchFocused && hit != JournalState.Target.SEARCH && hit != JournalState.Target.CLEAR_SEARCH) {
            s.searchFocused = false;
        }
        s.focus = JournalState.Target.NONE;   // the navigation ring yields to the pointer
        // A press lights its control until release.
        s.pressed = hit;
        s.pressedRow = row;
        switch (hit) {
            // When the pet cannot act, the halo is removed and no action runs, yet the click is
            // still consumed.
            case WHISTLE, SEND_HOME, SET_HOME -> {
                if (!s.canAct()) {
                    s.pressed = JournalState.Target.NONE;
                    break;
                }
                playUi(SoundEvents.UI_BUTTON_CLICK.value(), 1.1f, 0.4f);
                perform(hit);
            }
            case TAB_ALL, TAB_NEARBY, TAB_AWAY, TAB_RESTING -> setFilter(hit.filter());
            case TAB_MOTION -> toggleMotion();
            case TAB_HELP -> toggleHelp();
            case TAB_AFFINITY -> toggleAffinityPage();
            case TAB_AUTO -> toggleAutoTeleport();
            case TAB_TOASTS, TAB_CLOSE -> toggleOption(hit);
            case SEARCH -> s.searchFocused = true;
            // Clearing the search keeps the field focused for typing.
            case CLEAR_SEARCH -> { setQuery(""); s.searchFocused = true; }
            case SORT -> cycleSort(false);
            case STAR -> {
                if (row >= 0 && row < s.rows.size()) toggleFavourite(s.rows.get(row));
            }
            case ROW -> {
                // A double click needs the same row within DOUBLE_CLICK_MS: clicks at 1000 and
                // 1250 ms whistle, clicks at 1000 and 1400 ms do not. select runs first, so the
                // whistle goes to the clicked pet.
                long now = Util.getMillis();
                boolean doubleClick = row == lastClickRow && now - lastClickAt < DOUBLE_CLICK_MS;
                select(row, true);
                lastClickRow = row;
                lastClickAt = now;
                if (doubleClick && s.canAct()) perform(JournalState.Target.WHISTLE);
            }
            case RENAME -> beginRename();
            // -1 makes this a mouse hold, which updateHold tracks through the pointer.
            case DISOWN -> beginHold(-1);
            case MODE_FOLLOW, MODE_STAY, MODE_WANDER -> chooseMode(hit);
            case DIARY -> toggleDiary();
            case GIVE -> toggleGive();
            case GIVE_CANCEL -> closeGive();
            // For the give panel, the hit row is the index of the picked player.
            case GIVE_PICK -> give(row);
            case OFFER_ACCEPT -> answerOffer(true);
            case OFFER_DECLINE -> answerOffer(false);
            // Empty space clears the pressed halo and hands the click to Screen.
            default -> {
                s.pressed = JournalState.Target.NONE;   // no control here → no halo
                s.pressedRow = -1;
                return super.mouseClicked(mouseX, mouseY, button);
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // On left release the pressed control plays its release animation, and a mouse-driven hold
        // drains.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Taken before anything resets, so only mouse holds end here; key holds end in
            // keyReleased.
            boolean wasHolding = holdId != null && holdKey < 0;
            if (s.pressed != JournalState.Target.NONE) {
                // Fire the one-shot press animation on the release frame.
                s.released = s.pressed;
                s.releasedAt = Util.getMillis();
            }
            s.pressed = JournalState.Target.NONE;
            s.pressedRow = -1;
            if (wasHolding) {
                cancelHold(true);
                return true;
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling moves one step per event whatever its size. The diary takes it first when open
        // and the pointer is on the right page below the diary list; otherwise the roster takes
        // it.
        JournalView view = painter.view();
        float lx = view.toLogicalX(mouseX);
        float ly = view.toLogicalY(mouseY);
        if (s.diary && s.selected != null
                && lx >= JournalLayout.RIGHT_X && lx < JournalLayout.RIGHT_X + JournalLayout.RIGHT_W
                && ly >= JournalLayout.DIARY_LIST_Y && scrollY != 0.0) {
            // Upper bound of the diary scroll: with 12 lines and room for 8, it can scroll 4.
            int max = Math.max(0, JournalPainter.diaryLineCount(s.selected) - JournalLayout.DIARY_LINES);
            s.diaryScroll = Math.max(0, Math.min(max, s.diaryScroll + (scrollY > 0.0 ? -1 : 1)));
            return true;
        }
        // Roster scroll applies only inside the list rectangle and is clamped afterwards.
        if (lx >= JournalLayout.LIST_X && lx < JournalLayout.LEFT_RIGHT_EDGE
                && ly >= JournalLayout.LIST_Y && ly < JournalLayout.LIST_Y + JournalLayout.LIST_H
                && scrollY != 0.0) {
            s.scroll += scrollY > 0.0 ? -1 : 1;
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While closing, Esc skips the animation and closes at once; every key is swallowed.
        if (s.closingAt >= 0L) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) super.onClose();
            return true;
        }
        // The rename box takes keys first: Enter commits, Esc cancels, everything else edits the
        // text.
        if (s.renaming && renameBox != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitRename();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
            return renameBox.keyPressed(keyCode, scanCode, modifiers);
        }
        boolean ctrl = hasControlDown();
        // A focused search swallows every key, including ones it does not handle.
        if (s.searchFocused) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_ESCAPE -> {
                    if (!s.query.isEmpty()) setQuery(""); else s.searchFocused = false;
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_TAB -> {
                    s.searchFocused = false;
                    if (keyCode == GLFW.GLFW_KEY_TAB) s.focus = JournalState.Target.SORT;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Ctrl+Backspace, or Backspace on a one-character query, clears it; otherwise
                    // one character is removed.
                    if (ctrl || s.query.length() <= 1) setQuery(""); else setQuery(s.query.substring(0, s.query.length() - 1));
                }
                case GLFW.GLFW_KEY_DOWN -> moveSelection(1);   // navigate while searching
                case GLFW.GLFW_KEY_UP -> moveSelection(-1);
                default -> { }
            }
            return true;
        }
        // && binds tighter than ||, so either Ctrl+F or a bare slash opens the search.
        if (ctrl && keyCode == GLFW.GLFW_KEY_F || keyCode == GLFW.GLFW_KEY_SLASH) {
            s.searchFocused = true;
            s.focus = JournalState.Target.NONE;
            return true;
        }
        // Space, Enter and keypad Enter activate the focused control; Enter also whistles
        // when no control is focused.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                // Esc unwinds one layer at a time: give panel → help → affinity → diary → close.
                if (s.giving) closeGive();
                else if (s.help) toggleHelp();
                else if (s.affinityPage) toggleAffinityPage();
                else if (s.diary) toggleDiary();
                else onClose();
            }
            // Up and down move inside the action grid when an action has focus, and through the
            // roster otherwise.
            case GLFW.GLFW_KEY_UP -> { if (s.focus.isAction()) moveFocusGrid(0, -1); else moveSelection(-1); }
            case GLFW.GLFW_KEY_DOWN -> { if (s.focus.isAction()) moveFocusGrid(0, 1); else moveSelection(1); }
            // Left and right only matter inside the action grid.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
                int dx = keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1;
                if (s.focus.isAction()) moveFocusGrid(dx, 0);
            }
            case GLFW.GLFW_KEY_TAB -> cycleFocus(hasShiftDown() ? -1 : 1);
            case GLFW.GLFW_KEY_HOME -> select(0, true);
            // With no rows this asks for index -1, which select ignores.
            case GLFW.GLFW_KEY_END -> select(s.rows.size() - 1, true);
            case GLFW.GLFW_KEY_PAGE_UP -> moveSelection(-JournalLayout.VISIBLE_ROWS);
            case GLFW.GLFW_KEY_PAGE_DOWN -> moveSelection(JournalLayout.VISIBLE_ROWS);
            case GLFW.GLFW_KEY_F2 -> beginRename();
            // activateFocus tells Space from Enter: only Enter whistles when nothing is focused.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> activateFocus(keyCode);
            // Letter shortcuts ignore Ctrl and Alt chords.
            case GLFW.GLFW_KEY_M -> { if (!ctrl && !hasAltDown()) toggleMotion(); }
            case GLFW.GLFW_KEY_D -> { if (!ctrl && !hasAltDown()) toggleDiary(); }
            case GLFW.GLFW_KEY_P -> { if (!ctrl && !hasAltDown()) toggleFavourite(s.selected); }
            default -> {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        }
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releasing the spent key re-arms it for a later hold.
        if (keyCode == spentKey) spentKey = -1;
        // A key-driven hold drains when its key is released.
        if (holdId != null && keyCode == holdKey) {
            cancelHold(true);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the rename box while it is open.
        if (s.renaming && renameBox != null) return renameBox.charTyped(codePoint, modifiers);
        if (s.searchFocused) {
            // Control characters, DEL and the section sign, which Minecraft treats as a formatting
            // prefix, are rejected, and so is the slash that opened the search. The query stops at
            // 32 characters.
            if (codePoint >= ' ' && codePoint != '§' && codePoint != 127 && s.query.length() < NAME_LIMIT
                    && !(codePoint == '/' && s.query.isEmpty())) {
                // The query grows one character at a time, and each change refilters the roster.
                setQuery(s.query + codePoint);
            }
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    // ------- keyboard navigation model ------- //

    private static final JournalState.Target[] FOCUS_ORDER = {
            JournalState.Target.SEARCH, JournalState.Target.SORT, JournalState.Target.ROW,
            JournalState.Target.WHISTLE, JournalState.Target.SEND_HOME, JournalState.Target.SET_HOME,
            JournalState.Target.DISOWN, JournalState.Target.MODE_FOLLOW, JournalState.Target.MODE_STAY,
            JournalState.Target.MODE_WANDER, JournalState.Target.DIARY, JournalState.Target.GIVE,
            JournalState.Target.GIVE_CANCEL, JournalState.Target.OFFER_ACCEPT, JournalState.Target.OFFER_DECLINE,
            JournalState.Target.RENAME, JournalState.Target.TAB_AFFINITY, JournalState.Target.TAB_AUTO,
            JournalState.Target.TAB_TOASTS, JournalState.Target.TAB_CLOSE, JournalState.Target.TAB_HELP,
            JournalState.Target.TAB_MOTION
    };

    /**
     * Moves focus through FOCUS_ORDER with wraparound. From no focus, forward starts at the first
     * entry and backward at the last; from the last entry, forward goes back to the first.
     */
    private void cycleFocus(int direction) {
        int current = -1;
        for (int i = 0; i < FOCUS_ORDER.length; i++) if (FOCUS_ORDER[i] == s.focus) current = i;
        int next = current < 0 ? (direction > 0 ? 0 : FOCUS_ORDER.length - 1)
                : (current + direction + FOCUS_ORDER.length) % FOCUS_ORDER.length;
        s.focus = FOCUS_ORDER[next];
        playUi(SoundEvents.UI_BUTTON_CLICK.value(), 1.8f, 0.15f);
    }

    private void moveFocusGrid(int dx, int dy) {
        // The action board is a 2×2 grid — arrows act as left/right/up/down within it.
        boolean left = s.focus == JournalState.Target.WHISTLE || s.focus == JournalState.Target.SET_HOME;
        boolean top = s.focus == JournalState.Target.WHISTLE || s.focus == JournalState.Target.SEND_HOME;
        if (dx != 0) left = dx < 0;
        if (dy != 0) top = dy < 0;
        s.focus = top ? (left ? JournalState.Target.WHISTLE : JournalState.Target.SEND_HOME)
                : (left ? JournalState.Target.SET_HOME : JournalState.Target.DISOWN);
    }

    private void cycleFilter(int direction) {
        RosterView.Filter[] all = RosterView.Filter.values();
        setFilter(all[(s.filter.ordinal() + direction + all.length) % all.length]);
        if (s.focus.isFilterTab()) s.focus = JournalState.Target.tabFor(s.filter); // focus follows the filter
    }

    /**
     * With no focus or the roster focused, Enter whistles for the selected pet and Space does
     * nothing.
     */
    private void activateFocus(int keyCode) {
        JournalState.Target focus = s.focus;
        if (focus == JournalState.Target.NONE || focus == JournalState.Target.ROW) {
            if (keyCode != GLFW.GLFW_KEY_SPACE && s.canAct()) perform(JournalState.Target.WHISTLE); // Enter fast path
            return;
        }
        // mirror the click path's release highlight so keyboard activation reads too
        s.released = focus;
        s.releasedAt = Util.getMillis();
        switch (focus) {
            case WHISTLE, SEND_HOME, SET_HOME -> { if (s.canAct()) perform(focus); }
            case TAB_ALL, TAB_NEARBY, TAB_AWAY, TAB_RESTING -> setFilter(focus.filter());
            case TAB_MOTION -> toggleMotion();
            case TAB_HELP -> toggleHelp();
            case TAB_AFFINITY -> toggleAffinityPage();
            case TAB_AUTO -> toggleAutoTeleport();
            case TAB_TOASTS, TAB_CLOSE -> toggleOption(focus);
            case SEARCH -> s.searchFocused = true;
            case SORT -> cycleSort(false);
            case RENAME -> beginRename();
            // The pressed key becomes holdKey, so releasing it in keyReleased drains the hold.
            case DISOWN -> beginHold(keyCode); // hold Space/Enter to confirm
            case MODE_FOLLOW, MODE_STAY, MODE_WANDER -> chooseMode(focus);
            case DIARY -> toggleDiary();
            case GIVE -> toggleGive();
            case GIVE_CANCEL -> closeGive();
            case OFFER_ACCEPT -> answerOffer(true);
            case OFFER_DECLINE -> answerOffer(false);
            default -> { }
        }
    }

    /**
     * The choice is saved; turning motion off also drops running effects.
     */
    private void toggleMotion() {
        boolean next = !s.motion;
        JournalPreferences.setMotionEnabled(next);
        s.motion = next;
        if (!next) s.fx.clear();
        playUi(SoundEvents.UI_BUTTON_CLICK.value(), next ? 1.4f : 0.9f, 0.35f);
    }

    /**
     * The tab flashes even when the request cannot go out; without server support a local failure
     * toast explains why.
     */
    private void toggleAutoTeleport() {
        s.released = JournalState.Target.TAB_AUTO;
        s.releasedAt = Util.getMillis();
        if (!s.serverV2) {
            localToast(s.labels.autoUnavailable, JournalState.ToastKind.FAIL);
            return;
        }
        if (s.selected == null) return;
        // The new value is the opposite of s.autoTeleport, which refresh takes from the selected
        // row's extras.
        boolean next = !s.autoTeleport;
        if (sendCommand(PetCommand.SET_AUTO_TELEPORT, s.selected.id(), next ? 1 : 0,
                CompanionStoreIds.NO_PET, JournalState.Target.TAB_AUTO)) {
            playUi(SoundEvents.UI_BUTTON_CLICK.value(), next ? 1.4f : 0.9f, 0.35f);
        }
    }

    // Mode chips: failures flash the chip that was pressed.
    private void chooseMode(JournalState.Target chip) {
        // Checks run in order: a known pet that can act, a different mode, server support, then
        // support for that mode by the pet. Only the last failure flashes the chip.
        PetRow row = s.selected;
        if (row == null || !row.extras().known() || !s.canAct()) return;
        BehaviourMode mode = chip.mode();
        if (row.extras().mode() == mode) return;
        if (!s.serverV2) {
            localToast(s.labels.autoUnavailable, JournalState.ToastKind.FAIL);
            return;
        }
        if (!row.extras().supports(mode)) {
            localToast(s.labels.raw("message.modded_together_companions.mode_unsupported", row.name()),
                    JournalState.ToastKind.FAIL);
            s.failTarget = chip;
            s.failAt = s.now;
            return;
        }
        // The mode goes as its ordinal in the command's value slot; the chip becomes
        // lastSentAction for a possible failure flash.
        if (sendCommand(PetCommand.SET_MODE, row.id(), mode.ordinal(), CompanionStoreIds.NO_PET, chip)) {
            playUi(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.4f);
        }
    }

    /**
     * Shared sender for PetCommandPayload. It refuses while closing or without server support,
     * takes the mutation lock, and releases it again if sending throws.
     */
    private boolean sendCommand(PetCommand command, UUID pet, int value, UUID target, JournalState.Target from) {
        if (s.closingAt >= 0L || !s.serverV2) return false;
        if (!CompanionClientState.tryBeginMutation(pet, CompanionClientState.MutationKind.ACTION)) return false;
        try {
            PacketDistributor.sendToServer(new PetCommandPayload(command.ordinal(), pet, value, target));
            lastSentAction = from;
            return true;
        } catch (RuntimeException exception) {
            CompanionClientState.abortMutation();
            ModdedTogetherCompanions.LOGGER.error("Failed to send pet command {}", command, exception);
            return false;
        }
    }

    /**
     * Shows a client-side toast with the same lifetime as server ones.
     */
    private void localToast(String text, JournalState.ToastKind kind) {
        s.toast = text;
        s.toastKind = kind;
        s.toastAt = s.now;
        s.toastUntil = s.now + TOAST_MS;
    }

    /**
     * Needs a pet with known extras. Every toggle resets the diary scroll and drops the hold and
     * rename.
     */
    private void toggleDiary() {
        if (s.selected == null || !s.selected.extras().known()) return;
        s.diary = !s.diary;
        s.diaryScroll = 0;
        cancelHold(false);
        cancelRename();
        playUi(SoundEvents.BOOK_PAGE_TURN, s.diary ? 1.15f : 1.0f, 0.6f);
    }

    /**
     * Help and the affinity page share the right page, so opening one closes the other.
     */
    private void toggleHelp() {
        s.help = !s.help;
        if (s.help) s.affinityPage = false; // one book page at a time
        cancelHold(false);
        cancelRename();
        s.released = JournalState.Target.TAB_HELP; // the tab's indicator flash-and-decays
        s.releasedAt = Util.getMillis();
        playUi(SoundEvents.BOOK_PAGE_TURN, s.help ? 1.3f : 1.1f, 0.5f);
    }

    private void toggleAffinityPage() {
        s.affinityPage = !s.affinityPage;
        if (s.affinityPage) s.help = false;
        cancelHold(false);
        cancelRename();
        s.released = JournalState.Target.TAB_AFFINITY;
        s.releasedAt = Util.getMillis();
        playUi(SoundEvents.BOOK_PAGE_TURN, s.affinityPage ? 1.3f : 1.1f, 0.5f);
    }

    /** Flip a journal option + persist it: toasts, or close-after-whistle. */
    private void toggleOption(JournalState.Target tab) {
        // The option flips in the state and is saved at once, and the tab flashes.
        boolean next;
        if (tab == JournalState.Target.TAB_TOASTS) {
            next = !s.toasts;
            s.toasts = next;
            JournalPreferences.setToasts(next);
        } else {
            next = !s.closeOnWhistle;
            s.closeOnWhistle = next;
            JournalPreferences.setCloseOnWhistle(next);
        }
        s.released = tab;
        s.releasedAt = Util.getMillis();
        playUi(SoundEvents.UI_BUTTON_CLICK.value(), next ? 1.4f : 0.9f, 0.35f);
    }

    /**
     * forUI takes the pitch before the volume.
     */
    private static void playUi(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ------- preview entities (client-built, never ticked) ------- //

    private LivingEntity previewEntity(UUID id) {
        // Supplied to the canvas as its preview source. It returns the cached entity while still
        // valid, otherwise builds one from the roster entry; null makes the canvas show a plate.
        LivingEntity cached = previewEntities.get(id);
        Minecraft minecraft = Minecraft.getInstance();
        // No level to build or show a preview in.
        if (minecraft.level == null) return null;
        CompanionClientState.Entry entry = CompanionClientState.find(id);
        // If the pet has left the roster, a cached preview is still used while its level is
        // current.
        if (entry == null) return cached != null && cached.level() == minecraft.level ? cached : null;
        // A cached preview is reused only in the current level with a matching type id. A bare one
        // is reused only while the entry still has no snapshot.
        if (cached != null && cached.level() == minecraft.level
                && BuiltInRegistries.ENTITY_TYPE.getKey(cached.getType()).toString().equals(entry.type())
                // A bare preview (built before any snapshot arrived) is rebuilt once a
                // snapshot exists.
                && (!builtBare.contains(id) || entry.snapshot() == null || entry.snapshot().isEmpty())) return cached;
        // A failed build is not retried until a roster revision clears the set.
        if (previewFailed.contains(id)) return null;
        // Build from the snapshot without its passengers, identity, position, motion and
        // damage state; fall back to the bare type if that fails.
        CompoundTag tag = entry.snapshot() == null ? new CompoundTag() : entry.snapshot().copy();
        // EntityType.create reads the entity type from the "id" key.
        tag.putString("id", entry.type());
        tag.remove("Passengers");
        tag.remove("UUID");
        tag.remove("Pos");
        tag.remove("Motion");
        tag.remove("Rotation");
        tag.remove("DeathTime");
        tag.remove("HurtTime");
        tag.remove("HurtByTimestamp");
        tag.remove("Leash");
        tag.remove("Invisible");
        // A missing or non-positive health becomes 1.0, so the preview is not created dead.
        if (!tag.contains("Health") || tag.getFloat("Health") <= 0.0f) tag.putFloat("Health", 1.0f);
        Entity entity = null;
        try {
            // Any exception while loading the full tag falls through to the bare-type attempt
            // below.
            entity = EntityType.create(tag, minecraft.level).orElse(null);
        } catch (Exception exception) {
            ModdedTogetherCompanions.LOGGER.warn(
                    "Pet Journal: could not build the preview of {} from its snapshot; trying the bare type",
                    entry.type(), exception);
        }
        // Fallback: create the registered type directly, then load the stripped tag onto it.
        if (entity == null) {
            try {
                ResourceLocation typeId =
                        ResourceLocation.tryParse(entry.type());
                EntityType<?> type = typeId == null ? null
                        : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null);
                if (type != null) {
                    entity = type.create(minecraft.level);
                    if (entity != null && !tag.isEmpty()) entity.load(tag);
                }
            } catch (Exception exception) {
                ModdedTogetherCompanions.LOGGER.warn(
                        "Pet Journal: could not build any preview of {}; showing the plate",
                        entry.type(), exception);
            }
        }
        // Only a living entity counts as a preview; anything else is treated as a failure.
        if (entity instanceof LivingEntity living) {
            living.setUUID(UUID.randomUUID()); // the preview must never shadow a real entity
            // Placed at the origin; preview entities are never ticked.
            living.setPos(0.0, 0.0, 0.0);
            previewEntities.put(id, living);
            // Marked bare when built without a snapshot, so a later snapshot triggers a rebuild.
            if (entry.snapshot() == null || entry.snapshot().isEmpty()) builtBare.add(id);
            else builtBare.remove(id);
            return living;
        }
        // Recorded so this pet's preview is not rebuilt on every frame.
        previewFailed.add(id);
        ModdedTogetherCompanions.LOGGER.warn(
                "Pet Journal: no client preview entity for {} ({}), snapshot {} keys; showing the plate",
                entry.name(), entry.type(), tag.size());
        return null;
    }

}
