/*
 * Provides the journal's animation timing: clamped easing curves and keyframe Tracks sampled by
 * elapsed milliseconds, plus named tracks and durations for opening, closing, selection, presses,
 * toasts and a companion's arrival and departure. A Track blends neighbouring keyframes with
 * smoothstep and holds its first value before the start and its last value after the end. Every
 * named track is built during class initialization through track(), so a malformed keyframe list
 * fails when the class loads rather than when it is sampled.
 */
package dev.gallano.companions.client.journal;

public final class Anim {

    private Anim() {}

    public static float clamp01(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Clamps t, then mirrors a cubic so motion starts fast and settles; t = 0.5 gives u = 0.5 and
     * 1 − 0.125 = 0.875.
     */
    public static float easeOutCubic(float t) {
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    public static float easeInCubic(float t) {
        float c = clamp01(t);
        return c * c * c;
    }

    /**
     * Smoothstep 3c² − 2c³ with zero slope at both ends, used by Track.at for every segment; c =
     * 0.25 gives 0.0625 × 2.5 = 0.15625.
     */
    public static float smooth(float t) {
        float c = clamp01(t);
        return c * c * (3f - 2f * c);
    }

    /**
     * Shifting to c = t − 1 makes the result 0 at t = 0 and 1 at t = 1 while overshooting between;
     * t = 0.5 gives 1 + 0.25 × 0.35079 ≈ 1.088.
     */
    public static float easeOutBack(float t) {
        float c = clamp01(t) - 1f;
        float s = 1.70158f;
        return 1f + c * c * ((s + 1f) * c + s);
    }

    /**
     * OPEN_MS and CLOSE_MS equal the last keyframe time of the matching OPEN_ and CLOSE_ tracks.
     */
    public static final long OPEN_MS = 200L;
    public static final Track OPEN_ALPHA = track(
            new float[]{0f, 120f, 200f}, new float[]{0f, 1f, 1f});
    public static final Track OPEN_LIFT = track(
            new float[]{0f, 200f}, new float[]{12f, 0f});
    public static final Track OPEN_SCALE = track(
            new float[]{0f, 200f}, new float[]{0.97f, 1f});
    public static final long CLOSE_MS = 120L;
    public static final Track CLOSE_ALPHA = track(
            new float[]{0f, 120f}, new float[]{1f, 0f});
    public static final Track CLOSE_LIFT = track(
            new float[]{0f, 120f}, new float[]{0f, 8f});
    public static final Track CLOSE_SCALE = track(
            new float[]{0f, 120f}, new float[]{1f, 0.975f});
    public static final Track SELECT_SX = track(
            new float[]{0f, 60f, 140f, 240f}, new float[]{1f, 1.025f, 0.992f, 1f});
    public static final Track SELECT_SY = track(
            new float[]{0f, 60f, 140f, 240f}, new float[]{1f, 0.89f, 1.04f, 1f});
    public static final Track HOP_SX = track(
            new float[]{0f, 80f, 170f, 250f, 380f}, new float[]{1f, 1.07f, 0.94f, 1.05f, 1f});
    public static final Track HOP_SY = track(
            new float[]{0f, 80f, 170f, 250f, 380f}, new float[]{1f, 0.89f, 1.09f, 0.95f, 1f});
    public static final Track HOP_DY = track(
            new float[]{0f, 80f, 170f, 250f, 380f}, new float[]{0f, 0f, -6f, 0f, 0f});
    public static final Track NAME_DY = track(
            new float[]{0f, 110f, 200f}, new float[]{-4f, 1f, 0f});
    public static final Track ICON_HOP_DY = track(
            new float[]{0f, 70f, 140f, 200f}, new float[]{0f, -2f, 0f, 0f});
    public static final Track ICON_HOP_SY = track(
            new float[]{0f, 70f, 140f, 200f}, new float[]{1f, 1.07f, 0.9f, 1f});
    /**
     * These equal the first values of RELEASE_SX and RELEASE_SY, so a release track starts from
     * the press scale without a jump.
     */
    public static final float PRESS_SX = 1.12f;
    public static final float PRESS_SY = 0.88f;
    public static final Track RELEASE_SX = track(
            new float[]{0f, 90f, 160f, 240f}, new float[]{1.12f, 0.94f, 1.03f, 1f});
    public static final Track RELEASE_SY = track(
            new float[]{0f, 90f, 160f, 240f}, new float[]{0.88f, 1.09f, 0.98f, 1f});
    public static final Track NO_DX = track(
            new float[]{0f, 40f, 90f, 140f, 190f, 260f},
            new float[]{0f, -3f, 3f, -2f, 1f, 0f});
    public static final Track STAR_POP = track(
            new float[]{0f, 110f, 200f, 260f}, new float[]{0.5f, 1.25f, 0.93f, 1f});
    public static final Track TAB_REACH = track(
            new float[]{0f, 100f, 200f}, new float[]{0f, 6f, 4f});
    public static final Track UNFOLD_SY = track(
            new float[]{0f, 100f, 170f}, new float[]{0.4f, 1.08f, 1f});
    public static final Track JELLY_SX = track(
            new float[]{0f, 80f, 160f, 260f}, new float[]{1.12f, 0.95f, 1.03f, 1f});
    public static final Track JELLY_SY = track(
            new float[]{0f, 80f, 160f, 260f}, new float[]{0.89f, 1.06f, 0.98f, 1f});
    public static final Track TOAST_IN_DY = track(
            new float[]{0f, 120f, 200f}, new float[]{-18f, 2f, 0f});
    public static final long TOAST_EXIT_MS = 160L;
    public static final long HOLD_DRAIN_MS = 160L;
    /**
     * Matches the second keyframe time of both arrival scale tracks and is the window used by
     * arrivalLift and departShiver.
     */
    public static final float ARRIVAL_LAND_MS = 170f;
    public static final Track ARRIVAL_SXZ = track(
            new float[]{0f, 170f, 200f, 290f, 380f, 470f},
            new float[]{0.70f, 0.88f, 1.22f, 0.93f, 1.03f, 1.00f});
    public static final Track ARRIVAL_SY = track(
            new float[]{0f, 170f, 200f, 290f, 380f, 470f},
            new float[]{1.32f, 1.16f, 0.76f, 1.10f, 0.97f, 1.00f});

    /**
     * Falls from 1.1 along 1 − t² to 0 at the landing time, then stays 0; ms = 85 gives t = 0.5
     * and 1.1 × 0.75 = 0.825, and negative ms clamps to 1.1.
     */
    public static float arrivalLift(float ms) {
        if (ms >= ARRIVAL_LAND_MS) return 0f;
        float t = clamp01(ms / ARRIVAL_LAND_MS);
        return 1.1f * (1f - t * t);
    }

    public static final float DEPART_POOF_MS = 330f;
    public static final float DEPART_END_MS = 360f;
    public static final Track DEPART_SXZ = track(
            new float[]{0f, 110f, 190f, 300f, 360f},
            new float[]{1f, 1.12f, 0.88f, 0.55f, 0.05f});
    public static final Track DEPART_SY = track(
            new float[]{0f, 110f, 190f, 300f, 360f},
            new float[]{1f, 0.85f, 1.22f, 1.50f, 0.20f});
    public static final Track DEPART_LIFT = track(
            new float[]{0f, 110f, 190f, 300f, 360f},
            new float[]{0f, 0f, 0.15f, 0.90f, 1.40f});

    /**
     * Nonzero only for 0 < ms < ARRIVAL_LAND_MS: a sine of amplitude 0.035 with a period of about
     * 21 ms (2π / 0.3), scaled down linearly to 0 at 170 ms.
     */
    public static float departShiver(float ms) {
        if (ms <= 0f || ms >= ARRIVAL_LAND_MS) return 0f;
        return 0.035f * (float) Math.sin(ms * 0.30f) * (1f - ms / ARRIVAL_LAND_MS);
    }

    public static final class Track {
        private final float[] times;
        private final float[] values;

        /**
         * Rejecting mismatched or empty arrays and any time not strictly above its predecessor
         * keeps every segment width in at() positive; the clones mean later edits to the caller's
         * arrays leave the track unchanged.
         */
        public Track(float[] times, float[] values) {
            if (times.length != values.length || times.length == 0) {
                throw new IllegalArgumentException("times and values must match");
            }
            for (int i = 1; i < times.length; i++) {
                if (times[i] <= times[i - 1]) {
                    throw new IllegalArgumentException("times must increase");
                }
            }
            this.times = times.clone();
            this.values = values.clone();
        }

        /**
         * Outside the keyframe range the end values are held; otherwise the first time above ms
         * picks the segment, e.g. OPEN_ALPHA at 60 ms lies in 0–120, t = 0.5, smooth gives 0.5,
         * result 0.5. A NaN ms fails every comparison and returns the last value.
         */
        public float at(float ms) {
            if (ms <= times[0]) return values[0];
            int last = times.length - 1;
            if (ms >= times[last]) return values[last];
            for (int i = 1; i <= last; i++) {
                if (ms < times[i]) {
                    float t = (ms - times[i - 1]) / (times[i] - times[i - 1]);
                    return lerp(values[i - 1], values[i], smooth(t));
                }
            }
            return values[last];
        }

        /**
         * Time of the last keyframe, measured from zero rather than from the first keyframe.
         */
        public float duration() {
            return times[times.length - 1];
        }

        public float rest() {
            return values[values.length - 1];
        }
    }

    private static Track track(float[] t, float[] v) {
        return new Track(t, v);
    }
}
