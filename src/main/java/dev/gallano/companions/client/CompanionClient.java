/*
 * Client-side input and feedback for the companion journal. init registers two key mappings on the
 * mod bus, and a tick handler and a system-chat handler on the game bus. Each tick drains key
 * presses: one opens the journal screen, the other sends a WHISTLE action for the last pet through
 * CompanionClientState's single pending-mutation gate. CompanionClientState calls back into
 * onActionResult and onTransferOffer to show actionbar lines and toasts. Server chat lines with
 * the two recovery keys are turned into matching toasts.
 */
package dev.gallano.companions.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.network.CompanionAction;
import dev.gallano.companions.network.CompanionActionPayload;
import dev.gallano.companions.network.RosterRequestPayload;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.Lazy;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Companion Journal — client input, localized actionbar feedback and journal toasts.
 */
public final class CompanionClient {
    private static final String CATEGORY = "key.categories.modded_together_companions";
    /**
     * Lazy defers building the mapping until registerKeys asks for it, and the tick handler reads
     * that same instance afterwards.
     */
    private static final Lazy<KeyMapping> OPEN_MANAGER = Lazy.of(() -> new KeyMapping(
            "key.modded_together_companions.open_manager", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, CATEGORY));
    /** Unbound by default. */
    private static final Lazy<KeyMapping> WHISTLE_LAST = Lazy.of(() -> new KeyMapping(
            "key.modded_together_companions.whistle_last", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), CATEGORY));

    private static final String KEY_RECOVERY_STARTED = "message.modded_together_companions.recovery_started";
    private static final String KEY_RECOVERED = "message.modded_together_companions.recovered";

    private CompanionClient() {
    }

    /**
     * Must receive the mod event bus, since RegisterKeyMappingsEvent is only delivered there; the
     * tick and chat listeners go on the global game bus instead.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(CompanionClient::registerKeys);
        NeoForge.EVENT_BUS.addListener(CompanionClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(CompanionClient::onSystemChat);
        PetWorldEffects.register();
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MANAGER.get());
        event.register(WHISTLE_LAST.get());
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The while loop drains every click queued since the last tick; clicks made with no player
        // or connection are consumed and dropped, not kept.
        while (OPEN_MANAGER.get().consumeClick()) {
            if (minecraft.player != null && minecraft.getConnection() != null) {
                // No residual flash bleeding onto the freshly-opened journal
                CompanionClientState.clearFlash();
                minecraft.setScreen(new CompanionManagerScreen());
            }
        }
        while (WHISTLE_LAST.get().consumeClick()) {
            if (minecraft.player != null && minecraft.getConnection() != null
                    && minecraft.screen == null) {
                whistleLast(minecraft);
            }
        }
    }

    /** Keybind path → the same WHISTLE server action, through the pending lifecycle.
     * No last pet: say so, don't guess. */
    private static void whistleLast(Minecraft minecraft) {
        UUID id = JournalPreferences.lastPet();
        if (id == null) {
            minecraft.gui.setOverlayMessage(Component.translatable("message.modded_together_companions.no_last_pet"), false);
            return;
        }
        // Fails whenever any mutation is still waiting or uncertain, for any pet, so a second
        // press within the six-second timeout only shows the waiting notice.
        if (!CompanionClientState.tryBeginMutation(id, CompanionClientState.MutationKind.ACTION)) {
            minecraft.gui.setOverlayMessage(Component.translatable("screen.modded_together_companions.pending_waiting"), false);
            return;
        }
        try {
            // The action travels as its ordinal, so reordering CompanionAction would change the
            // number that is sent.
            PacketDistributor.sendToServer(new CompanionActionPayload(id, CompanionAction.WHISTLE.ordinal()));
        } catch (RuntimeException e) {
            // Never leave a pending mutation behind if the send itself threw client-side.
            CompanionClientState.abortMutation();
            ModdedTogetherCompanions.LOGGER.error("Failed to send quick whistle", e);
        }
    }

    /** Action result hook: forwards to the world effects and shows the localized actionbar
     *  feedback when the journal screen is not open. */
    static void onActionResult(UUID companionId, String key, boolean success) {
        PetWorldEffects.onActionResult(companionId, key, success);
        Minecraft minecraft = Minecraft.getInstance();
        // An open journal that is not closing shows the flash itself. Otherwise flashMessage
        // returns null once the 3.5 second window ends and clears the flash as it does.
        if (!(minecraft.screen instanceof CompanionManagerScreen journal) || journal.isClosing()) {
            Component message = CompanionClientState.flashMessage();
            if (message != null) {
                minecraft.gui.setOverlayMessage(message, false);
            }
        }
    }

    /** Transfer offer hook: toast, plus an actionbar nudge when the journal is not open. */
    static void onTransferOffer(CompanionClientState.Offer offer) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getToasts().addToast(new JournalToast(
                Component.translatable("toast.modded_together_companions.offer", offer.from(), offer.petName()),
                Component.translatable("toast.modded_together_companions.offer_body"), true));
        // Unlike onActionResult, a journal that is in the middle of closing still counts as open
        // here, so no actionbar line is shown.
        if (!(minecraft.screen instanceof CompanionManagerScreen)) {
            minecraft.gui.setOverlayMessage(Component.translatable(
                    "message.modded_together_companions.offer_open_journal", offer.from(), offer.petName()), false);
        }
    }

    private static void onSystemChat(ClientChatReceivedEvent.System event) {
        // Overlay system messages, and every message while toasts are turned off in preferences,
        // produce nothing.
        if (event.isOverlay() || !JournalPreferences.toasts()) {
            return;
        }
        // Toast-only surface: the server-localized chat line already reached the player
        if (!(event.getMessage().getContents() instanceof TranslatableContents contents)) return;
        var args = contents.getArgs();
        // The first argument is the pet name; when the server sends no arguments the toast falls
        // back to an empty name.
        Object name = args.length > 0 ? args[0] : "";
        Minecraft minecraft = Minecraft.getInstance();
        if (KEY_RECOVERED.equals(contents.getKey())) {
            minecraft.getToasts().addToast(new JournalToast(
                    Component.translatable("toast.modded_together_companions.ready", name),
                    Component.translatable("toast.modded_together_companions.ready_body"), true));
        } else if (KEY_RECOVERY_STARTED.equals(contents.getKey())) {
            // The second argument is the recovery time; when it is missing the toast shows "?",
            // e.g. a recovery_started line carrying only a name.
            Object seconds = args.length > 1 ? args[1] : "?";
            minecraft.getToasts().addToast(new JournalToast(
                    Component.translatable("toast.modded_together_companions.fled", name),
                    Component.translatable("toast.modded_together_companions.fled_body", seconds), false));
        }
    }

    public static void requestRoster() {
        // Sent without checking for a connection, so callers should only invoke this while
        // connected.
        PacketDistributor.sendToServer(new RosterRequestPayload());
    }
}
