// Stand-in of the host (Minecraft 1.21.1): the game window, a real GLFW window (no drawing context) with a fixed size and GUI scale.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public final class Window {
    private final long window;
    private final int width;
    private final int height;
    private final int guiScale;

    /** Opens the window; throws IllegalStateException when GLFW cannot start or make it. */
    public Window(int width, int height, int guiScale, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised");
        }
        GLFW.glfwDefaultWindowHints();
        // Nothing is drawn, so no OpenGL context; the size stays fixed so the GUI scale holds.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        long handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("GLFW could not create the window");
        }
        GLFW.glfwShowWindow(handle);
        this.window = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The GLFW handle, as the game's getWindow() returns it. */
    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
