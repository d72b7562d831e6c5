/*
 * Asks the server to resend the roster. The payload carries no fields, so its TYPE alone tells the
 * server what is wanted.
 */
package dev.gallano.companions.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Journal -> server: resend the roster. Carries no data. */
public record RosterRequestPayload() implements CustomPacketPayload {

    public static final Type<RosterRequestPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "roster_request")
    );

    public static final StreamCodec<FriendlyByteBuf, RosterRequestPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RosterRequestPayload decode(FriendlyByteBuf buf) {
            // Nothing is read from the buffer because encode writes nothing, and any change to one
            // method must be made in the other.
            return new RosterRequestPayload();
        }

        @Override
        public void encode(FriendlyByteBuf buf, RosterRequestPayload value) {
        }
    };

    @Override
    public Type<RosterRequestPayload> type() {
        return TYPE;
    }
}
