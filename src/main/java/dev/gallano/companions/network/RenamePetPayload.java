/*
 * Sends a companion UUID and a new name from the journal to the server. The codec limits the name
 * to 32 characters in both directions.
 */
package dev.gallano.companions.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Journal -> server: rename the companion with this entity UUID (at most 32 characters).
 */
public record RenamePetPayload(UUID companionId, String name) implements CustomPacketPayload {

    public static final Type<RenamePetPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "rename_pet")
    );

    public static final StreamCodec<FriendlyByteBuf, RenamePetPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RenamePetPayload decode(FriendlyByteBuf buf) {
            // The 32 passed to readUtf rejects a longer incoming string while decoding, so data()
            // never exceeds the limit.
            return new RenamePetPayload(buf.readUUID(), buf.readUtf(32));
        }

        @Override
        public void encode(FriendlyByteBuf buf, RenamePetPayload value) {
            buf.writeUUID(value.companionId());
            // Encoding fails here if the name is over 32 characters, so it must be trimmed before
            // the payload is sent.
            buf.writeUtf(value.name(), 32);
        }
    };

    @Override
    public Type<RenamePetPayload> type() {
        return TYPE;
    }
}
