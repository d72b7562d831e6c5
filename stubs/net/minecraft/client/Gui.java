// Stand-in of the host (Minecraft 1.21.1): the in-game HUD, only the action bar (overlay message).
package net.minecraft.client;

import host.Host;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Gui {
    /** How long the action bar shows a message: 3 seconds. */
    private static final int OVERLAY_TICKS = 60;

    private final Minecraft minecraft;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shows the message over the hotbar for 3 seconds and logs "[actionbar] text". */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessageString = message;
        overlayMessageTime = OVERLAY_TICKS;
        Host.log("[actionbar] " + message.getString());
    }

    public void tick() {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    public void render(GuiGraphics graphics) {
        if (overlayMessageTime > 0 && overlayMessageString != null) {
            graphics.drawCenteredString(minecraft.font, overlayMessageString.getString(), graphics.guiWidth() / 2,
                    graphics.guiHeight() - 68, 0xFFFFFFFF);
        }
    }
}
