/*
 * Builds one display row for the journal from a pet's server facts, the player's position and the
 * label callbacks. `build` first classifies the pet with `PetStatus.of` and picks its status texts
 * from that. It then works out where the pet was last seen, measuring straight-line distance only
 * when the viewer is in the same dimension, and adds its home, health, affinity, mode and diary
 * lines. The static `zone` is read on every build to format diary dates. `shortId` and `prettify`
 * turn namespaced ids into readable words for names, types and dimensions.
 */
package dev.gallano.companions.client.journal;

import dev.gallano.companions.logic.DurationText;

import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;

/**
 * Turns wire snapshots into display rows. Pure logic (client label callbacks come in through
 * {@link JournalLabels}); the wire types never reach the renderer.
 */
public final class PetRowFactory {

    /** Raw per-pet facts from the server, merged with live presence by the caller. */
    public record Facts(UUID id, int journalIndex, String name, String typeId, String typeLabel, boolean baby,
            int remainingSeconds, boolean awaitingRecall, boolean loaded, boolean favourite, float health, float maxHealth,
            String dimension, int x, int y, int z, boolean hasHome, String homeDimension, int homeX, int homeY, int homeZ,
            PetExtras extras) {
        public Facts {
            // A null extras becomes PetExtras.NONE, so build can call known(), level() and mode()
            // without a null check.
            extras = extras == null ? PetExtras.NONE : extras;
        }
    }

    /** Where the player is right now — used to say how far away a loaded pet roams. */
    public record Viewer(String dimension, double x, double y, double z) {}

    private PetRowFactory() {}

    // The zone used to format diary dates; callers may replace it.
    public static ZoneId zone = ZoneId.systemDefault();

    public static PetRow build(Facts f, Viewer viewer, JournalLabels l) {
        String name = f.name() == null || f.name().isBlank() ? l.format("unnamed") : f.name();
        // A blank type label falls back to the id, so "minecraft:iron_golem" shows as "Iron
        // Golem".
        String typeLabel = f.typeLabel() == null || f.typeLabel().isBlank() ? prettify(f.typeId()) : f.typeLabel();
        String typeLine = f.baby() ? typeLabel + " · " + l.baby : typeLabel;

        PetStatus status = PetStatus.of(f.remainingSeconds(), f.awaitingRecall(), f.loaded());

        String statusShort;
        String headline;
        String sub;
        switch (status) {
            case RECOVERING -> {
                // Only a recovering pet gets a countdown as its short status, and its headline
                // differs from that short text; every other case reuses the short label as the
                // headline.
                statusShort = DurationText.of(f.remainingSeconds());
                headline = l.format("status_recovering");
                sub = l.format("status_sub_recovering", DurationText.of(f.remainingSeconds()));
            }
            case READY -> {
                statusShort = l.format("status_ready");
                headline = statusShort;
                sub = l.format("status_sub_ready");
            }
            case NEARBY -> {
                statusShort = l.format("status_nearby");
                headline = statusShort;
                sub = l.format("status_sub_nearby");
            }
            default -> {
                statusShort = l.format("status_away");
                headline = statusShort;
                sub = l.format("status_sub_away");
            }
        }

        String lastSeen;
        String lastSeenDetail = "";
        // This check comes first, so a pet with no known dimension reads "unknown" even when it is
        // resting.
        boolean knownPlace = f.dimension() != null && !f.dimension().isBlank();
        if (!knownPlace) {
            lastSeen = l.format("last_seen_unknown");
        } else if (status.resting()) {
            // A resting pet is kept in the journal, not in the world.
            lastSeen = l.format("last_seen_resting");
        } else if (viewer != null && f.dimension().equals(viewer.dimension())) {
            // Adding 0.5 to x and z aims at the block centre. For example, a pet at (10, 64, 10)
            // and a viewer at (13.5, 64, 14.5) are 5 blocks apart, so the text is
            // "last_seen_blocks"; 3 or fewer gives "last_seen_close". A null viewer falls through
            // to the dimension-only branch.
            int blocks = (int) Math.round(distance(f.x() + 0.5, f.y(), f.z() + 0.5, viewer.x(), viewer.y(), viewer.z()));
            lastSeen = blocks <= 3 ? l.format("last_seen_close")
                    : l.format("last_seen_blocks", blocks);
            lastSeenDetail = l.format("last_seen", prettify(f.dimension()), f.x(), f.y(), f.z());
        } else {
            lastSeen = l.format("last_seen_dimension", prettify(f.dimension()));
            lastSeenDetail = l.format("last_seen", prettify(f.dimension()), f.x(), f.y(), f.z());
        }

        String homeLine;
        String homeCoords;
        if (f.hasHome()) {
            homeLine = l.format("home_line", prettify(f.homeDimension()));
            homeCoords = l.format("home_coordinates", f.homeX(), f.homeY(), f.homeZ());
        } else {
            homeLine = l.format("home_line", l.format("home_unset"));
            // With no home there are no coordinates, only the "home_unset" label inside the home
            // line.
            homeCoords = "";
        }

        // Health text is left empty unless health is non-negative and max health is positive; 19.6
        // of 20 shows as "20 / 20".
        String healthText = f.health() >= 0 && f.maxHealth() > 0
                ? Math.round(f.health()) + " / " + Math.round(f.maxHealth()) : "";

        PetExtras x = f.extras();
        String affinityLine = x.known() ? l.format("affinity_level", x.level()) : "";
        // The mode label is looked up by enum ordinal, so modeNames needs one entry per
        // BehaviourMode constant.
        String modeLine = x.known() ? l.modeNames[x.mode().ordinal()] : "";

        return new PetRow(f.id(), f.journalIndex(), name, f.typeId(), typeLabel, typeLine, f.baby(), status,
                f.remainingSeconds(), f.favourite(), f.health(), f.maxHealth(), healthText, statusShort, headline,
                sub, lastSeen, lastSeenDetail, f.hasHome(), homeLine, homeCoords, x, affinityLine, modeLine,
                DiaryText.facts(x, l, zone), DiaryText.milestones(x, l, zone));
    }

    public static double distance(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** {@code "minecraft:overworld"} → {@code "overworld"}. */
    public static String shortId(String id) {
        if (id == null) {
            return "";
        }
        // Only the text up to the first colon is dropped, so "a:b:c" gives "b:c".
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    public static String prettify(String id) {
        String value = shortId(id);
        if (value.isEmpty()) {
            return "?";
        }
        StringBuilder out = new StringBuilder();
        // The id is split on underscores and slashes, and empty pieces from doubled separators are
        // skipped. Each piece is then capitalised in Locale.ROOT, so "deep__dark/cave" gives "Deep
        // Dark Cave", while "minecraft:" or "_" give "?".
        for (String part : value.split("[_/]")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.isEmpty() ? "?" : out.toString();
    }
}
