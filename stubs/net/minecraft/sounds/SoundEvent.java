// Stand-in of the host (Minecraft 1.21.1): a sound event identified by its id, only what the mod and the stand-in call.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SoundEvent other && location.equals(other.location));
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    /** The id, e.g. "minecraft:block.amethyst_block.chime". */
    @Override
    public String toString() {
        return location.toString();
    }
}
