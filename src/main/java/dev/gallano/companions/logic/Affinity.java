package dev.gallano.companions.logic;

/**
 * Affinity levels and everything derived from them, as pure functions. The tables passed in are
 * the active ones, so the numbers themselves are testable without Minecraft.
 */
public final class Affinity {

    /** The level cap; tier art, stat changes and configurable tables all stop here. */
    public static final int MAX_LEVEL = 5;

    private Affinity() {}

    /** Points required to REACH each level, index 0..4. Config override must align to these. */
    public static final int[] DEFAULT_THRESHOLDS = {0, 60, 180, 420, 750};

    /**
     * Recovery duration per level, index 0..4, decreasing (more bonded = faster recovery). Index =
     * level - 1. Config override must be monotonically non-increasing and non-negative, else rejected.
     */
    public static final int[] DEFAULT_RECOVERY_SECONDS = {600, 420, 240, 120, 60};

    /** Points gained per minute while inside follow range (default). Max level ~12 h of steady following. */
    public static final int POINTS_PER_MINUTE_NEAR = 1;
    /** Points per shared-fight hit landed (default). */
    public static final int POINTS_SHARED_FIGHT = 3;
    /** Points awarded when the player recovers the companion through the journal (default). */
    public static final int POINTS_RECOVERED = 10;

    /** Block radius for "nearby" counted bonded time (default). */
    public static final int NEAR_RADIUS = 16;
    /** Hits within this window on a shared target count as a shared fight (default). */
    public static final long SHARED_FIGHT_WINDOW_MS = 10_000L;
    /** Same player+mob pair can only earn shared-fight points once per this cooldown (default). */
    public static final long SHARED_FIGHT_COOLDOWN_MS = 60_000L;

    /** Lowest level at which auto-teleport is available. */
    public static final int AUTO_TELEPORT_MIN_LEVEL = 2;

    /** Frame art per level, index 0..4, ascending. */
    public enum Frame {
        WOOD, BRONZE, SILVER, GOLD, GOLD_SPARK
    }

    /**
     * Level for a point total against an ACTIVE table, clamped to the cap (a longer table caps at
     * five). {@code table[0]} is 0, so anything earns at least level 1.
     */
    public static int level(int points, int[] table) {
        // Starts at 1 because table[0] is 0 and is never compared, so even 0 or negative points
        // give level 1.
        int level = 1;
        // Stops at MAX_LEVEL even if the table is longer, so a six-entry table still caps at level
        // 5.
        for (int i = 1; i < table.length && i < MAX_LEVEL; i++) {
            // No early break: the last threshold reached wins. With the default table, 200 points
            // pass 60 and 180 but not 420, giving level 3.
            if (points >= table[i]) level = i + 1;
        }
        return level;
    }

    /** Clamps a level into 1..{@link #MAX_LEVEL}, so every array index below is safe. */
    public static int clampLevel(int level) {
        return Math.max(1, Math.min(MAX_LEVEL, level));
    }

    /** Health modifier in percent for a level; the clamped level itself. */
    public static int healthPercent(int level) {
        return clampLevel(level);
    }

    /** Health modifier as a fraction (a percent / 100), for multiplying an attribute base. */
    public static double healthModifier(int level) {
        return healthPercent(level) / 100.0;
    }

    /** Recovery seconds for a level, against an ACTIVE table. */
    public static int recoverySeconds(int level, int[] table) {
        // Index is level - 1, so the table needs MAX_LEVEL entries; sanitizeRecovery guarantees
        // exactly that.
        return table[clampLevel(level) - 1];
    }

    /** Frame art for a level, clamped so an out-of-range value can never index out of range. */
    public static Frame frame(int level) {
        // Frame has one constant per level, so level 1 maps to WOOD and level 5 to GOLD_SPARK.
        return Frame.values()[clampLevel(level) - 1];
    }

    /**
     * Auto-teleport is a level reward. This is the gate; the distance/cooldown checks live in
     * {@link AutoTeleportRules}.
     */
    public static boolean autoTeleportUnlocked(int level) {
        // Not clamped: any level of 2 or more unlocks, including values above the cap.
        return level >= AUTO_TELEPORT_MIN_LEVEL;
    }

    /** Points needed to reach the next level against the ACTIVE table, or -1 at the cap. */
    public static int nextThreshold(int points, int[] table) {
        int level = level(points, table);
        // table[level] is the threshold of the following level. For example, 200 points is level
        // 3, so the next threshold is table[3] = 420.
        return level >= MAX_LEVEL ? -1 : table[level];
    }

    /** 0..1 progress toward the next level against the active table; 1.0 at the cap. */
    public static float progress(int points, int[] table) {
        int level = level(points, table);
        if (level >= MAX_LEVEL) return 1.0f;
        int from = table[level - 1];
        int to = table[level];
        // Relies on a strictly increasing table so to - from is never 0. For example, 200 points
        // gives (200 - 180) / (420 - 180) ≈ 0.083.
        return Math.max(0f, Math.min(1f, (float) (points - from) / (float) (to - from)));
    }

    /**
     * Adds bonded-time points. Negative deltas are ignored and the sum is clamped to the int range
     * so it can never overflow.
     */
    public static int add(int points, int delta) {
        // Widened to long before adding, so Integer.MAX_VALUE + 5 stays MAX_VALUE instead of
        // wrapping negative.
        long sum = (long) points + Math.max(0, delta);
        // The lower clamp also turns a negative starting total into 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, sum));
    }

    /**
     * Validates a config threshold override: must be length {@link #MAX_LEVEL}, start at 0, and be strictly
     * increasing. Returns a copy of the table, or of {@link #DEFAULT_THRESHOLDS} if anything is invalid.
     */
    public static int[] sanitizeThresholds(int[] value) {
        if (value == null || value.length != MAX_LEVEL || value[0] != 0) return DEFAULT_THRESHOLDS.clone();
        for (int i = 1; i < value.length; i++) {
            // Equal neighbours are rejected too, which keeps progress() from dividing by zero.
            if (value[i] <= value[i - 1]) return DEFAULT_THRESHOLDS.clone();
        }
        return value.clone();
    }

    /**
     * Validates a config recovery override: must be length {@link #MAX_LEVEL}, within 0..86400 seconds,
     * and monotonically non-increasing (more bonded never recovers slower). Returns a copy of the table,
     * or of {@link #DEFAULT_RECOVERY_SECONDS} if anything is invalid.
     */
    public static int[] sanitizeRecovery(int[] value) {
        if (value == null || value.length != MAX_LEVEL) return DEFAULT_RECOVERY_SECONDS.clone();
        for (int i = 0; i < value.length; i++) {
            // 86,400 seconds is one day, the longest recovery accepted.
            if (value[i] < 0 || value[i] > 86_400) return DEFAULT_RECOVERY_SECONDS.clone();
            // Equal neighbours pass; only a later level taking longer is rejected.
            if (i > 0 && value[i] > value[i - 1]) return DEFAULT_RECOVERY_SECONDS.clone();
        }
        return value.clone();
    }

    /** The estimated hours of following nearby needed to reach a level. */
    public static double hoursNearToReach(int level, int[] thresholds) {
        // Uses the constant rate, not any configured one. For example, level 5 needs 750 / 1 / 60
        // = 12.5 hours.
        return thresholds[clampLevel(level) - 1] / (double) POINTS_PER_MINUTE_NEAR / 60.0;
    }
}
