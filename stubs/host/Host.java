// Stand-in of the host (Minecraft 1.21.1 with NeoForge 21.1): constructs the @Mod classes with the mod bus,
// posts the registration events, runs the integrated server and the client, and keeps the main-thread queue.
package host;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Host {
    public static final String LOCAL_NAME = "Dev";

    private static final Queue<Runnable> MAIN_THREAD = new ConcurrentLinkedQueue<>();
    private static IEventBus modBus;
    private static MinecraftServer server;
    private static ServerPlayer localPlayer;

    private Host() {
    }

    /** The game directory: the system property host.gameDir, else run/. */
    public static Path gameDir() {
        return Path.of(System.getProperty("host.gameDir", "run"));
    }

    public static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    public static void enqueue(Runnable work) {
        MAIN_THREAD.add(work);
    }

    public static MinecraftServer server() {
        return server;
    }

    public static ServerPlayer localPlayer() {
        return localPlayer;
    }

    /** Loads the mods once per process, then starts the server with the world and joins the local player. */
    public static void start() {
        if (modBus == null) {
            modBus = BusBuilder.builder().build();
            constructMods();
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new RegisterKeyMappingsEvent());
        }
        try {
            server = new MinecraftServer(gameDir().resolve("saves").resolve("world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        log("[server] started, world " + gameDir().resolve("saves").resolve("world"));
        localPlayer = join(LOCAL_NAME, true);
        Minecraft.getInstance().connect(localPlayer);
    }

    /** Every @Mod class on the class path's folders, common ones first, built with the mod bus. */
    private static void constructMods() {
        List<Class<?>> mods = new ArrayList<>();
        try {
            // Mods are found here by scanning class folders for @Mod classes, and jars and other
            // non-file entries are skipped. NeoForge instead finds mods through each mod's
            // metadata file.
            for (URL url : Collections.list(Host.class.getClassLoader().getResources(""))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                        Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false,
                                Host.class.getClassLoader());
                        if (type.isAnnotationPresent(Mod.class)) {
                            mods.add(type);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException | LinkageError e) {
            throw new IllegalStateException("Could not scan the class path for mods", e);
        }
        // Mods limited to one side are constructed after mods for both sides. NeoForge orders mod
        // construction by declared dependencies instead.
        mods.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0,
                b.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        for (Class<?> type : mods) {
            Mod mod = type.getAnnotation(Mod.class);
            if (!Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                continue;
            }
            try {
                // Only a public constructor that takes exactly the mod bus is accepted here.
                // NeoForge also accepts constructors that take the mod container or the dist.
                type.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod " + type.getName(), e);
            }
            log("[mod] constructed " + mod.value() + " (" + type.getSimpleName() + ")");
        }
    }

    /** A player joins at the shared spawn: the local one with the client, console ones printing what they get. */
    public static ServerPlayer join(String name, boolean modded) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(id, name));
        player.setPos(overworld.getSharedSpawnPos().getX() + 0.5, overworld.getSharedSpawnPos().getY(),
                overworld.getSharedSpawnPos().getZ() + 0.5);
        player.connection = new ServerGamePacketListenerImpl(modded, new ServerGamePacketListenerImpl.Receiver() {
            @Override
            public void system(Component message, boolean overlay) {
                log((overlay ? "[actionbar " : "[chat ") + name + "] " + message.getString());
            }

            @Override
            public void sound(SoundEvent sound, SoundSource source, float volume, float pitch) {
                log("[sound " + name + "] " + sound.getLocation());
            }
        });
        server.getPlayerList().getPlayers().add(player);
        overworld.addFreshEntity(player);
        log("[server] " + name + " joined" + (modded ? "" : " (vanilla)"));
        return player;
    }

    /** One step of the game: the main-thread queue, a server tick, a client tick and a frame. */
    public static void tick() {
        Runnable work;
        while ((work = MAIN_THREAD.poll()) != null) {
            work.run();
        }
        // The server ticks on the same thread as the client, right after the queued work. In the
        // game, the integrated server runs on its own thread.
        server.tick();
        Minecraft.getInstance().tick();
        Minecraft.getInstance().renderFrame();
    }

    /** The client logs out, then the server stops and saves the world. */
    public static void stop() {
        Minecraft.getInstance().disconnect();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        try {
            server.saveAllLevels();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        MAIN_THREAD.clear();
        server = null;
        localPlayer = null;
        log("[server] stopped");
    }

    /** Binds a key mapping by name to a key such as K, F2 or SPACE. */
    public static void bind(String mapping, String key) throws ReflectiveOperationException {
        int code = org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + key.toUpperCase(java.util.Locale.ROOT)).getInt(null);
        KeyMapping.get(mapping).setKey(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(code));
    }
}
