// Stand-in of the host (Minecraft 1.21.1): a kind of particle; knows its id so logs can name it.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public abstract class ParticleType<T extends ParticleOptions> {
    private final ResourceLocation id;

    protected ParticleType(ResourceLocation id) {
        this.id = id;
    }

    /** The id, e.g. "minecraft:heart". */
    @Override
    public String toString() {
        return id.toString();
    }
}
