/*
 * Checks BehaviourMode's fixed bit values and ids, lookup from saved ids and from wire ordinals,
 * and bit masks.
 */
package dev.gallano.companions.logic;

import static dev.gallano.companions.logic.BehaviourMode.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BehaviourModeTest {

    @Test
    void bitsAndIdsAreStable() {
        assertEquals(1, FOLLOW.bit());
        assertEquals(2, STAY.bit());
        assertEquals(4, WANDER.bit());
        assertEquals("follow", FOLLOW.id());
        assertEquals("stay", STAY.id());
        assertEquals("wander", WANDER.id());
    }

    @Test
    void savedIdsFallBackToFollowButWireOrdinalsDoNot() {
        // byId needs the exact lowercase id. Null, unknown ids and wrong case all fall back to
        // FOLLOW.
        assertEquals(WANDER, byId("wander"));
        assertEquals(FOLLOW, byId(null));
        assertEquals(FOLLOW, byId("STAY"));
        assertEquals(FOLLOW, byId("sit"));
        // byOrdinal has no fallback: an out-of-range ordinal returns null, which the caller must
        // handle.
        assertEquals(STAY, byOrdinal(1));
        assertEquals(WANDER, byOrdinal(2));
        assertNull(byOrdinal(-1));
        assertNull(byOrdinal(3));
    }

    @Test
    void masksCombineBitsAndInTestsMembership() {
        // FOLLOW (1) combined with WANDER (4) gives 5. An empty mask is 0 and contains no mode.
        int followWander = mask(FOLLOW, WANDER);
        assertEquals(5, followWander);
        assertTrue(WANDER.in(followWander));
        assertFalse(STAY.in(followWander));
        assertEquals(0, mask());
        assertFalse(FOLLOW.in(mask()));
    }
}
