/*
 * Runs a small pool of short-lived GUI particles kept in parallel arrays indexed together. spawn
 * writes round-robin through 48 slots, so the 49th spawn overwrites the first slot whatever its
 * state. Burst helpers call spawn with fixed velocities and lifetimes, and draw derives each
 * particle's position and fade from its birth time, so no per-frame update step exists.
 */
package dev.gallano.companions.client.journal;

public final class GuiFx {

    public static final byte WAVE = 1;
    public static final byte HEART = 2;
    public static final byte SPARK = 3;
    public static final byte PUFF = 4;

    private static final int MAX = 48;

    /**
     * Kind 0 marks an empty slot; clear() resets only kinds and leaves next where it is.
     */
    private final byte[] kind = new byte[MAX];
    private final float[] x0 = new float[MAX];
    private final float[] y0 = new float[MAX];
    private final float[] vx = new float[MAX];
    private final float[] vy = new float[MAX];
    private final float[] gravity = new float[MAX];
    private final long[] born = new long[MAX];
    private final int[] life = new int[MAX];
    private int next;

    public void spawn(byte k, float x, float y, float velX, float velY, float grav,
                      int lifeMs, long now) {
        int i = next;
        next = (next + 1) % MAX;
        kind[i] = k;
        x0[i] = x;
        y0[i] = y;
        vx[i] = velX;
        vy[i] = velY;
        gravity[i] = grav;
        born[i] = now;
        life[i] = lifeMs;
    }

    public void clear() {
        for (int i = 0; i < MAX; i++) kind[i] = 0;
    }

    /**
     * A slot born in the future has a negative age, which is below its life, so delayed spawns
     * keep this true before draw shows them.
     */
    public boolean active(long now) {
        for (int i = 0; i < MAX; i++) {
            if (kind[i] != 0 && now - born[i] < life[i]) return true;
        }
        return false;
    }

    public void toot(float x, float y, long now) {
        spawn(WAVE, x, y, 34f, -10f, 0f, 420, now);
        // Later birth times stagger the three waves by 110 ms; draw hides each until its time
        // comes.
        spawn(WAVE, x, y, 34f, -10f, 0f, 420, now + 110L);
        spawn(WAVE, x, y, 34f, -10f, 0f, 420, now + 220L);
    }

    public void hearts(float x, float y, long now) {
        spawn(HEART, x - 8f, y, -8f, -30f, 0f, 800, now);
        spawn(HEART, x + 6f, y + 2f, 9f, -26f, 0f, 800, now + 120L);
        spawn(SPARK, x, y - 6f, 0f, -18f, 0f, 420, now + 60L);
    }

    public void sparkleRing(float x, float y, long now) {
        for (int k = 0; k < 6; k++) {
            double a = k * Math.PI / 3.0 + 0.3;
            spawn(SPARK, x, y, (float) Math.cos(a) * 46f, (float) Math.sin(a) * 46f,
                    40f, 360, now);
        }
    }

    public void puff(float x, float y, long now) {
        for (int k = 0; k < 7; k++) {
            double a = k * Math.PI * 2.0 / 7.0;
            spawn(PUFF, x, y, (float) Math.cos(a) * 30f, (float) Math.sin(a) * 14f - 8f,
                    -10f, 420, now);
        }
    }

    /**
     * Velocities are pixels per second and age is converted to seconds for ballistic motion; alpha
     * holds for 70 % of life, then falls linearly, e.g. age 357 of 420 ms gives k = 0.85 and fade
     * 0.5. Alpha returns to baseAlpha at the end.
     */
    public void draw(JournalCanvas c, long now, float baseAlpha) {
        for (int i = 0; i < MAX; i++) {
            if (kind[i] == 0) continue;
            long age = now - born[i];
            if (age < 0 || age >= life[i]) continue;
            float t = age / 1000f;
            float x = x0[i] + vx[i] * t;
            float y = y0[i] + vy[i] * t + 0.5f * gravity[i] * t * t;
            float k = age / (float) life[i];
            float fade = k < 0.7f ? 1f : 1f - (k - 0.7f) / 0.3f;
            c.alpha(baseAlpha * fade);
            switch (kind[i]) {
                case WAVE -> c.sprite(JournalSprites.FX_WAVE, Math.round(x) - 3, Math.round(y) - 3);
                case SPARK -> c.sprite(JournalSprites.FX_SPARK, Math.round(x) - 2, Math.round(y) - 2);
                case HEART -> c.sprite(JournalSprites.H_FULL, Math.round(x) - 3, Math.round(y) - 3);
                case PUFF -> {
                    // Radius 2 for the first half of life, then 1; two crossed fills form a
                    // rounded blob and a third marks its bottom edge.
                    int r = k < 0.5f ? 2 : 1;
                    int px = Math.round(x);
                    int py = Math.round(y);
                    c.fill(px - r, py - r + 1, px + r, py + r - 1, JournalTheme.PUFF);
                    c.fill(px - r + 1, py - r, px + r - 1, py + r, JournalTheme.PUFF);
                    c.fill(px - r + 1, py + r - 1, px + r - 1, py + r, JournalTheme.PUFF_EDGE);
                }
                default -> {}
            }
        }
        c.alpha(baseAlpha);
    }
}
