// Stand-in of the host (Minecraft 1.21.1): the render state switches the mod sets; nothing is drawn, the state is only kept.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /** Stand-in helper: whether blending is on (translucent draws). */
    public static boolean isBlendEnabled() {
        return blend;
    }
}
