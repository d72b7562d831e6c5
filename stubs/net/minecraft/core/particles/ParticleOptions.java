// Stand-in of the host (Minecraft 1.21.1): what a particle spawn needs, only what the mod and the stand-in call.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
