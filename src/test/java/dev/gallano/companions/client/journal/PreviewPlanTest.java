/*
 * Checks PreviewPlan. It covers the choice of how the pet preview is drawn, the integer scissor
 * box that covers a transformed rectangle, and the scale used to render an entity of a given size.
 */
package dev.gallano.companions.client.journal;

import static dev.gallano.companions.client.journal.PreviewPlan.decide;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gallano.companions.client.journal.PreviewPlan.Kind;

import org.junit.jupiter.api.Test;

class PreviewPlanTest {
    @Test
    void decideOrder() {
        // A first argument below 0.02 hides the preview, while exactly 0.02 does not, so the
        // cut-off is strict.
        assertEquals(Kind.HIDDEN, decide(0.019F, true, false, true, true));
        assertEquals(Kind.PORTRAIT, decide(0.02F, true, false, true, true));
        assertEquals(Kind.ENTITY, decide(1F, true, false, false, true));
        assertEquals(Kind.ENTITY, decide(1F, true, false, true, false));
        assertEquals(Kind.PORTRAIT, decide(1F, true, true, true, false));
        assertEquals(Kind.PLATE, decide(1F, true, true, false, false));
        assertEquals(Kind.PORTRAIT, decide(1F, false, false, true, false));
        assertEquals(Kind.PLATE, decide(1F, false, false, false, true));
    }

    /**
     * Wraps the form that writes into an out array, so results can be compared as arrays.
     */
    static int[] scissor(float m00, float m01, float m10, float m11, float m30, float m31, int x0, int y0, int x1,
            int y1) {
        int[] out = new int[4];
        PreviewPlan.scissor(m00, m01, m10, m11, m30, m31, x0, y0, x1, y1, out);
        return out;
    }

    @Test
    void scissorCoversEveryTransformedCorner() {
        // Scale 2 with an offset of (10, 5) maps corner (0, 0) to (10, 5) and corner (10, 10) to
        // (30, 25).
        assertArrayEquals(new int[] {10, 5, 30, 25}, scissor(2, 0, 0, 2, 10, 5, 0, 0, 10, 10));
        // Partly covered pixels stay in: min floored, max ceiled.
        assertArrayEquals(new int[] {0, 1, 5, 6}, scissor(1.5F, 0, 0, 1.5F, 0.25F, 1.25F, 0, 0, 3, 3));
        // A 45-degree turn puts the x extremes on the corners off the diagonal.
        float r = (float) Math.sqrt(0.5);
        // With r about 0.707, corner (10, 0) maps to x 7.07 and (0, 10) to x -7.07, while (10, 10)
        // reaches y 14.14. Flooring and ceiling give -8, 8 and 15.
        assertArrayEquals(new int[] {-8, 0, 8, 15}, scissor(r, r, -r, r, 0, 0, 0, 0, 10, 10));
    }

    @Test
    void renderScaleFitsBetweenFloorAndCeiling() {
        // The smaller of 52 over the first size and 70 over the second is taken, then rounded.
        // Here 52/1.6 = 32.5 beats 70/1.4 = 50, giving 33.
        assertEquals(33F, PreviewPlan.renderScale(1.6F, 1.4F, 1F), 1e-4F); // 52 / 1.6 = 32.5, rounded
        assertEquals(25F, PreviewPlan.renderScale(1F, 2.8F, 1F), 1e-4F); // width-limited: 70 / 2.8
        // 52/0.85 is about 61, which is capped at 48.
        assertEquals(48F, PreviewPlan.renderScale(0.85F, 0.6F, 1F), 1e-4F);
        // 52/10 = 5.2 is raised to the floor of 8.
        assertEquals(8F, PreviewPlan.renderScale(10F, 10F, 1F), 1e-4F);
        // The third argument divides the result, so 33 becomes 16.5. A value of 0 is treated as
        // 0.05.
        assertEquals(16.5F, PreviewPlan.renderScale(1.6F, 1.4F, 2F), 1e-4F);
        assertEquals(33F / 0.05F, PreviewPlan.renderScale(1.6F, 1.4F, 0F), 1e-2F);
    }
}
