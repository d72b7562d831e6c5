/*
 * Carries a companion UUID and a raw action number from the journal to the server. The number is
 * not checked here, and CompanionAction.byId maps any id outside its range to WHISTLE.
 */
package dev.gallano.companions.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Journal -> server: a world action on a companion, identified by {@link CompanionAction} ordinal.
 */
public record CompanionActionPayload(UUID companionId, int actionId) implements CustomPacketPayload {

    public static final Type<CompanionActionPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "companion_action")
    );

    public static final StreamCodec<FriendlyByteBuf, CompanionActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CompanionActionPayload decode(FriendlyByteBuf buf) {
            // Must read the UUID before the action id, matching the order in encode, because the
            // stream holds no field markers.
            return new CompanionActionPayload(buf.readUUID(), buf.readVarInt());
        }

        @Override
        public void encode(FriendlyByteBuf buf, CompanionActionPayload value) {
            buf.writeUUID(value.companionId());
            // The ordinal goes out as a VarInt, so reordering the CompanionAction constants
            // changes what each number means.
            buf.writeVarInt(value.actionId());
        }
    };

    @Override
    public Type<CompanionActionPayload> type() {
        return TYPE;
    }
}
