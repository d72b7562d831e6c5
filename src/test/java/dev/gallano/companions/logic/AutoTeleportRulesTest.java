/*
 * Checks AutoTeleportRules. decide tests its facts in a fixed order and returns the verdict of the
 * first one that fails. The file also checks the range and cooldown edges, and the combat-window
 * helper.
 */
package dev.gallano.companions.logic;

import static dev.gallano.companions.logic.AutoTeleportRules.Verdict.*;
import static dev.gallano.companions.logic.BehaviourMode.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.gallano.companions.logic.AutoTeleportRules.Facts;
import dev.gallano.companions.logic.AutoTeleportRules.Verdict;

import org.junit.jupiter.api.Test;

class AutoTeleportRulesTest {

    /**
     * Positional arguments follow the field order of Facts.
     */
    private static Verdict decide(boolean enabled, int level, BehaviourMode mode, boolean recovering,
            boolean sameDim, double distance, boolean inCombat, long since, boolean restorable) {
        return AutoTeleportRules.decide(
                new Facts(enabled, level, mode, recovering, sameDim, distance, inCombat, since, restorable));
    }

    @Test
    void theFirstFailingCheckNamesTheVerdict() {
        // Each line fixes one more fact than the line above; every later fact still fails.
        assertEquals(DISABLED, decide(false, 1, STAY, true, false, 0, true, 0, false));
        assertEquals(LOCKED, decide(true, 1, STAY, true, false, 0, true, 0, false));
        assertEquals(NOT_FOLLOW, decide(true, 2, STAY, true, false, 0, true, 0, false));
        // WANDER fails too, so only FOLLOW gets past this check.
        assertEquals(NOT_FOLLOW, decide(true, 2, WANDER, true, false, 0, true, 0, false));
        assertEquals(RECOVERING, decide(true, 2, FOLLOW, true, false, 0, true, 0, false));
        assertEquals(OTHER_DIMENSION, decide(true, 2, FOLLOW, false, false, 0, true, 0, false));
        // At distance 0 the pet is close enough, while 41 lies beyond range.
        assertEquals(CLOSE_ENOUGH, decide(true, 2, FOLLOW, false, true, 0, true, 0, false));
        assertEquals(IN_COMBAT, decide(true, 2, FOLLOW, false, true, 41, true, 0, false));
        // A time-since of 0 counts as having just teleported, so the cooldown applies. -1 means
        // never teleported.
        assertEquals(COOLDOWN, decide(true, 2, FOLLOW, false, true, 41, false, 0, false));
        assertEquals(NO_SNAPSHOT, decide(true, 2, FOLLOW, false, true, 41, false, -1, false));
        assertEquals(TELEPORT, decide(true, 2, FOLLOW, false, true, 41, false, -1, true));
    }

    private static Verdict far(double distance, long sinceLastMs) {
        return decide(true, 2, FOLLOW, false, true, distance, false, sinceLastMs, true);
    }

    @Test
    void rangeAndCooldownBoundaries() {
        // A distance equal to RANGE is still close enough; only a distance strictly beyond it
        // teleports.
        assertEquals(CLOSE_ENOUGH, far(AutoTeleportRules.RANGE, -1));
        assertEquals(TELEPORT, far(40.001, -1));
        // 29,999 ms is still inside the cooldown, and exactly COOLDOWN_MS is enough to teleport.
        assertEquals(COOLDOWN, far(41, 29_999));
        assertEquals(TELEPORT, far(41, AutoTeleportRules.COOLDOWN_MS));
        assertEquals(TELEPORT, far(41, Long.MIN_VALUE), "any negative means never teleported");
    }

    @Test
    void combatWindowIsStrictAndZeroOrLessMeansNever() {
        long now = 100_000;
        // inCombat is true when either stamp lies less than 5,000 ms before now. A stamp exactly
        // 5,000 ms old no longer counts. A stamp of 0 or below is ignored even when now is small.
        assertTrue(AutoTeleportRules.inCombat(now, now - 4_999, 0));
        assertTrue(AutoTeleportRules.inCombat(now, 0, now - 4_999));
        assertFalse(AutoTeleportRules.inCombat(now, now - 5_000, now - 5_000));
        assertFalse(AutoTeleportRules.inCombat(1_000, 0, -1), "0 / negative stamps are never, even early on");
        assertFalse(AutoTeleportRules.inCombat(1_000, -1, 0));
    }
}
