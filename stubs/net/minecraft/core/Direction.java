// Stand-in of the host (Minecraft 1.21.1): the block faces, only what the mod calls (up).
package net.minecraft.core;

public enum Direction {
    UP("up");

    private final String name;

    Direction(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
