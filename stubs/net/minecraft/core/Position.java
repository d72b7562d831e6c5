// Stand-in of the host (Minecraft 1.21.1): a point in the world (Vec3 implements it), only what the stand-in calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
