// Stand-in of the host (Minecraft 1.21.1): where draws go before they reach the frame; here each draw is one line of the frame log.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface MultiBufferSource {
    /** Stand-in: takes one draw, described as a line of the frame log. */
    void draw(String line);

    /** Keeps its draws until endBatch() hands them to the frame. */
    class BufferSource implements MultiBufferSource {
        private final boolean gui;
        private final Consumer<String> frame;
        private final List<String> batch = new ArrayList<>();

        /** Stand-in: gui tells whether positions are GUI pixels (else world coordinates). */
        public BufferSource(boolean gui, Consumer<String> frame) {
            this.gui = gui;
            this.frame = frame;
        }

        /** Stand-in helper: true for the GUI buffers, false for the level's. */
        public boolean gui() {
            return gui;
        }

        @Override
        public void draw(String line) {
            batch.add(line);
        }

        public void endBatch() {
            for (String line : batch) {
                frame.accept(line);
            }
            batch.clear();
        }
    }
}
