// Stand-in of the host (Minecraft 1.21.1): an entity that can have an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
