// Stand-in of the host (Minecraft 1.21.1): a mob's path; no pathfinding runs, so stop() has no path to drop.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void stop() {
    }
}
