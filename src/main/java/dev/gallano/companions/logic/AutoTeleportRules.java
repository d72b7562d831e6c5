package dev.gallano.companions.logic;

/**
 * Auto-teleport moves a pet without being asked, so it is decided BEFORE it can act. Pure: facts
 * in, verdict out, and the saved {@code autoTeleport} switch is simply one of the facts.
 */
public final class AutoTeleportRules {

    /** Past this distance in blocks the pet is considered left behind. */
    public static final double RANGE = 40.0;

    /** No matter how far the gap grows, at most one snap per this window. */
    public static final long COOLDOWN_MS = 30_000L;

    /** Combat from either side within this window blocks an AUTOMATIC move. */
    public static final long COMBAT_WINDOW_MS = 5_000L;

    private AutoTeleportRules() {}

    public enum Verdict {
        TELEPORT,
        /** The saved switch is off. */
        DISABLED,
        /** Not yet a reward for this pet. */
        LOCKED,
        /** Stay and Wander exist to STOP movement; pulling them across the world defeats both. */
        NOT_FOLLOW,
        /** The recovery ceremony is in charge. */
        RECOVERING,
        /** Pet and keeper are in different dimensions. */
        OTHER_DIMENSION,
        /** Inside {@link #RANGE}: nothing to recover. */
        CLOSE_ENOUGH,
        IN_COMBAT,
        COOLDOWN,
        /** No position is stored yet — nothing safe to move to. */
        NO_SNAPSHOT
    }

    /** Everything the verdict needs, gathered from the pet, its keeper and its saved record. */
    public record Facts(
        boolean enabled, int level, BehaviourMode mode, boolean recovering, boolean sameDimension,
        double distance, boolean inCombat, long sinceLastMs, boolean restorable
    ) {}

    /**
     * Evaluated in this order deliberately: the first failure names the REAL reason.
     */
    public static Verdict decide(Facts f) {
        // The saved switch comes first so a player who turned it off is never told about locks or
        // distances.
        if (!f.enabled) return Verdict.DISABLED;
        if (!Affinity.autoTeleportUnlocked(f.level)) return Verdict.LOCKED;
        if (!f.mode.allowsAutoTeleport()) return Verdict.NOT_FOLLOW;
        if (f.recovering) return Verdict.RECOVERING;
        if (!f.sameDimension) return Verdict.OTHER_DIMENSION;
        // Distance is in blocks.
        if (f.distance <= RANGE) return Verdict.CLOSE_ENOUGH;
        if (f.inCombat) return Verdict.IN_COMBAT;
        // A negative sinceLastMs means there was no previous teleport.
        if (f.sinceLastMs >= 0 && f.sinceLastMs < COOLDOWN_MS) return Verdict.COOLDOWN;
        // Checked last, so a missing snapshot is reported only when everything else would allow
        // the move.
        if (!f.restorable) return Verdict.NO_SNAPSHOT;
        return Verdict.TELEPORT;
    }

    /**
     * True while either side fought within the window. A timestamp of 0 or less means "never".
     */
    public static boolean inCombat(long now, long lastHurtAt, long lastAttackAt) {
        // Strict less-than: a hit exactly 5,000 ms ago no longer counts as combat.
        return (lastHurtAt > 0 && now - lastHurtAt < COMBAT_WINDOW_MS)
            || (lastAttackAt > 0 && now - lastAttackAt < COMBAT_WINDOW_MS);
    }
}
