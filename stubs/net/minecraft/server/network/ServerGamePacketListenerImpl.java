// Stand-in of the host (Minecraft 1.21.1): a player's connection on the server side.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    /** Who gets what the server sends this player: the local client, or the console for the others. */
    public interface Receiver {
        void system(Component message, boolean overlay);

        void sound(SoundEvent sound, SoundSource source, float volume, float pitch);
    }

    private final boolean modded;
    public Receiver receiver;

    public ServerGamePacketListenerImpl(boolean modded, Receiver receiver) {
        this.modded = modded;
        this.receiver = receiver;
    }

    /** Whether the client registered this payload type: a vanilla client has none of the mod's. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return modded && NetworkRegistry.isRegistered(type);
    }
}
