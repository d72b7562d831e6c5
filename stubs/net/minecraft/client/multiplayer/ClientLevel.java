// Stand-in of the host (Minecraft 1.21.1): the client's copy of the level it is in; particles and local sounds are logged.
package net.minecraft.client.multiplayer;

import host.Host;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.minecraft = minecraft;
    }

    /** The entities the client draws: all of its copies. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** Logs "[particles] id at x y z". */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Host.log(String.format(Locale.ROOT, "[particles] %s at %.2f %.2f %.2f", particle.getType(), x, y, z));
    }

    /** Plays the sound at the spot, through the sound manager (which logs it). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }
}
