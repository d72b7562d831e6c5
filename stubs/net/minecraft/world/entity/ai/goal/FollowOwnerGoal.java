// Stand-in of the host (Minecraft 1.21.1): the follow-owner goal of tamable animals (only its presence matters).
// Like the game's, it holds the animal it moves.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;

    public FollowOwnerGoal(TamableAnimal tamable) {
        this.tamable = tamable;
    }
}
