// Stand-in of the host (Minecraft 1.21.1): the level's buffers, only the main buffer source.
package net.minecraft.client.renderer;

import java.util.function.Consumer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    public RenderBuffers(Consumer<String> frame) {
        this.bufferSource = new MultiBufferSource.BufferSource(false, frame);
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
