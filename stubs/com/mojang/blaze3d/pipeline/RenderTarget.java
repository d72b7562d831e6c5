// Stand-in of the host (Minecraft 1.21.1): the frame buffer the game renders into; here only its size (nothing is drawn).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
