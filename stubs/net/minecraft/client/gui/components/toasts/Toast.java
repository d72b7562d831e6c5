// Stand-in of the host (Minecraft 1.21.1): a notification in the top right corner, drawn by itself each frame.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    /** Draws the toast at (0, 0) for the time since it showed; HIDE takes it away. */
    Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
