package dev.gallano.companions.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> recipient: an offer to be handed a pet.
 *
 * <p>Carries the giver's name and the pet's name and type alongside the companion's UUID, so the
 * recipient is offered something they can recognise and refuse.
 */
public record TransferOfferPayload(UUID companionId, String fromName, String petName, String petType, int seconds) implements CustomPacketPayload {

    public static final Type<TransferOfferPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "transfer_offer")
    );

    public static final StreamCodec<FriendlyByteBuf, TransferOfferPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TransferOfferPayload decode(FriendlyByteBuf buf) {
            // The length caps (64, 64, 128) must match encode, or a valid offer fails to decode.
            return new TransferOfferPayload(buf.readUUID(), buf.readUtf(64), buf.readUtf(64), buf.readUtf(128), buf.readVarInt());
        }

        @Override
        public void encode(FriendlyByteBuf buf, TransferOfferPayload value) {
            buf.writeUUID(value.companionId());
            buf.writeUtf(value.fromName(), 64);
            buf.writeUtf(value.petName(), 64);
            // The pet type gets twice the room of the two names.
            buf.writeUtf(value.petType(), 128);
            buf.writeVarInt(value.seconds());
        }
    };

    @Override
    public Type<TransferOfferPayload> type() {
        return TYPE;
    }
}
