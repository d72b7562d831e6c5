// Stand-in of the host (Minecraft 1.21.1): one sound to play, only what the sound manager reads.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    /** True for a sound heard the same everywhere (the UI); then the position means nothing. */
    boolean isRelative();
}
