// Stand-in of the host (Minecraft 1.21.1): where damage came from, only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    /** The attacker, or null for damage with no attacker. */
    public Entity getEntity() {
        return entity;
    }
}
