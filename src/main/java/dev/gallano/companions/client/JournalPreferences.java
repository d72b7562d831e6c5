package dev.gallano.companions.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.gallano.companions.ModdedTogetherCompanions;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The journal's personal choices (last pet, toasts, motion, close after whistling, sort order and
 * favourites), kept in config/modded_together_companions/journal.json so they survive a restart.
 * Read once, on first use; written back on every change.
 */
public final class JournalPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(ModdedTogetherCompanions.MOD_ID)
            .resolve("journal.json");

    /** The file's shape. Fields absent from the file keep these defaults (JournalState's). */
    private static final class Data {
        UUID lastPet;
        boolean motion = true;
        boolean toasts = true;
        boolean closeOnWhistle = true;
        String sort = "JOURNAL";
        Set<UUID> favourites = new LinkedHashSet<>();
    }

    private static Data data;

    private JournalPreferences() {
    }

    private static Data data() {
        if (data == null) {
            data = new Data();
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH)) {
                    // An empty file yields null, and the defaults stay in place.
                    Data loaded = GSON.fromJson(reader, Data.class);
                    if (loaded != null) {
                        data = loaded;
                    }
                } catch (IOException | JsonParseException exception) {
                    ModdedTogetherCompanions.LOGGER.error("Failed to load journal preferences", exception);
                }
            }
        }
        return data;
    }

    private static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(data(), writer);
            }
        } catch (IOException exception) {
            ModdedTogetherCompanions.LOGGER.error("Failed to save journal preferences", exception);
        }
    }

    /** The pet last selected or acted on, or null when there is none. */
    public static UUID lastPet() {
        return data().lastPet;
    }

    public static void setLastPet(UUID id) {
        data().lastPet = id;
        save();
    }

    public static boolean toasts() {
        return data().toasts;
    }

    public static void setToasts(boolean value) {
        data().toasts = value;
        save();
    }

    public static boolean motionEnabled() {
        return data().motion;
    }

    public static void setMotionEnabled(boolean value) {
        data().motion = value;
        save();
    }

    public static boolean closeOnWhistle() {
        return data().closeOnWhistle;
    }

    public static void setCloseOnWhistle(boolean value) {
        data().closeOnWhistle = value;
        save();
    }

    /** A RosterView.Sort name; unknown names read as JOURNAL there. */
    public static String sort() {
        return data().sort;
    }

    public static void setSort(String value) {
        data().sort = value;
        save();
    }

    public static boolean favourite(UUID id) {
        return data().favourites.contains(id);
    }

    /** Stars or unstars a pet; returns the new state. */
    public static boolean toggleFavourite(UUID id) {
        boolean now = data().favourites.add(id);
        if (!now) {
            data.favourites.remove(id);
        }
        save();
        return now;
    }
}
