package dev.gallano.companions.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.gallano.companions.ModdedTogetherCompanions;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The journal's personal choices (last pet, toasts, motion, close after whistling, sort order and
 * favourites), kept in config/modded_together_companions/journal.json so they survive a restart.
 * Read once, lazily; written back on every change.
 */
public final class JournalPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The file's shape. Fields absent from the file keep these defaults (JournalState's). */
    private static final class Data {
        String lastPet;
        boolean motion = true;
        boolean toasts = true;
        boolean closeOnWhistle = true;
        String sort = "JOURNAL";
        List<String> favourites = new ArrayList<>();

        Data() {
        }
    }

    private static Data data;
    /** The file the loaded data came from; a different config folder means a fresh read. */
    private static Path loadedFrom;
    private static UUID lastPet;
    /** Insertion order is kept, so the file lists favourites in the order they were starred. */
    private static final Set<UUID> FAVOURITES = new LinkedHashSet<>();

    private JournalPreferences() {
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(ModdedTogetherCompanions.MOD_ID).resolve("journal.json");
    }

    private static Data data() {
        Path path = path();
        if (data == null || !path.equals(loadedFrom)) {
            load(path);
        }
        return data;
    }

    private static void load(Path path) {
        Data loaded = null;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // An empty file yields null, and the defaults stay in place.
                loaded = GSON.fromJson(reader, Data.class);
            } catch (IOException | RuntimeException exception) {
                // Bad JSON included: an unreadable file gives the defaults.
                ModdedTogetherCompanions.LOGGER.warn("Pet Journal: could not read {}; using the defaults", path, exception);
                loaded = null;
            }
        }
        data = loaded != null ? loaded : new Data();
        loadedFrom = path;
        // Ids that do not parse are dropped, so a hand-edited file cannot break the journal.
        lastPet = parse(data.lastPet);
        FAVOURITES.clear();
        if (data.favourites != null) {
            for (String id : data.favourites) {
                UUID uuid = parse(id);
                if (uuid != null) {
                    FAVOURITES.add(uuid);
                }
            }
        }
        if (data.sort == null) {
            data.sort = "JOURNAL";
        }
    }

    private static UUID parse(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(id.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static void save() {
        Data d = data();
        d.lastPet = lastPet == null ? null : lastPet.toString();
        d.favourites = new ArrayList<>();
        for (UUID id : FAVOURITES) {
            d.favourites.add(id.toString());
        }
        Path path = loadedFrom;
        try {
            Files.createDirectories(path.getParent());
            // Written to a .tmp sibling first, so a failed write never leaves half a file behind.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(d, writer);
            }
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            ModdedTogetherCompanions.LOGGER.error("Pet Journal: could not save {}", path, exception);
        }
    }

    /** The pet last selected or acted on, or null when there is none. */
    public static UUID lastPet() {
        data();
        return lastPet;
    }

    public static void setLastPet(UUID id) {
        data();
        if (id == null ? lastPet == null : id.equals(lastPet)) {
            return;
        }
        lastPet = id;
        save();
    }

    public static boolean toasts() {
        return data().toasts;
    }

    public static void setToasts(boolean value) {
        if (data().toasts != value) {
            data.toasts = value;
            save();
        }
    }

    public static boolean motionEnabled() {
        return data().motion;
    }

    public static void setMotionEnabled(boolean value) {
        if (data().motion != value) {
            data.motion = value;
            save();
        }
    }

    public static boolean closeOnWhistle() {
        return data().closeOnWhistle;
    }

    public static void setCloseOnWhistle(boolean value) {
        if (data().closeOnWhistle != value) {
            data.closeOnWhistle = value;
            save();
        }
    }

    /** A RosterView.Sort name; unknown names read as JOURNAL there. */
    public static String sort() {
        return data().sort;
    }

    public static void setSort(String value) {
        String next = value == null ? "JOURNAL" : value;
        if (!next.equals(data().sort)) {
            data.sort = next;
            save();
        }
    }

    public static boolean favourite(UUID id) {
        data();
        return id != null && FAVOURITES.contains(id);
    }

    /** Stars or unstars a pet; returns the new state (false for a null id, which changes nothing). */
    public static boolean toggleFavourite(UUID id) {
        data();
        if (id == null) {
            return false;
        }
        boolean now = FAVOURITES.add(id);
        if (!now) {
            FAVOURITES.remove(id);
        }
        save();
        return now;
    }
}
