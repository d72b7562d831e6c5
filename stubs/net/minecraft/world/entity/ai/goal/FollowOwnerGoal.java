// Stand-in of the host (Minecraft 1.21.1): the follow-owner goal of tamable animals. It does no work; like the
// game's, it holds the animal it moves, so a stashed goal keeps its animal reachable.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;

    public FollowOwnerGoal(TamableAnimal tamable) {
        this.tamable = tamable;
    }
}
