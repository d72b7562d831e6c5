// Stand-in of the host (Minecraft 1.21.1): the sound categories (volume sliders).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"),
    NEUTRAL("neutral"),
    PLAYERS("player");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
