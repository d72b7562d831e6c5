// Stand-in of the host (Minecraft 1.21.1): a flat level holding its entities. Every block below y 64 is
// solid with a sturdy top face, everything from y 64 up is air, and there are no fluids.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final int GROUND_Y = 64;
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    /** A copy, so entities may join or leave while the caller walks it. */
    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /** Adds the entity and posts EntityJoinLevelEvent; false when cancelled or the UUID is taken. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.containsKey(entity.getUUID())) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            entities.remove(entity.getUUID(), entity);
            return false;
        }
        return true;
    }

    /** Takes the entity out and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < GROUND_Y ? BlockState.SOLID : BlockState.AIR;
    }

    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    /** Only blocks collide here: a box is free when it lies wholly at or above the ground. */
    public boolean noCollision(AABB box) {
        return box.minY >= GROUND_Y;
    }
}
