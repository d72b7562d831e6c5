// Stand-in of the host (Minecraft 1.21.1): the level renderer, only the packed light lookup.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** Sky light 15, block light 15, packed as the game packs it (block << 4 | sky << 20). */
    private static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

    private LevelRenderer() {
    }

    /** The stand-in has no light engine: every position is fully lit. */
    public static int getLightColor(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
