// Stand-in of the host (Minecraft 1.21.1 / NeoForge 21.1): the client's connection to the server, only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    /** Whether the server takes this payload type (the integrated server has every registered one). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.isRegistered(type);
    }
}
