// Stand-in of the host (Minecraft 1.21.1): mouse input from GLFW; the cursor is divided by the GUI scale, buttons and scroll go to the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Hooks the GLFW cursor, button and scroll callbacks of the window (they run inside pollEvents). */
    public void setup(long window) {
        GLFW.glfwSetCursorPosCallback(window, this::onMove);
        GLFW.glfwSetMouseButtonCallback(window, this::onPress);
        GLFW.glfwSetScrollCallback(window, this::onScroll);
    }

    /** The cursor moved to (x, y) in window pixels. */
    public void onMove(long window, double x, double y) {
        if (!minecraft.isInputWindow(window)) {
            return;
        }
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX(), guiY());
        }
    }

    /** A button went down (GLFW_PRESS) or up (GLFW_RELEASE). */
    public void onPress(long window, int button, int action, int mods) {
        if (!minecraft.isInputWindow(window)) {
            return;
        }
        boolean down = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (down) {
                screen.mouseClicked(guiX(), guiY(), button);
            } else {
                screen.mouseReleased(guiX(), guiY(), button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (down) {
            KeyMapping.click(key);
        }
    }

    /** The wheel turned (dy > 0 is away from the user). */
    public void onScroll(long window, double dx, double dy) {
        if (!minecraft.isInputWindow(window)) {
            return;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), dx, dy);
        }
    }

    /** The cursor in window pixels. */
    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double guiX() {
        return xpos * minecraft.guiWidth() / minecraft.windowWidth();
    }

    private double guiY() {
        return ypos * minecraft.guiHeight() / minecraft.windowHeight();
    }
}
