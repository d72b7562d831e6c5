// Stand-in of the host (Minecraft 1.21.1): plays sounds; here playing a sound logs it.
package net.minecraft.client.sounds;

import host.Host;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Logs "[sound] id source volume v pitch p", plus "at x y z" for a sound placed in the world. */
    public void play(SoundInstance sound) {
        String line = String.format(Locale.ROOT, "[sound] %s %s volume %.2f pitch %.2f", sound.getLocation(),
                sound.getSource().getName(), sound.getVolume(), sound.getPitch());
        if (!sound.isRelative()) {
            line += String.format(Locale.ROOT, " at %.2f %.2f %.2f", sound.getX(), sound.getY(), sound.getZ());
        }
        Host.log(line);
    }
}
