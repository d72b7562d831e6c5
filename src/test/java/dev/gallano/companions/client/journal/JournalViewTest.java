/*
 * Checks how JournalView fits its logical page to the screen and maps points in both directions.
 * From the numbers, the page is 470 by 252 logical pixels. It carries a 22-pixel band above and a
 * 4-pixel band below, inside a 4-pixel screen margin on every side.
 */
package dev.gallano.companions.client.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JournalViewTest {
    static final float E = 1e-4F;

    @Test
    void fitScaleNeverEnlargesAndHasAFloor() {
        // Screens larger than the page keep a scale of 1, because the fit only ever shrinks.
        assertEquals(1F, JournalView.fitScale(480, 300), E);
        assertEquals(1F, JournalView.fitScale(4000, 4000), E);
        // (243 - 8) / 470 and (147 - 8) / (252 + 22 + 4) are both 0.5: each side limits on its own.
        assertEquals(0.5F, JournalView.fitScale(243, 1000), E);
        assertEquals(0.5F, JournalView.fitScale(1000, 147), E);
        // A 50 by 50 screen would need a far smaller fit, so the 0.3 floor applies instead.
        assertEquals(0.3F, JournalView.fitScale(50, 50), E);
    }

    @Test
    void pageFitsBetweenTheMarginsAndMapsBothWays() {
        // At a fit of 0.5, page x 0 lands on the 4-pixel margin and x 470 lands on 243 - 4.
        JournalView v = new JournalView().set(243, 147, 1F, 1F, 0F);
        assertEquals(4F, v.toScreenX(0F), E);
        assertEquals(239F, v.toScreenX(470F), E);
        assertEquals(4F + 22 * 0.5F, v.toScreenY(0F), E);
        assertEquals(147F - 4F - 4 * 0.5F, v.toScreenY(252F), E);
        // lift is in logical pixels, so it shrinks with the fit.
        assertEquals(20F, new JournalView().set(243, 147, 1F, 1F, 10F).toScreenY(0F), E);
        // The screen is large enough for a fit of 1, so the given scales pass through unchanged
        // and the centre lands mid-screen.
        JournalView a = new JournalView().set(480, 300, 0.5F, 2F, 3F);
        assertEquals(0.5F, a.scaleX, E);
        assertEquals(2F, a.scaleY, E);
        assertEquals(240F, a.toScreenX(JournalView.centerX()), E);
        assertEquals(150F + 9F + 3F, a.toScreenY(JournalView.centerY()), E);
        assertEquals(17F, a.toLogicalX(a.toScreenX(17F)), E);
        assertEquals(-5F, a.toLogicalY(a.toScreenY(-5F)), E);
        // 245 is 5 screen pixels right of 240, which is 10 logical pixels at scaleX 0.5. 172 is 10
        // below 162, which is 5 logical pixels at scaleY 2.
        assertEquals(JournalView.centerX() + 10F, a.toLogicalX(245.0), E);
        assertEquals(JournalView.centerY() + 5F, a.toLogicalY(172.0), E);
    }
}
