package dev.gallano.companions.logic;

/**
 * Pet-save schema versioning — the pure half.
 *
 * <p>Existing saves load with missing fields defaulted, and a newer save version is reported as
 * such rather than migrated.
 *
 * <p>Pure so the decisions are testable without a {@code CompoundTag}.
 */
public final class SaveSchema {

    /** The version written today. */
    public static final int CURRENT = 2;

    /** The record's version field. A record WITHOUT one is version 1. */
    public static final String VERSION = "version";

    /** Field keys, shared by migration and the saved data so the two cannot drift apart. */
    public static final String AFFINITY = "affinity";
    public static final String MODE = "mode";
    public static final String TAMED_AT = "tamedAt";
    public static final String RECOVERIES = "recoveries";
    public static final String DEATHS = "deaths";
    public static final String DISTANCE_CM = "distanceCm";
    public static final String FIRST_DIMENSION = "firstDimension";
    public static final String LATEST_DIMENSION = "latestDimension";

    /** The legacy single dimension key — kept so old saves still seed both new keys. */
    public static final String DIMENSION = "dimension";

    /**
     * Adapter over the save record's read/write surface, so the migration stays pure.
     */
    public interface Fields {
        /**
         * Migration calls has() before every read or write, so implementations must report
         * presence exactly.
         */
        boolean has(String key);
        int getInt(String key);
        String getString(String key);
        void putInt(String key, int value);
        void putLong(String key, long value);
        void putString(String key, String value);
    }

    private SaveSchema() {}

    /**
     * A record's version. A record without a {@code version} entry is version 1, and so is any
     * stored value below 1.
     */
    public static int version(Fields root) {
        // A stored 0 or a negative version is treated as version 1, never as a version below it.
        return root.has(VERSION) ? Math.max(1, root.getInt(VERSION)) : 1;
    }

    /** The three things loading may do, decided BEFORE any field is touched. */
    public enum Plan { CURRENT, MIGRATE, NEWER }

    /**
     * What to do with a record's version: equal passes, older migrates, newer must NOT be touched.
     */
    public static Plan plan(int recordVersion) {
        if (recordVersion == CURRENT) return Plan.CURRENT;
        // For example, versions 1 and below migrate, 2 passes, and 3 or more is NEWER and must be
        // left as read.
        return recordVersion < CURRENT ? Plan.MIGRATE : Plan.NEWER;
    }

    /**
     * Migrates a record up to {@link #CURRENT} by adding every missing field with its default.
     * Fields already present are left untouched.
     */
    public static void migrateRecord(Fields record) {
        // Version 1 -> 2: the bond fields, absent on every older save.
        if (!record.has(AFFINITY)) record.putInt(AFFINITY, 0);
        // Stores the id string, not the ordinal, so reordering BehaviourMode leaves saved modes
        // intact.
        if (!record.has(MODE)) record.putString(MODE, BehaviourMode.FOLLOW.id());
        if (!record.has(TAMED_AT)) record.putLong(TAMED_AT, 0L);
        if (!record.has(RECOVERIES)) record.putInt(RECOVERIES, 0);
        if (!record.has(DEATHS)) record.putInt(DEATHS, 0);
        if (!record.has(DISTANCE_CM)) record.putLong(DISTANCE_CM, 0L);
        // Both dimension keys seed from the legacy single one (or empty if that is missing too).
        String dimension = record.has(DIMENSION) ? record.getString(DIMENSION) : "";
        // Both new keys get the same seed; the legacy key itself is neither removed nor changed.
        if (!record.has(FIRST_DIMENSION)) record.putString(FIRST_DIMENSION, dimension);
        if (!record.has(LATEST_DIMENSION)) record.putString(LATEST_DIMENSION, dimension);
    }

    /** Stamps the current version onto a record about to be written. */
    public static void stamp(Fields root) {
        // Always writes CURRENT, so stamping a NEWER record would relabel it as version 2.
        root.putInt(VERSION, CURRENT);
    }
}
