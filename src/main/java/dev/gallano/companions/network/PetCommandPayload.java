package dev.gallano.companions.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Everything the journal sends to change a pet's standing that is NOT the name — behaviour mode,
 * auto-teleport and transfer.
 *
 * <p>One payload with a verb ({@link PetCommand} ordinal) rather than one per action.
 */
public record PetCommandPayload(int command, UUID companionId, int value, UUID target) implements CustomPacketPayload {

    public static final Type<PetCommandPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "pet_command")
    );

    public static final StreamCodec<FriendlyByteBuf, PetCommandPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PetCommandPayload decode(FriendlyByteBuf buf) {
            // Field order must match encode: command, companionId, value, target. A target UUID is
            // always on the wire, even for commands that ignore it.
            return new PetCommandPayload(buf.readVarInt(), buf.readUUID(), buf.readVarInt(), buf.readUUID());
        }

        @Override
        public void encode(FriendlyByteBuf buf, PetCommandPayload value) {
            // The raw ordinal is sent; decoding does not check its range.
            buf.writeVarInt(value.command());
            buf.writeUUID(value.companionId());
            buf.writeVarInt(value.value());
            buf.writeUUID(value.target());
        }
    };

    @Override
    public Type<PetCommandPayload> type() {
        return TYPE;
    }
}
