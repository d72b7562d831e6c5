/*
 * Checks DurationText.of. Below 60 it shows seconds, and negatives show as 0 s. From 60 on it
 * shows whole minutes rounded up, so 61 gives 2 min and 121 gives 3 min.
 */
package dev.gallano.companions.logic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DurationTextTest {

    @Test
    void secondsBelowAMinuteThenWholeMinutesRoundedUp() {
        assertEquals("0 s", DurationText.of(0));
        assertEquals("0 s", DurationText.of(-5));
        assertEquals("1 s", DurationText.of(1));
        assertEquals("59 s", DurationText.of(59));
        assertEquals("1 min", DurationText.of(60));
        assertEquals("2 min", DurationText.of(61));
        assertEquals("2 min", DurationText.of(120));
        assertEquals("3 min", DurationText.of(121));
    }
}
