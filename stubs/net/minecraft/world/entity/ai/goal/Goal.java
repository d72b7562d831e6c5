// Stand-in of the host (Minecraft 1.21.1): an AI goal; nothing runs it.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
