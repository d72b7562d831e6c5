/*
 * Mod entry point that loads the config and then wires game and server events to the static
 * CompanionStore. It also registers the network payloads exchanged with clients. Server-bound
 * requests are queued onto the main thread and dispatched to store operations. Each request is
 * answered with a result packet and a fresh roster. Client-bound payloads go through reflection to
 * a client-side state class. Store lifecycle follows the server: attach before start, save while
 * stopping, detach once stopped.
 */
package dev.gallano.companions;

import dev.gallano.companions.data.CompanionRecord;
import dev.gallano.companions.data.CompanionStore;
import dev.gallano.companions.logic.DurationText;
import dev.gallano.companions.network.ActionResultPayload;
import dev.gallano.companions.network.CompanionAction;
import dev.gallano.companions.network.CompanionActionPayload;
import dev.gallano.companions.network.PetCommand;
import dev.gallano.companions.network.PetCommandPayload;
import dev.gallano.companions.network.RenamePetPayload;
import dev.gallano.companions.network.RosterRequestPayload;
import dev.gallano.companions.network.RosterSyncPayload;
import dev.gallano.companions.network.TransferOfferPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ModdedTogetherCompanions.MOD_ID)
public final class ModdedTogetherCompanions {
    public static final String MOD_ID = "modded_together_companions";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final int PROTOCOL = 2;

    public ModdedTogetherCompanions(IEventBus modBus) {
        // Loaded before any listener is registered, so handlers never see unloaded settings.
        CompanionConfig.load();
        modBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.addListener(this::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(this::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(this::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(this::onLivingDamage);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Base payloads share channel version "1"; every client must support them.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(RosterRequestPayload.TYPE, RosterRequestPayload.STREAM_CODEC,
                (ignored, context) -> context.enqueueWork(() -> sendRoster((ServerPlayer) context.player())));
        registrar.playToServer(CompanionActionPayload.TYPE, CompanionActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> handleAction((ServerPlayer) context.player(), payload)));
        registrar.playToServer(RenamePetPayload.TYPE, RenamePetPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> handleRename((ServerPlayer) context.player(), payload)));
        registrar.playToClient(RosterSyncPayload.TYPE, RosterSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> dispatchClientPayload(payload)));
        registrar.playToClient(ActionResultPayload.TYPE, ActionResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> dispatchClientPayload(payload)));

        // Protocol 2 payloads (remote commands + pet transfer), registered as optional channels.
        var optional = event.registrar(Integer.toString(PROTOCOL)).optional();
        optional.playToServer(PetCommandPayload.TYPE, PetCommandPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> handleCommand((ServerPlayer) context.player(), payload)));
        optional.playToClient(TransferOfferPayload.TYPE, TransferOfferPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> dispatchClientPayload(payload)));
        // Gives the store a way to test whether a player's client registered the transfer channel
        // before sending it protocol-2 packets.
        CompanionStore.channelCheck = player -> player.connection.hasChannel(TransferOfferPayload.TYPE);
    }

    private void handleCommand(ServerPlayer player, PetCommandPayload payload) {
        PetCommand command = PetCommand.byId(payload.command());
        // An unknown command id is dropped without any reply or roster update.
        if (command == null) {
            return;
        }
        CompanionStore.ActionResult result = switch (command) {
            // The value field doubles as a boolean here: any non-zero value enables auto-teleport.
            case SET_AUTO_TELEPORT -> CompanionStore.setAutoTeleport(player, payload.companionId(), payload.value() != 0);
            case SET_MODE -> CompanionStore.setMode(player, payload.companionId(), payload.value());
            case TRANSFER_OFFER -> {
                CompanionStore.OfferResult offered = CompanionStore.transferOffer(player, payload.companionId(), payload.target());
                // The offer packet goes to the recipient only when the store resolved one; the
                // sender always gets the result below.
                if (offered.recipient() != null) {
                    PacketDistributor.sendToPlayer(offered.recipient(), new TransferOfferPayload(
                            payload.companionId(), player.getGameProfile().getName(), offered.petName(),
                            offered.petType(), 60));
                }
                yield offered.result();
            }
            case TRANSFER_REPLY -> {
                CompanionStore.ReplyResult reply = CompanionStore.transferReply(player, payload.companionId(), payload.value() != 0);
                // When another player gave the pet, that giver's roster is refreshed too, since
                // the transfer changes their list. The identity check avoids sending the same
                // roster twice when the giver is the replying player.
                if (reply.giver() != null && reply.giver() != player) {
                    sendRoster(reply.giver());
                }
                yield reply.result();
            }
        };
        if (!result.success()) {
            // Failed actions give the requester an audible chime in addition to the result packet.
            player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45F, 0.55F);
        }
        PacketDistributor.sendToPlayer(player, new ActionResultPayload(payload.companionId(),
                result.success(), result.key(), result.name(), result.seconds()));
        sendRoster(player);
    }

    /**
     * Looks up the client state class by name at run time instead of linking it, so this shared
     * class compiles and loads without a direct reference to client code. It then calls that
     * class's static receivePayload(Object), passing null as the receiver.
     */
    private static void dispatchClientPayload(Object payload) {
        try {
            Class<?> state = Class.forName("dev.gallano.companions.client.CompanionClientState");
            state.getMethod("receivePayload", Object.class).invoke(null, payload);
        } catch (ReflectiveOperationException exception) {
            LOGGER.error("Failed to handle client companion payload", exception);
        }
    }

    private void handleAction(ServerPlayer player, CompanionActionPayload payload) {
        // The switch maps each action to one store operation and has no default branch.
        CompanionStore.ActionResult result = switch (CompanionAction.byId(payload.actionId())) {
            case WHISTLE -> CompanionStore.whistle(player, payload.companionId());
            case SEND_HOME -> CompanionStore.sendHome(player, payload.companionId());
            case SET_HOME -> CompanionStore.setHome(player, payload.companionId());
            case DISOWN -> CompanionStore.disown(player, payload.companionId());
        };
        if (!result.success()) {
            player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45F, 0.55F);
        }
        PacketDistributor.sendToPlayer(player, new ActionResultPayload(payload.companionId(),
                result.success(), result.key(), result.name(), result.seconds()));
        sendRoster(player);
    }

    private void handleRename(ServerPlayer player, RenamePetPayload payload) {
        // Unlike commands and actions, a failed rename plays no sound; it only sends the result
        // and roster.
        CompanionStore.ActionResult result = CompanionStore.rename(player, payload.companionId(), payload.name());
        PacketDistributor.sendToPlayer(player, new ActionResultPayload(payload.companionId(),
                result.success(), result.key(), result.name(), result.seconds()));
        sendRoster(player);
    }

    private void sendRoster(ServerPlayer player) {
        // Ownership is refreshed before the roster is built from the player's UUID, so the list
        // sent reflects the latest discovery.
        CompanionStore.discoverOwned(player);
        PacketDistributor.sendToPlayer(player, new RosterSyncPayload(CompanionStore.clientRoster(player.getUUID())));
    }

    private void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server-side living entities are passed to the store; client levels and non-living
        // entities are ignored.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity entity) {
            CompanionStore.onJoin(entity);
        }
    }

    private void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity entity) {
            CompanionStore.onLeave(entity);
        }
    }

    private void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        // The tag opts a mob out of recovery: it dies normally and the store is still told of the
        // death.
        if (entity.getTags().contains("mtc_no_recovery")) {
            // Tagged mobs die normally without entering recovery.
            CompanionStore.onMobDeath(entity);
            return;
        }
        CompanionRecord record = CompanionStore.beginRecovery(entity);
        // A null record means the store did not take this mob into recovery, so it gets the normal
        // death path.
        if (record == null) {
            CompanionStore.onMobDeath(entity);
            return;
        }
        // Cancelling the death event stops the normal death. The mob is healed, freed from riders
        // and mounts, and then removed from the world with discard.
        event.setCanceled(true);
        entity.setHealth(entity.getMaxHealth());
        entity.ejectPassengers();
        entity.stopRiding();
        if (entity.getServer() != null) {
            // The owner is looked up by the record's UUID and is told only if online. The message
            // shows the name and the recovery time from the store.
            ServerPlayer owner = entity.getServer().getPlayerList().getPlayer(record.owner);
            if (owner != null) {
                owner.sendSystemMessage(Component.translatable(
                        "message.modded_together_companions.recovery_started",
                        record.name, DurationText.of(CompanionStore.recoverySeconds(record))));
            }
        }
        entity.discard();
    }

    private void onLivingDamage(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // The attacker is the damage source's entity, which can be null for damage with no entity
        // behind it.
        CompanionStore.onDamage(event.getEntity(), event.getSource().getEntity());
    }

    private void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick after the tick's work, letting the store advance its timers.
        CompanionStore.tick(event.getServer());
    }

    private void onServerAboutToStart(ServerAboutToStartEvent event) {
        CompanionStore.attach(event.getServer());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // Saving happens while stopping, before detach in the stopped event, so the data is
        // written while the store is still attached.
        CompanionStore.save();
    }

    private void onServerStopped(ServerStoppedEvent event) {
        CompanionStore.detach();
    }
}
