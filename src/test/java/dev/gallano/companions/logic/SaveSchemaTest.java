/*
 * Checks SaveSchema against an in-memory Fields record. It covers reading the record version,
 * sorting versions into migrate, current and newer plans, and migrateRecord adding defaults for
 * missing fields.
 */
package dev.gallano.companions.logic;

import static dev.gallano.companions.logic.SaveSchema.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SaveSchemaTest {

    /** A record kept in a map; ints, longs and strings keep their own boxed types. */
    private static final class MapFields implements Fields {
        final Map<String, Object> map = new HashMap<>();

        MapFields with(String key, Object value) {
            map.put(key, value);
            return this;
        }

        @Override public boolean has(String key) { return map.containsKey(key); }
        /**
         * Values are stored boxed as given, so putLong keeps a Long. The map comparison below
         * therefore tells 0L apart from 0.
         */
        @Override public int getInt(String key) { return (Integer) map.get(key); }
        @Override public String getString(String key) { return (String) map.get(key); }
        @Override public void putInt(String key, int value) { map.put(key, value); }
        @Override public void putLong(String key, long value) { map.put(key, value); }
        @Override public void putString(String key, String value) { map.put(key, value); }
    }

    @Test
    void versionDefaultsToOneAndPlanSplitsOlderCurrentNewer() {
        // A missing, zero or negative version all read as 1.
        assertEquals(1, version(new MapFields()));
        assertEquals(1, version(new MapFields().with(VERSION, 0)));
        assertEquals(1, version(new MapFields().with(VERSION, -3)));
        assertEquals(7, version(new MapFields().with(VERSION, 7)));
        // Version 1 migrates, CURRENT needs nothing, and anything above CURRENT is NEWER.
        assertEquals(Plan.MIGRATE, plan(1));
        assertEquals(Plan.CURRENT, plan(CURRENT));
        assertEquals(Plan.NEWER, plan(CURRENT + 1));
    }

    @Test
    void migrationFillsMissingFieldsAndSeedsBothDimensionsFromTheLegacyKey() {
        // The single legacy DIMENSION value seeds both FIRST_DIMENSION and LATEST_DIMENSION, and
        // DIMENSION itself stays. Other fields get zeros and the "follow" mode, with TAMED_AT and
        // DISTANCE_CM written as longs.
        MapFields legacy = new MapFields().with(DIMENSION, "minecraft:the_nether");
        migrateRecord(legacy);
        String nether = "minecraft:the_nether";
        assertEquals(Map.of(AFFINITY, 0, MODE, "follow", TAMED_AT, 0L, RECOVERIES, 0, DEATHS, 0, DISTANCE_CM, 0L,
                FIRST_DIMENSION, nether, LATEST_DIMENSION, nether, DIMENSION, nether), legacy.map);

        // With no legacy dimension, both dimension fields are written as empty strings.
        MapFields bare = new MapFields();
        migrateRecord(bare);
        assertEquals("", bare.map.get(FIRST_DIMENSION));
        assertEquals("", bare.map.get(LATEST_DIMENSION));
    }

    @Test
    void migrationLeavesPresentFieldsAlone() {
        MapFields record = new MapFields().with(AFFINITY, 300).with(MODE, "stay").with(TAMED_AT, 5L)
                .with(RECOVERIES, 2).with(DEATHS, 1).with(DISTANCE_CM, 9L)
                .with(FIRST_DIMENSION, "a").with(LATEST_DIMENSION, "b").with(DIMENSION, "c");
        // A snapshot taken before migrating lets the comparison catch any field that was
        // overwritten.
        Map<String, Object> before = new HashMap<>(record.map);
        migrateRecord(record);
        assertEquals(before, record.map);
    }
}
