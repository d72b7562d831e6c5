package dev.gallano.companions.client.journal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The sidebar's visible roster: a filter and a sort applied to the client-held mirror.
 *
 * <p>Pure — no Minecraft types. Favourites always lead: they are the index the player has chosen to keep
 * close, and no amount of renaming pushes them down. Within each group the order is the one selected,
 * with the journal index as the stable final tiebreaker so the list never jitters between refreshes.
 */
public final class RosterView {

    /** Which pets the sidebar shows. */
    public enum Filter {
        ALL,
        NEARBY,
        AWAY,
        RESTING;

        public boolean accepts(PetStatus status) {
            return switch (this) {
                case ALL -> true;
                case NEARBY -> status == PetStatus.NEARBY;
                case AWAY -> status == PetStatus.AWAY;
                // RESTING covers both READY and RECOVERING.
                case RESTING -> status.resting();
            };
        }

        /**
         * A null or unknown name yields ALL.
         */
        public static Filter byName(String name) {
            for (Filter f : values()) {
                if (f.name().equalsIgnoreCase(name)) {
                    return f;
                }
            }
            return ALL;
        }
    }

    /** The order the sidebar lists pets in. */
    public enum Sort {
        JOURNAL,
        NAME,
        STATUS,
        TYPE;

        /** The next sort in a fixed cycle, for the sort toggle. */
        public Sort next() {
            // The cycle follows declaration order and wraps from TYPE back to JOURNAL.
            return values()[(ordinal() + 1) % values().length];
        }

        public static Sort byName(String name) {
            for (Sort s : values()) {
                if (s.name().equalsIgnoreCase(name)) {
                    return s;
                }
            }
            // A null or unknown name yields JOURNAL.
            return JOURNAL;
        }
    }

    /** Favourites before everything else. */
    private static final Comparator<PetRow> FAVOURITES_FIRST = (a, b) -> Boolean.compare(b.favourite(), a.favourite());

    private static final Comparator<PetRow> BY_INDEX = Comparator.comparingInt(PetRow::journalIndex);

    private static final Comparator<PetRow> BY_NAME = (a, b) -> {
        int c = a.name().compareToIgnoreCase(b.name());
        return c != 0 ? c : Integer.compare(a.journalIndex(), b.journalIndex());
    };

    private static final Comparator<PetRow> BY_STATUS = (a, b) -> {
        // Status groups follow the PetStatus declaration order: READY, NEARBY, RECOVERING, AWAY.
        // Reordering the enum reorders this sort.
        int c = Integer.compare(a.status().ordinal(), b.status().ordinal());
        if (c != 0) {
            return c;
        }
        // Among recovering pets, the one with the least time left leads.
        if (a.status() == PetStatus.RECOVERING) {
            // Seconds are compared only when both rows are recovering, because equal ordinals mean
            // equal status.
            c = Integer.compare(a.seconds(), b.seconds());
        }
        return c != 0 ? c : Integer.compare(a.journalIndex(), b.journalIndex());
    };

    private static final Comparator<PetRow> BY_TYPE = (a, b) -> {
        int c = a.typeLabel().compareToIgnoreCase(b.typeLabel());
        // Types that match ignoring case fall back to name, then to journal index.
        return c != 0 ? c : BY_NAME.compare(a, b);
    };

    private RosterView() {}

    public static Comparator<PetRow> comparator(Sort sort) {
        Comparator<PetRow> order = switch (sort) {
            case JOURNAL -> BY_INDEX;
            case NAME -> BY_NAME;
            case STATUS -> BY_STATUS;
            case TYPE -> BY_TYPE;
        };
        // The favourites split is applied before the chosen order, so it holds under every sort.
        return FAVOURITES_FIRST.thenComparing(order);
    }

    /** A pet matches when the query is blank or appears in its name or type. */
    public static boolean matches(PetRow row, String query) {
        if (query == null) {
            return true;
        }
        // The query and the fields are lowercased with Locale.ROOT, so matching is the same in
        // every locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return true;
        }
        return row.name().toLowerCase(Locale.ROOT).contains(q)
                || row.typeLabel().toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * The pets to show, filtered, searched and ordered.
     *
     * @param out receives the result; it is cleared first, and {@code all} is left untouched
     */
    public static List<PetRow> apply(List<PetRow> all, Filter filter, Sort sort, String query, List<PetRow> out) {
        // out must not be the same list as all; clearing it first would leave nothing to filter.
        out.clear();
        for (PetRow row : all) {
            if (filter.accepts(row.status()) && matches(row, query)) {
                out.add(row);
            }
        }
        out.sort(comparator(sort));
        return out;
    }

    public static List<PetRow> apply(List<PetRow> all, Filter filter, Sort sort, String query) {
        return apply(all, filter, sort, query, new ArrayList<>());
    }

    /** How many pets the filter would show — the number in each tab. */
    public static int count(List<PetRow> all, Filter filter) {
        int n = 0;
        for (PetRow row : all) {
            if (filter.accepts(row.status())) {
                n++;
            }
        }
        return n;
    }
}
