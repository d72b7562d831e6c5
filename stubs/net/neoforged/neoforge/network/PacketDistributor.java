// Stand-in of the host (NeoForge 21.1): sends payloads between the local client and the integrated server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import host.Host;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the local client to the server, as the local player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer local = Host.localPlayer();
        if (local == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        NetworkRegistry.deliver(payload, local, true);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.deliver(more, local, true);
        }
    }

    /** From the server to one player: the local client handles it, a console player's is printed. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) {
            send(player, more);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!player.connection.hasChannel(payload.type())) {
            Host.log("[payload " + player.getGameProfile().getName() + "] dropped " + payload.type().id()
                    + ": the client lacks the channel");
        } else if (player == Host.localPlayer()) {
            NetworkRegistry.deliver(payload, Minecraft.getInstance().player, false);
        } else {
            Host.log("[payload " + player.getGameProfile().getName() + "] " + payload);
        }
    }
}
