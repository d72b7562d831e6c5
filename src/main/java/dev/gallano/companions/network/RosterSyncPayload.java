/*
 * Sends the player's companion roster from server to journal as one CompoundTag, written and read
 * as NBT.
 */
package dev.gallano.companions.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> journal: the local player's companion roster as NBT. A missing tag decodes as an empty one.
 */
public record RosterSyncPayload(CompoundTag data) implements CustomPacketPayload {

    public static final Type<RosterSyncPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "roster_sync")
    );

    public static final StreamCodec<FriendlyByteBuf, RosterSyncPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RosterSyncPayload decode(FriendlyByteBuf buf) {
            // readNbt can return null, so it is swapped for an empty tag here, and data() is never
            // null after decoding.
            CompoundTag tag = buf.readNbt();
            return new RosterSyncPayload(tag == null ? new CompoundTag() : tag);
        }

        @Override
        public void encode(FriendlyByteBuf buf, RosterSyncPayload value) {
            // The tag is written whole, so a larger roster makes a larger packet.
            buf.writeNbt(value.data());
        }
    };

    @Override
    public Type<RosterSyncPayload> type() {
        return TYPE;
    }
}
