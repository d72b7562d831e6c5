package dev.gallano.companions.logic;

/**
 * Handing a pet to another player. Every constraint on a transfer is enforced HERE, as pure rules.
 */
public final class TransferRules {

    /** How close the two players must stand for the hand-off. */
    public static final double RANGE = 16.0;

    /** An unanswered offer times out after this long. */
    public static final long OFFER_MS = 60_000L;

    private TransferRules() {}

    /**
     * The outcome of an offer or an accept; the FIRST failed check is the one named.
     */
    public enum Verdict {
        OK,
        NOT_OWNER,
        SELF,
        OFFLINE,
        OTHER_DIMENSION,
        TOO_FAR,
        RECIPIENT_FULL,
        PET_NOT_LOADED,
        /** The recovery ceremony is in charge of this pet. */
        RECOVERING,
        /** The other player's client lacks the journal. */
        NO_CLIENT_SUPPORT,
        EXPIRED,
        /** The offer exists but is addressed to someone else. */
        NOT_FOR_YOU
    }

    /** Facts gathered by the caller. Everything the rules below decide on is in here, nothing else. */
    public record Facts(
        boolean giverOwnsPet,
        boolean samePlayer,
        boolean recipientOnline,
        boolean sameDimension,
        double distance,
        int recipientPets,
        int maxPets,
        boolean petLoaded,
        boolean petRecovering,
        boolean recipientHasJournal
    ) {}

    /** Can an offer be made right now? */
    public static Verdict offer(Facts f) {
        if (!f.giverOwnsPet) return Verdict.NOT_OWNER;
        if (f.samePlayer) return Verdict.SELF;
        if (!f.recipientOnline) return Verdict.OFFLINE;
        if (!f.sameDimension) return Verdict.OTHER_DIMENSION;
        // Distance is in blocks.
        if (f.distance > RANGE) return Verdict.TOO_FAR;
        if (f.petRecovering) return Verdict.RECOVERING;
        if (!f.petLoaded) return Verdict.PET_NOT_LOADED;
        // A recipient without the journal could not see or manage the pet they were handed.
        if (!f.recipientHasJournal) return Verdict.NO_CLIENT_SUPPORT;
        // A recipient already at the pet limit refuses another.
        if (f.recipientPets >= f.maxPets) return Verdict.RECIPIENT_FULL;
        return Verdict.OK;
    }

    /**
     * Can an offer that EXISTS be accepted? Re-runs {@link #offer}'s checks because the world may have
     * moved on since it was made.
     */
    public static Verdict accept(boolean offerForThisPlayer, long offeredAt, long now, Facts f) {
        // The addressee is checked before expiry, so a stranger always gets NOT_FOR_YOU even on a
        // stale offer.
        if (!offerForThisPlayer) return Verdict.NOT_FOR_YOU;
        // Strictly greater: an accept exactly 60,000 ms after the offer still goes through.
        if (now - offeredAt > OFFER_MS) return Verdict.EXPIRED;
        return offer(f);
    }
}
