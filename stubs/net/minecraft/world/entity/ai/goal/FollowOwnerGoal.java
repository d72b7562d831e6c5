// Stand-in of the host (Minecraft 1.21.1): the follow-owner goal of tamable animals (only its presence matters).
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal extends Goal {
}
