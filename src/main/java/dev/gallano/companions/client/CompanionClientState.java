package dev.gallano.companions.client;

import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.client.journal.PetExtras;
import dev.gallano.companions.logic.Affinity;
import dev.gallano.companions.logic.BehaviourMode;
import dev.gallano.companions.logic.DurationText;
import dev.gallano.companions.network.ActionResultPayload;
import dev.gallano.companions.network.RosterSyncPayload;
import dev.gallano.companions.network.TransferOfferPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;

/**
 * Static client-side mirror of the roster, the single pending mutation, the flash message, the
 * last result and the transfer offer. It outlives screens, so resetSession must run between
 * sessions.
 */
public final class CompanionClientState {
    /** A pending click older than this means the response was probably lost. */
    private static final long RESPONSE_TIMEOUT_MS = 6000L;
    public record Entry(UUID companionId, UUID entityUuid, String name, String type, String dimension,
                        BlockPos pos, String homeDimension, BlockPos homePos, boolean loaded,
                        boolean awaitingRecall, long recoveryUntil, CompoundTag snapshot,
                        PetExtras extras) {
    }

    public enum MutationKind {
        ACTION,
        RENAME
    }

    public enum PendingPhase {
        IDLE,
        WAITING,
        UNCERTAIN
    }

    /** @param resultRevisionAtSend the result stream position at send time: only a STRICTLY
     * newer result can belong to this attempt. */
    private record Pending(UUID companionId, MutationKind kind, long sentAtMillis, long resultRevisionAtSend,
                           Object connection) {
    }

    /**
     * Insertion order follows the sync's entry order, so entries() lists pets in the order the
     * server sent them.
     */
    private static final Map<UUID, Entry> ENTRIES = new LinkedHashMap<>();
    private static int max = 8;
    private static int serverProtocol = 1;
    private static boolean autoTeleport = true;

    /** Client-observed roster mutation counter. */
    private static long revision;
    /** Client-observed action-result stream position. */
    private static long resultRevision;
    private static Pending pending;
    private static boolean pendingUncertain;
    /** One-shot: the next UI frame shows the uncertainty notice (timeout → UI transition). */
    private static boolean timeoutNoticeDue;
    private static UUID flashId;
    private static String flashKey = "";
    private static String flashName = "";
    private static int flashSeconds;
    private static boolean flashSuccess;
    private static long flashUntil;

    public static final String KEY_RECALLED = "message.modded_together_companions.recalled";
    public static final String KEY_SENT_HOME = "message.modded_together_companions.sent_home";
    public static final String KEY_RENAMED = "message.modded_together_companions.renamed";
    public static final String KEY_HOME_SET = "message.modded_together_companions.home_set";

    private static UUID lastResultId;
    private static String lastResultKey = "";
    private static boolean lastResultSuccess;

    /** A pending transfer offer; offers expire. */
    public record Offer(UUID companionId, String from, String petName, String petType, long expiresAt) {
    }

    private static Offer offer;
    /** Bumps on every offer transition. */
    private static long offerRevision;

    private CompanionClientState() {
    }

    /**
     * A full replace, not a merge: pets missing from a sync disappear. The revision bumps once per
     * sync even when nothing changed.
     */
    public static void receive(RosterSyncPayload payload) {
        ENTRIES.clear();
        CompoundTag root = payload.data();
        // A missing or zero max reads as 0 and becomes 1.
        max = Math.max(1, root.getInt("max"));
        // A missing protocol means 1, and values below 1 clamp to 1.
        serverProtocol = root.contains("protocol") ? Math.max(1, root.getInt("protocol")) : 1;
        autoTeleport = !root.contains("autoTeleport") || root.getBoolean("autoTeleport");
        ListTag entries = root.getList("entries", Tag.TAG_COMPOUND);
        long now = System.currentTimeMillis();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag tag = entries.getCompound(i);
            // companionId is the map key, so an entry without one cannot be stored.
            if (!tag.hasUUID("companionId")) {
                continue;
            }
            int remaining = Math.max(0, tag.getInt("recoveryRemaining"));
            boolean awaiting = tag.getBoolean("awaitingRecall");
            // Encoding: 0 means not awaiting recall, 1 means awaiting with no time left, and
            // anything else is a wall-clock deadline. For example, 30 s remaining at time T gives
            // T + 30000.
            long recoveryUntil = awaiting ? (remaining > 0 ? now + remaining * 1000L : 1L) : 0L;
            // A missing entityUuid stays null. The snapshot is copied so the entry does not share
            // the payload's tag, and a missing snapshot becomes an empty tag.
            Entry entry = new Entry(
                    tag.getUUID("companionId"),
                    tag.hasUUID("entityUuid") ? tag.getUUID("entityUuid") : null,
                    tag.getString("name"),
                    tag.getString("type"),
                    tag.getString("dimension"),
                    new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                    tag.getString("homeDimension"),
                    new BlockPos(tag.getInt("homeX"), tag.getInt("homeY"), tag.getInt("homeZ")),
                    tag.getBoolean("loaded"),
                    awaiting,
                    recoveryUntil,
                    tag.contains("snapshot", Tag.TAG_COMPOUND) ? tag.getCompound("snapshot").copy() : new CompoundTag(),
                    extras(tag));
            // A duplicate companionId in one sync replaces the earlier value but keeps its
            // original position.
            ENTRIES.put(entry.companionId(), entry);
        }
        revision++;
    }

    /** Optional fields; without an affinity level the entry gets {@link PetExtras#NONE}. */
    static PetExtras extras(CompoundTag tag) {
        if (!tag.contains("affinityLevel")) {
            return PetExtras.NONE;
        }
        // Always exactly 5 slots. With 3 synced dates, slots 3 and 4 stay 0, and anything past 5
        // is dropped.
        long[] dates = new long[Affinity.MAX_LEVEL];
        long[] synced = tag.getLongArray("levelDates");
        System.arraycopy(synced, 0, dates, 0, Math.min(synced.length, dates.length));
        // A missing diary reads as an empty tag, so its counters come out as 0 and its strings as
        // empty.
        CompoundTag d = tag.getCompound("diary");
        List<PetExtras.Milestone> milestones = new ArrayList<>();
        ListTag list = d.getList("milestones", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag m = list.getCompound(i);
            milestones.add(new PetExtras.Milestone(m.getString("key"), m.getLong("at"), m.getString("arg")));
        }
        PetExtras.Diary diary = new PetExtras.Diary(
                d.getLong("tamedAt"), d.getInt("recoveries"), d.getInt("deaths"), d.getLong("distanceCm"),
                d.getString("firstDimension"), d.getString("latestDimension"), List.copyOf(milestones));
        // The Follow bit is always set in the synced modes
        int modes = tag.contains("modes") ? tag.getInt("modes") : BehaviourMode.FOLLOW.bit();
        return new PetExtras(true, tag.getInt("affinity"),
                Affinity.clampLevel(tag.getInt("affinityLevel")),
                tag.getInt("affinityFrom"), tag.getInt("affinityNext"),
                dates,
                BehaviourMode.byId(tag.getString("mode")),
                modes | BehaviourMode.FOLLOW.bit(),
                tag.getInt("recoverySeconds"), diary,
                // absent = true
                !tag.contains("autoTeleport") || tag.getBoolean("autoTeleport"));
    }

    /** 1 when the roster sync carries no protocol. */
    public static int serverProtocol() {
        return serverProtocol;
    }

    /** Requires protocol 2+ and the packet's channel registered on the current connection. */
    public static boolean serverSupports(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return serverProtocol >= ModdedTogetherCompanions.PROTOCOL && connection != null && connection.hasChannel(type);
    }

    /** The server's auto-teleport setting (true when absent). */
    public static boolean autoTeleport() {
        return autoTeleport;
    }

    public static void receive(ActionResultPayload payload) {
        // The connection changed since the send: its reply can never arrive, drop the pending
        if (pending != null && currentConnection() != pending.connection()) {
            clearPending();
        }
        // The counter is bumped before the comparison, so a result arriving right after the send
        // (send + 1) is accepted. A result for another companion leaves the pending mutation in
        // place.
        resultRevision++;
        // Accept the result only for the attempt that is actually pending: same
        // target, strictly newer stream position.
        if (pending != null && payload.companionId().equals(pending.companionId())
                && resultRevision > pending.resultRevisionAtSend()) {
            clearPending();
        }
        // The flash is overwritten by every result, matching or not, and stays visible for 3.5 s
        // of wall-clock time.
        flashId = payload.companionId();
        flashKey = payload.key();
        flashName = payload.name();
        flashSeconds = payload.seconds();
        flashSuccess = payload.success();
        flashUntil = System.currentTimeMillis() + 3_500L;
        lastResultId = payload.companionId();
        lastResultKey = payload.key();
        lastResultSuccess = payload.success();
        if (payload.success() && payload.key().equals(KEY_RECALLED)) {
            // Recall confirmation sound
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(
                            SoundEvents.NOTE_BLOCK_FLUTE, 1.65F));
        }
        // Must come last, because onActionResult reads the flash set just above.
        CompanionClient.onActionResult(payload.companionId(), payload.key(), payload.success());
    }

    /** Position in the ActionResult stream. */
    public static long resultRevision() {
        return resultRevision;
    }

    /** Latest action result, kept as state. */
    public static UUID lastResultId() {
        return lastResultId;
    }

    public static String lastResultKey() {
        return lastResultKey;
    }

    public static boolean lastResultSuccess() {
        return lastResultSuccess;
    }

    /** Dispatches a decoded payload by its type. */
    public static void receivePayload(Object payload) {
        if (payload instanceof RosterSyncPayload roster) {
            receive(roster);
        } else if (payload instanceof ActionResultPayload result) {
            receive(result);
        } else if (payload instanceof TransferOfferPayload transfer) {
            receive(transfer);
        }
    }

    public static void receive(TransferOfferPayload payload) {
        // An expiry at least 5 s after receipt: a seconds value of 0 gives now + 5000 ms. A new
        // offer replaces any earlier one.
        offer = new Offer(payload.companionId(), payload.fromName(), payload.petName(), payload.petType(),
                System.currentTimeMillis() + Math.max(5, payload.seconds()) * 1000L);
        offerRevision++;
        CompanionClient.onTransferOffer(offer);
    }

    /** The live offer, or null (expired offers evict themselves on read). */
    public static Offer offer() {
        // Eviction on read does not bump offerRevision. Only receive and clearOffer do.
        if (offer != null && System.currentTimeMillis() > offer.expiresAt()) {
            offer = null;
        }
        return offer;
    }

    public static long offerRevision() {
        return offerRevision;
    }

    public static void clearOffer() {
        offer = null;
        offerRevision++;
    }

    public static List<Entry> entries() {
        // Returns a copy, so callers may modify it without touching the roster.
        return new ArrayList<>(ENTRIES.values());
    }

    public static Entry find(UUID id) {
        return ENTRIES.get(id);
    }

    public static int max() {
        return max;
    }

    public static long revision() {
        return revision;
    }

    public static int remainingSeconds(Entry entry) {
        // The value 1 is the "awaiting, no time left" marker, so it counts as 0 seconds.
        if (entry == null || !entry.awaitingRecall() || entry.recoveryUntil() <= 1L) {
            return 0;
        }
        // Rounds up: 2.1 s left shows 3, and a passed deadline shows 0.
        return Math.max(0, (int) Math.ceil((entry.recoveryUntil() - System.currentTimeMillis()) / 1000.0));
    }

    public static boolean tryBeginMutation(UUID companionId, MutationKind kind) {
        // pendingPhase may itself drop a pending mutation from an older connection, so this check
        // also reclaims that slot.
        if (companionId == null || pendingPhase() != PendingPhase.IDLE) {
            return false;
        }
        // Results already counted at send time can never clear this attempt.
        pending = new Pending(companionId, kind, nowMillis(), resultRevision, currentConnection());
        pendingUncertain = false;
        timeoutNoticeDue = false;
        return true;
    }

    public static void abortMutation() {
        clearPending();
    }

    public static PendingPhase pendingPhase() {
        if (pending == null) {
            return PendingPhase.IDLE;
        }
        // Pending from a different connection can never get its answer — drop it
        if (currentConnection() != pending.connection()) {
            clearPending();
            return PendingPhase.IDLE;
        }
        long elapsed = nowMillis() - pending.sentAtMillis();
        // UNCERTAIN still blocks new mutations. Only a matching result, an abort or a connection
        // change frees the slot.
        if (elapsed >= RESPONSE_TIMEOUT_MS) {
            // The notice fires once, on the transition into uncertainty
            if (!pendingUncertain) {
                pendingUncertain = true;
                timeoutNoticeDue = true;
            }
            return PendingPhase.UNCERTAIN;
        }
        return PendingPhase.WAITING;
    }

    /** One-shot uncertainty notice (timeout). The UI shows it on the next frame. */
    public static boolean consumeTimeoutNotice() {
        boolean due = timeoutNoticeDue;
        timeoutNoticeDue = false;
        return due;
    }

    /** Client session teardown: the next world must never inherit a click from the last one,
     *  nor a stale teleport setting or transfer offer. */
    public static void resetSession() {
        clearPending();
        clearFlash();
        ENTRIES.clear();
        serverProtocol = 1;
        autoTeleport = true;
        offer = null;
        revision++;
        lastResultId = null;
        lastResultKey = "";
    }

    private static void clearPending() {
        pending = null;
        pendingUncertain = false;
        timeoutNoticeDue = false;
    }

    private static Object currentConnection() {
        return Minecraft.getInstance().getConnection();
    }

    private static long nowMillis() {
        // Monotonic milliseconds, used only for the pending timeout. Not comparable with the
        // currentTimeMillis values used for flash, offer and recovery.
        return System.nanoTime() / 1_000_000L;
    }

    public static boolean flashSuccess() {
        return flashSuccess;
    }

    public static Component flashMessage() {
        // An empty or expired flash clears itself and yields null.
        if (flashKey.isEmpty() || System.currentTimeMillis() >= flashUntil) {
            clearFlash();
            return null;
        }
        if (flashKey.equals("message.modded_together_companions.recovering")) {
            Entry entry = flashId == null ? null : find(flashId);
            // A recovering flash recounts from the live roster entry so the countdown keeps
            // moving. It falls back to the payload's seconds when the pet is not in the roster, or
            // the roster has not yet heard that it is recovering.
            int seconds = entry == null || !entry.awaitingRecall() ? flashSeconds : remainingSeconds(entry);
            return Component.translatable(flashKey, flashName, DurationText.of(seconds));
        }
        // An empty name means the key is shown without arguments.
        return flashName.isEmpty() ? Component.translatable(flashKey) : Component.translatable(flashKey, flashName);
    }

    public static void clearFlash() {
        flashId = null;
        flashKey = "";
        flashName = "";
        flashSeconds = 0;
        flashSuccess = false;
        flashUntil = 0L;
    }
}
