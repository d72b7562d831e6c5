// Stand-in of the host (Minecraft 1.21.1): the player at this client; its messages show on this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import host.Host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /** The action bar when overlay is set, else a chat line ("[chat NAME] text"). */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            Host.log("[chat " + getGameProfile().getName() + "] " + message.getString());
        }
    }
}
