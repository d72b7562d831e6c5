package dev.gallano.companions.client.journal;

/** A pet's condition as the player reads it in the book. */
public enum PetStatus {
    /** Resting and ready to be summoned. */
    READY,
    /** Out in the world, loaded — close enough to see and call back. */
    NEARBY,
    /** Resting after a death; will be summonable again when the timer runs out. */
    RECOVERING,
    /** Out in the world but not currently loaded. */
    AWAY;

    /**
     * Classifies a pet from its recovery state and whether it is out and loaded.
     *
     * <p>Recovery wins: a pet whose timer is running is still in the journal, even if its entity is
     * somehow present. {@code RECOVERING} is reserved for the timer *running*; a pet whose timer has run
     * out but is not yet summoned again is {@code READY} and stays that way in the journal until the
     * player calls it back.
     */
    public static PetStatus of(int remainingSeconds, boolean awaitingRecall, boolean loaded) {
        // A running timer wins over every other flag.
        if (remainingSeconds > 0) {
            return RECOVERING;
        }
        // Once the timer is done, a pet still awaiting recall is READY even if an entity is
        // loaded.
        if (awaitingRecall) {
            return READY;
        }
        return loaded ? NEARBY : AWAY;
    }

    /** Whether the pet is in the journal rather than in the world. */
    public boolean resting() {
        // RosterView's RESTING filter and the last-seen text both depend on this pair.
        return this == READY || this == RECOVERING;
    }
}
