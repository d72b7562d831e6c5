// Stand-in of the host (Minecraft 1.21.1): keyboard input from GLFW; keys go to the open screen, else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /** Modifier bits (GLFW_MOD_*) held after the last key event. */
    private int modifiers;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Hooks the GLFW key and character callbacks of the window (they run inside pollEvents, on the main thread). */
    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, this::keyPress);
        GLFW.glfwSetCharModsCallback(window, this::charTyped);
    }

    /** A key event (action GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE); also the entry point for tests. */
    public void keyPress(long window, int key, int scancode, int action, int mods) {
        if (!minecraft.isInputWindow(window)) {
            return;
        }
        modifiers = heldAfter(key, action, mods);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
                screen.keyPressed(key, scancode, mods);
            } else if (action == GLFW.GLFW_RELEASE) {
                screen.keyReleased(key, scancode, mods);
            }
            return;
        }
        InputConstants.Key mapped = key == GLFW.GLFW_KEY_UNKNOWN
                ? InputConstants.Type.SCANCODE.getOrCreate(scancode)
                : InputConstants.Type.KEYSYM.getOrCreate(key);
        if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(mapped);
        }
    }

    /** A typed character (a Unicode code point); only an open screen takes it. */
    public void charTyped(long window, int codePoint, int mods) {
        if (!minecraft.isInputWindow(window)) {
            return;
        }
        Screen screen = minecraft.screen;
        if (screen == null) {
            return;
        }
        for (char c : Character.toChars(codePoint)) {
            screen.charTyped(c, mods);
        }
    }

    /** Stand-in helper: the modifier bits held now, which Screen.hasControlDown and friends read. */
    public int modifiers() {
        return modifiers;
    }

    /** GLFW reports the modifiers as they were before the event, so a modifier key itself is applied here. */
    private static int heldAfter(int key, int action, int mods) {
        int bit = switch (key) {
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> GLFW.GLFW_MOD_SHIFT;
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> GLFW.GLFW_MOD_CONTROL;
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> GLFW.GLFW_MOD_ALT;
            case GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER -> GLFW.GLFW_MOD_SUPER;
            default -> 0;
        };
        if (bit == 0) {
            return mods;
        }
        return action == GLFW.GLFW_RELEASE ? mods & ~bit : mods | bit;
    }
}
