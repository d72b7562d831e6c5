// Stand-in of the host (Minecraft 1.21.1): the integrated server with its three flat levels and players.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    /**
     * Unlike the game's server, this one creates the overworld, nether and end itself and reads
     * their entities at construction.
     */
    public MinecraftServer(Path worldDir) throws IOException {
        this.worldDir = worldDir;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, key);
            level.readStorage(entityFile(key));
            levels.put(key, level);
        }
    }

    private Path entityFile(ResourceKey<Level> key) {
        return worldDir.resolve("entities").resolve(key.location().getPath() + ".dat");
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** One tick: entities load or unload by distance, then ServerTickEvent.Post. */
    public void tick() {
        // The game also posts ServerTickEvent.Pre before ticking; this stub posts only Post.
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.updateLoading();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every level's entities to the world folder. */
    public void saveAllLevels() throws IOException {
        for (Map.Entry<ResourceKey<Level>, ServerLevel> entry : levels.entrySet()) {
            entry.getValue().saveAndUnload(entityFile(entry.getKey()));
        }
    }
}
