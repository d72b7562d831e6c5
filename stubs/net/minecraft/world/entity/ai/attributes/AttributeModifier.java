// Stand-in of the host (Minecraft 1.21.1): an attribute modifier.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        /** Adds amount times the base value. */
        ADD_MULTIPLIED_BASE
    }
}
