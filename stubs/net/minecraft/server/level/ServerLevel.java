// Stand-in of the host (Minecraft 1.21.1): a level on the server. Entities more than 128 blocks from every
// player of the level are unloaded into the level's storage and loaded again when a player comes near;
// the storage is written to the world folder on stop and read back on start.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import host.Host;

public class ServerLevel extends Level {
    public static final double LOAD_RANGE = 128.0;

    private final MinecraftServer server;
    /** Unloaded entities, saved as tags, by UUID. */
    private final Map<UUID, CompoundTag> storage = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, GROUND_Y, 0);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        return addFreshEntity(entity);
    }

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        Host.log(String.format("[particles] %s x%d at %.1f %.1f %.1f in %s", particle, count, x, y, z,
                dimension().location()));
        return count;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        Host.log(String.format("[sound] %s at %.1f %.1f %.1f in %s", sound.getLocation(), x, y, z,
                dimension().location()));
    }

    /** Unloads entities far from every player and loads stored ones that a player came near. */
    public void updateLoading() {
        List<Player> players = players();
        for (Entity entity : getAllEntities()) {
            if (!(entity instanceof Player) && !nearPlayer(players, entity.getX(), entity.getZ())) {
                storage.put(entity.getUUID(), save(entity));
                entity.discard();
            }
        }
        Iterator<Map.Entry<UUID, CompoundTag>> stored = storage.entrySet().iterator();
        while (stored.hasNext()) {
            CompoundTag tag = stored.next().getValue();
            ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
            if (nearPlayer(players, pos.getDouble(0), pos.getDouble(2))) {
                stored.remove();
                EntityType.create(tag, this).ifPresent(this::addFreshEntity);
            }
        }
    }

    private static boolean nearPlayer(List<Player> players, double x, double z) {
        for (Player player : players) {
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            if (dx * dx + dz * dz <= LOAD_RANGE * LOAD_RANGE) {
                return true;
            }
        }
        return false;
    }

    private static CompoundTag save(Entity entity) {
        CompoundTag tag = entity.saveWithoutId(new CompoundTag());
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        return tag;
    }

    /** Unloads every entity but the players into the storage and writes the storage to the file. */
    public void saveAndUnload(Path file) throws IOException {
        for (Entity entity : getAllEntities()) {
            if (!(entity instanceof Player)) {
                storage.put(entity.getUUID(), save(entity));
                entity.discard();
            }
        }
        ListTag list = new ListTag();
        storage.values().forEach(list::add);
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, output);
        }
    }

    /** Reads the stored entities written by a previous run; they load when a player comes near. */
    public void readStorage(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        try (InputStream input = Files.newInputStream(file)) {
            ListTag list = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                storage.put(tag.getUUID("UUID"), tag);
            }
        }
    }
}
