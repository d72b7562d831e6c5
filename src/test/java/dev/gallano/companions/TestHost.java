/*
 * Runs a game server through Host for tests and captures everything printed to standard output.
 * start deletes the whole game directory, writes the mod's config file, loads it, starts the host
 * and ticks once, then clears the captured log so it holds only output from the test itself.
 * restart stops and starts on the same directory, so world data comes from the save. Ticking,
 * console commands and entity lookups all go through Host and Launcher, and the log buffer is
 * shared by every test in the JVM.
 */
package dev.gallano.companions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import host.Host;
import host.Launcher;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Starts the host stand-in with the mod, as the launcher does, and drives it from tests. */
public final class TestHost {
    /**
     * Shared by the output hook and by log and clearLog, so every access locks on it; output can
     * be printed from any thread.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        // The original stream is kept so that each byte still reaches the console and is also
        // copied into LOG; the new stream flushes automatically and encodes as UTF-8.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private TestHost() {
    }

    /** A fresh world with this config file (null: the defaults), the local player joined. */
    public static void start(String configJson) {
        // A running server is stopped first so it is not still using, or saving into, the
        // directory that is about to be deleted.
        if (Host.server() != null) {
            Host.stop();
        }
        // Removing the game directory throws away the world and config of any earlier start, so
        // each start begins from nothing.
        delete(Host.gameDir());
        try {
            // The config is written before CompanionConfig.load runs, so the load reads this file
            // rather than a leftover one.
            Files.createDirectories(Host.gameDir().resolve("config"));
            Files.writeString(Host.gameDir().resolve("config").resolve("modded-together-pets.json"),
                    configJson == null ? "{}" : configJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CompanionConfig.load();
        Host.start();
        // One tick lets the server finish starting, and clearing the log afterwards drops the
        // startup output.
        tick(1);
        clearLog();
    }

    /** Stops (saving) and starts again on the same world. */
    public static void restart() {
        Host.stop();
        Host.start();
        tick(1);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Host.tick();
        }
    }

    /** Ticks in real time, for the mod's wall-clock waits. */
    public static void waitMillis(long millis) {
        // Ticks once and sleeps about 50 ms until the deadline passes, so waitMillis(200) gives
        // roughly four ticks. An interrupt restores the flag and ends the wait early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick(1);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A console command, as the launcher reads it. */
    public static void run(String command) {
        try {
            Launcher.run(command);
        } catch (Exception e) {
            // Any exception from the launcher is rethrown unchecked, with the command text as the
            // message.
            throw new IllegalStateException(command, e);
        }
    }

    public static Entity find(String who) {
        return Launcher.find(who);
    }

    public static LivingEntity pet(String name) {
        // The cast throws ClassCastException if the entity found is not a LivingEntity.
        return (LivingEntity) find(name);
    }

    /** The companion id the mod stamped on the pet. */
    public static UUID companionId(String name) {
        // Expects an entity to be found and the key to be present in its persistent data.
        return find(name).getPersistentData().getUUID("MTC_CompanionId");
    }

    public static ServerPlayer dev() {
        return Host.localPlayer();
    }

    public static String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8);
        }
    }

    public static void clearLog() {
        synchronized (LOG) {
            LOG.reset();
        }
    }

    public static Path worldDir() {
        return Host.gameDir().resolve("saves").resolve("world");
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted. Results of the individual deletes are not checked.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
