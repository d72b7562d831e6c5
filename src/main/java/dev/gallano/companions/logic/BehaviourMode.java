package dev.gallano.companions.logic;

import java.util.Locale;

/**
 * What a pet does when its keeper is not telling it otherwise.
 */
public enum BehaviourMode {

    /** Follow the keeper — the default. */
    FOLLOW,
    /** Freeze on the spot. */
    STAY,
    /** Roam around. */
    WANDER;

    /** This mode's bit in a mode mask. */
    public int bit() {
        // Tied to declaration order, so reordering the constants changes every stored mask. For
        // example, WANDER is 1 << 2 = 4.
        return 1 << ordinal();
    }

    public String id() {
        // Locale.ROOT keeps the id independent of the default locale. Saved ids come from constant
        // names, so renaming a constant makes old saves fall back to FOLLOW.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Resolves a saved id; unknown or missing ids fall back to {@link #FOLLOW}. */
    public static BehaviourMode byId(String id) {
        if (id != null) {
            for (BehaviourMode mode : values()) {
                if (mode.id().equals(id)) return mode;
            }
        }
        return FOLLOW;
    }

    /**
     * The wire codec, kept apart from {@link #byId} on purpose: saved data is forgiving, while an
     * index out of range yields {@code null} so the caller can reject it rather than clamp it.
     */
    public static BehaviourMode byOrdinal(int ordinal) {
        BehaviourMode[] modes = values();
        // Unlike byId, an out-of-range ordinal returns null rather than FOLLOW.
        return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : null;
    }

    /** The mask of several modes at once. */
    public static int mask(BehaviourMode... modes) {
        int mask = 0;
        // With no modes the mask is 0, which in() never matches.
        for (BehaviourMode mode : modes) mask |= mode.bit();
        return mask;
    }

    public boolean in(int mask) {
        return (mask & bit()) != 0;
    }

    /**
     * Only Follow moves a pet toward its keeper, which is why it is the only mode auto-teleport trusts.
     */
    public boolean allowsAutoTeleport() {
        return this == FOLLOW;
    }
}
