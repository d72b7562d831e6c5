// Stand-in of the host (Minecraft 1.21.1): reads the frame back; nothing is drawn, so the frame is black.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    private static final int OPAQUE_BLACK = 0xFF000000;

    private Screenshot() {
    }

    /** An image of the target's size; the caller closes it. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        image.fillRect(0, 0, target.width, target.height, OPAQUE_BLACK);
        return image;
    }
}
