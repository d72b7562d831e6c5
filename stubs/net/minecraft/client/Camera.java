// Stand-in of the host (Minecraft 1.21.1): the first-person camera, only its position.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    /** Puts the camera at the entity's eyes (first person). */
    public void setup(Entity entity) {
        position = new Vec3(entity.getX(), entity.getY() + entity.getEyeHeight(), entity.getZ());
    }

    public Vec3 getPosition() {
        return position;
    }
}
