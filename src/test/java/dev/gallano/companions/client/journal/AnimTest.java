/*
 * Tests the journal's animation helpers. Track maps a time to a value through sorted keyframes,
 * eased between keys with smooth and held at both ends. The named tracks and their durations must
 * agree with each other, and the easing, lift and shiver functions keep their stated ranges and
 * shapes.
 */
package dev.gallano.companions.client.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gallano.companions.client.journal.Anim.Track;

import org.junit.jupiter.api.Test;

class AnimTest {
    static final float E = 1e-5F;

    @Test
    void trackHoldsItsEndsAndEasesBetweenKeys() {
        float[] times = {0F, 100F, 300F};
        float[] values = {2F, 4F, 0F};
        // The source arrays are changed after construction, and the results show the track kept
        // its own keys: it still holds 2 before the start and 4 at 100.
        Track t = new Track(times, values);
        times[1] = 50F;
        values[0] = 9F;
        assertEquals(2F, t.at(-10F), E);
        // 25 is a quarter of the way from 0 to 100, and smooth(0.25) = 3·0.0625 − 2·0.015625 =
        // 0.15625, giving 2.3125.
        assertEquals(2F + 2F * 0.15625F, t.at(25F), E); // smooth(0.25)
        assertEquals(4F, t.at(100F), E);
        // 200 is halfway from 100 to 300, and smooth(0.5) = 0.5, so 4 eases to 2.
        assertEquals(2F, t.at(200F), E);
        assertEquals(0F, t.at(300F), E);
        // NaN gives the last key's value.
        assertEquals(0F, t.at(Float.NaN), E);
        assertEquals(300F, t.duration(), E);
        assertEquals(0F, t.rest(), E);
        assertEquals(0.5F, Anim.OPEN_ALPHA.at(60F), E);
    }

    @Test
    void trackRejectsBadKeys() {
        // Rejected in turn: no keys, keys without matching values, a repeated time and a
        // decreasing time.
        assertThrows(IllegalArgumentException.class, () -> new Track(new float[0], new float[0]));
        assertThrows(IllegalArgumentException.class, () -> new Track(new float[] {0F, 1F}, new float[] {0F}));
        assertThrows(IllegalArgumentException.class, () -> new Track(new float[] {0F, 5F, 5F}, new float[3]));
        assertThrows(IllegalArgumentException.class, () -> new Track(new float[] {0F, 5F, 4F}, new float[3]));
    }

    @Test
    void constantsMatchTheirTracks() {
        for (Track t : new Track[] {Anim.OPEN_ALPHA, Anim.OPEN_LIFT, Anim.OPEN_SCALE}) {
            assertEquals(Anim.OPEN_MS, t.duration(), E);
        }
        for (Track t : new Track[] {Anim.CLOSE_ALPHA, Anim.CLOSE_LIFT, Anim.CLOSE_SCALE}) {
            assertEquals(Anim.CLOSE_MS, t.duration(), E);
        }
        for (Track t : new Track[] {Anim.DEPART_SXZ, Anim.DEPART_SY, Anim.DEPART_LIFT}) {
            assertEquals(Anim.DEPART_END_MS, t.duration(), E);
        }
        // Each release track starts from the matching press scale, so there is no jump between
        // them.
        assertEquals(Anim.PRESS_SX, Anim.RELEASE_SX.at(0F), E);
        assertEquals(Anim.PRESS_SY, Anim.RELEASE_SY.at(0F), E);
        // The landing key: the value there is the second key's.
        assertEquals(0.88F, Anim.ARRIVAL_SXZ.at(Anim.ARRIVAL_LAND_MS), E);
        assertEquals(1.16F, Anim.ARRIVAL_SY.at(Anim.ARRIVAL_LAND_MS), E);
    }

    @Test
    void easings() {
        assertEquals(0F, Anim.smooth(-1F), E);
        assertEquals(0.5F, Anim.smooth(0.5F), E);
        assertEquals(1F, Anim.smooth(2F), E);
        // Flat at both ends: almost no change just past 0 or just before 1.
        assertTrue(Anim.smooth(0.001F) < 1e-5F && 1F - Anim.smooth(0.999F) < 1e-5F);
        assertEquals(0F, Anim.easeOutBack(0F));
        assertEquals(1F, Anim.easeOutBack(1F));
        assertEquals(1F, Anim.easeOutBack(5F));
        float peak = 0F;
        // A hundred steps are fine enough to find the overshoot near 1.1.
        for (int i = 0; i <= 100; i++) {
            peak = Math.max(peak, Anim.easeOutBack(i / 100F));
        }
        assertEquals(1.1F, peak, 0.005F);
    }

    @Test
    void arrivalLiftAndDepartShiver() {
        // Before the start the lift is held at 1.1; at 85 ms it is 0.825, and at the landing it is
        // 0.
        assertEquals(1.1F, Anim.arrivalLift(-20F), E);
        assertEquals(0.825F, Anim.arrivalLift(85F), E);
        assertEquals(0F, Anim.arrivalLift(Anim.ARRIVAL_LAND_MS), E);
        assertEquals(0F, Anim.departShiver(0F));
        assertEquals(0F, Anim.departShiver(Anim.ARRIVAL_LAND_MS));
        assertNotEquals(0F, Anim.departShiver(5F));
        // The shiver stays inside an envelope that shrinks linearly from 0.035 at 0 ms to nothing
        // at 170 ms.
        for (int ms = 1; ms < 170; ms++) {
            assertTrue(Math.abs(Anim.departShiver(ms)) <= 0.035F * (1F - ms / 170F) + E);
        }
    }
}
