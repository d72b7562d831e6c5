/*
 * Sends the result of a companion action from server to client: the companion UUID, a success
 * flag, two strings and a seconds count. TYPE names the channel, and STREAM_CODEC writes and reads
 * the fields one by one in a fixed order.
 */
package dev.gallano.companions.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client result of a companion action. */
public record ActionResultPayload(UUID companionId, boolean success, String key, String name, int seconds) implements CustomPacketPayload {

    public static final Type<ActionResultPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("modded_together_companions", "action_result")
    );

    public static final StreamCodec<FriendlyByteBuf, ActionResultPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ActionResultPayload decode(FriendlyByteBuf buf) {
            // Reads the fields in exactly the order encode writes them: UUID, boolean, key, name,
            // seconds. Reordering one side alone would misread every field that follows.
            return new ActionResultPayload(buf.readUUID(), buf.readBoolean(), buf.readUtf(), buf.readUtf(), buf.readVarInt());
        }

        @Override
        public void encode(FriendlyByteBuf buf, ActionResultPayload value) {
            buf.writeUUID(value.companionId());
            buf.writeBoolean(value.success());
            buf.writeUtf(value.key());
            buf.writeUtf(value.name());
            // A VarInt takes fewer bytes for small non-negative counts, while a negative value
            // always takes five.
            buf.writeVarInt(value.seconds());
        }
    };

    @Override
    public Type<ActionResultPayload> type() {
        return TYPE;
    }
}
