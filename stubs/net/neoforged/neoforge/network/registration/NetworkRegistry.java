// Stand-in of the host (NeoForge 21.1): the registered payload types, and their delivery through a
// FriendlyByteBuf (encode, then decode on the other side, then the handler).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import host.Host;

/**
 * Payloads are kept in one map per direction, keyed by type id; deliver encodes each payload into
 * a fresh buffer and decodes it with that channel's codec. It then calls the handler at once on
 * the calling thread, unlike NeoForge, which runs handlers on its network thread.
 */
public final class NetworkRegistry {
    private record Channel(StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Channel> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Channel> TO_CLIENT = new HashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toServer) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Channel(codec, handler));
    }

    public static boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return TO_SERVER.containsKey(type.id()) || TO_CLIENT.containsKey(type.id());
    }

    /** Encodes the payload, decodes it again and hands it to the receiving side's handler. */
    public static void deliver(CustomPacketPayload payload, Player receiver, boolean toServer) {
        Channel channel = (toServer ? TO_SERVER : TO_CLIENT).get(payload.type().id());
        if (channel == null) {
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + " handler for " + payload.type().id());
        }
        deliver(channel, payload, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                Host.enqueue(() -> {
                    work.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Channel channel, CustomPacketPayload payload, IPayloadContext context) {
        StreamCodec<FriendlyByteBuf, T> codec = (StreamCodec<FriendlyByteBuf, T>) channel.codec();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, (T) payload);
        T decoded = codec.decode(buf);
        ((IPayloadHandler<T>) channel.handler()).handle(decoded, context);
    }
}
