/*
 * Holds the mod's settings as one shared instance that Gson reads from and writes to a JSON file
 * in the config directory. Callers run load once to replace the defaults with the file's values,
 * clamp them, and write the result back. After that, get returns the shared instance. If the
 * current file is missing, the settings are read from the legacy file and then saved under the
 * current name.
 */
package dev.gallano.companions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import dev.gallano.companions.logic.Affinity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class CompanionConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("modded-together-pets.json");
    private static final Path LEGACY_PATH = FMLPaths.CONFIGDIR.get().resolve("modded-together-companions.json");

    private static CompanionConfig INSTANCE = new CompanionConfig();

    /**
     * The alternate name lets files that still use the old maxCompanions key fill this field.
     */
    @SerializedName(value = "maxPets", alternate = "maxCompanions")
    public int maxPets = 8;
    public int recoveryCooldownSeconds = 30;
    public boolean notifyWhenReady = true;
    /**
     * Cloned so that changing this instance's array leaves the shared defaults in Affinity
     * untouched.
     */
    public int[] affinityThresholds = Affinity.DEFAULT_THRESHOLDS.clone();
    public int[] recoverySecondsByLevel = Affinity.DEFAULT_RECOVERY_SECONDS.clone();
    public boolean autoTeleportByDefault = true;

    private CompanionConfig() {
    }

    public static CompanionConfig get() {
        return INSTANCE;
    }

    public static void load() {
        try {
            // Fall back to the legacy config file when the current one does not exist yet.
            Path source = Files.exists(PATH) ? PATH : LEGACY_PATH;
            if (Files.exists(source)) {
                try (Reader reader = Files.newBufferedReader(source)) {
                    CompanionConfig loaded = GSON.fromJson(reader, CompanionConfig.class);
                    // An empty file parses to null, in which case the previous instance, defaults
                    // at first load, is kept.
                    if (loaded != null) {
                        INSTANCE = loaded;
                    }
                }
            }
            // Runs whether or not a file was read, so the written file always holds clamped
            // values.
            INSTANCE.sanitize();
            Files.createDirectories(PATH.getParent());
            // Always writes to the current path, so a legacy file is migrated and a missing file
            // is created with defaults.
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(INSTANCE, writer);
            }
        } catch (IOException exception) {
            ModdedTogetherCompanions.LOGGER.error("Failed to load companion config", exception);
        }
    }

    private void sanitize() {
        // Clamps into 1..64, so 100 becomes 64 and 0 or a negative value becomes 1.
        maxPets = Math.max(1, Math.min(64, maxPets));
        recoveryCooldownSeconds = Math.max(0, recoveryCooldownSeconds);
        affinityThresholds = Affinity.sanitizeThresholds(affinityThresholds);
        recoverySecondsByLevel = Affinity.sanitizeRecovery(recoverySecondsByLevel);
    }
}
