/*
 * Checks Affinity: the level maths over a five-entry threshold table, sanitizers that swap invalid
 * tables for fresh copies of the defaults, and level clamping. Clamping applies to recovery times
 * and frames but not to the auto-teleport gate. From the assertions, the default thresholds are 0,
 * 60, 180, 420 and 750.
 */
package dev.gallano.companions.logic;

import static dev.gallano.companions.logic.Affinity.DEFAULT_RECOVERY_SECONDS;
import static dev.gallano.companions.logic.Affinity.DEFAULT_THRESHOLDS;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AffinityTest {
    private static final int[] T = DEFAULT_THRESHOLDS;

    @Test
    void levelStartsAtOneTakesTheLastThresholdReachedAndCapsAtFive() {
        // The level is the count of thresholds reached, with a minimum of 1. So 59 is level 1, 60
        // is level 2 and 200 is level 3.
        assertEquals(1, Affinity.level(-10, T));
        assertEquals(1, Affinity.level(59, T));
        assertEquals(2, Affinity.level(60, T));
        assertEquals(3, Affinity.level(200, T));
        assertEquals(5, Affinity.level(750, T));
        // A six-entry table would reach level 6, but the result still caps at 5.
        assertEquals(5, Affinity.level(100, new int[] {0, 1, 2, 3, 4, 5}), "a longer table still caps");
    }

    @Test
    void nextThresholdAndProgressFollowTheActiveTable() {
        // At the top level there is no next threshold, so -1 is returned.
        assertEquals(60, Affinity.nextThreshold(0, T));
        assertEquals(420, Affinity.nextThreshold(200, T));
        assertEquals(750, Affinity.nextThreshold(749, T));
        assertEquals(-1, Affinity.nextThreshold(750, T));
        // Progress is measured within the current band: (200 - 180) / (420 - 180) = 20/240. Below
        // zero it clamps to 0, and at the top level it is 1.
        assertEquals(0f, Affinity.progress(-50, T), "negative points clamp to 0");
        assertEquals(20f / 240f, Affinity.progress(200, T), 1e-6);
        assertEquals(1f, Affinity.progress(750, T));
        assertEquals(0.5f, Affinity.progress(5, new int[] {0, 10, 20, 30, 40}), 1e-6);
    }

    @Test
    void addIgnoresNegativeDeltasAndNeverOverflowsOrGoesNegative() {
        // A negative delta is ignored, the sum saturates at Integer.MAX_VALUE, and the result is
        // never below 0, so -10 plus 3 gives 0.
        assertEquals(15, Affinity.add(10, 5));
        assertEquals(10, Affinity.add(10, -5));
        assertEquals(Integer.MAX_VALUE, Affinity.add(Integer.MAX_VALUE, 5));
        assertEquals(0, Affinity.add(-10, 3));
    }

    @Test
    void sanitizeThresholdsNeedsFiveStrictlyRisingValuesFromZero() {
        // Rejected tables: null, four or six entries, a first value other than 0, a repeated
        // value, or a falling value.
        int[][] bad = {null, {0, 60, 180, 420}, {0, 60, 180, 420, 750, 900}, {1, 60, 180, 420, 750},
                {0, 60, 60, 420, 750}, {0, 60, 180, 170, 750}};
        for (int[] table : bad) assertArrayEquals(T, Affinity.sanitizeThresholds(table));
        int[] good = {0, 10, 20, 30, 40};
        assertArrayEquals(good, Affinity.sanitizeThresholds(good));
        // Even a valid table comes back as a new array, and so do the defaults. The caller never
        // shares the array it passed or the default table.
        assertNotSame(good, Affinity.sanitizeThresholds(good));
        assertNotSame(T, Affinity.sanitizeThresholds(null));
    }

    @Test
    void sanitizeRecoveryNeedsFiveNonIncreasingValuesWithinOneDay() {
        // Rejected tables: null, four entries, a negative value, more than 86,400 seconds, or a
        // rising value. Equal neighbours and zeros are allowed.
        int[][] bad = {null, {600, 420, 240, 120}, {600, 420, 240, 120, -1},
                {86_401, 420, 240, 120, 60}, {600, 420, 500, 120, 60}};
        for (int[] table : bad) assertArrayEquals(DEFAULT_RECOVERY_SECONDS, Affinity.sanitizeRecovery(table));
        int[] good = {86_400, 100, 100, 0, 0};
        assertArrayEquals(good, Affinity.sanitizeRecovery(good));
        assertNotSame(good, Affinity.sanitizeRecovery(good));
        assertNotSame(DEFAULT_RECOVERY_SECONDS, Affinity.sanitizeRecovery(null));
    }

    @Test
    void levelsAreClampedForTablesAndFramesButNotForTheTeleportGate() {
        assertEquals(1, Affinity.clampLevel(0));
        assertEquals(5, Affinity.clampLevel(9));
        // Out-of-range levels are clamped before lookup, so -2 reads level 1 (600 seconds) and 99
        // reads level 5 (60 seconds). Frames clamp the same way.
        assertEquals(600, Affinity.recoverySeconds(-2, DEFAULT_RECOVERY_SECONDS));
        assertEquals(240, Affinity.recoverySeconds(3, DEFAULT_RECOVERY_SECONDS));
        assertEquals(60, Affinity.recoverySeconds(99, DEFAULT_RECOVERY_SECONDS));
        assertEquals(Affinity.Frame.WOOD, Affinity.frame(0));
        assertEquals(Affinity.Frame.SILVER, Affinity.frame(3));
        assertEquals(Affinity.Frame.GOLD_SPARK, Affinity.frame(42));
        // The gate is not clamped: any level from 2 upward unlocks it.
        assertFalse(Affinity.autoTeleportUnlocked(1));
        assertTrue(Affinity.autoTeleportUnlocked(2));
        assertTrue(Affinity.autoTeleportUnlocked(50));
    }
}
