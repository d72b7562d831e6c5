/*
 * Checks TransferRules. offer returns the verdict of the first failed check in this order: owner,
 * self, online, dimension, distance, recovery, loaded, client support, then recipient room. accept
 * checks the addressee and expiry before running offer again.
 */
package dev.gallano.companions.logic;

import static dev.gallano.companions.logic.TransferRules.Verdict.*;
import static dev.gallano.companions.logic.TransferRules.accept;
import static dev.gallano.companions.logic.TransferRules.offer;
import static org.junit.jupiter.api.Assertions.*;

import dev.gallano.companions.logic.TransferRules.Facts;

import org.junit.jupiter.api.Test;

class TransferRulesTest {
    /**
     * GOOD passes every check and BAD fails every one. Each offer line below fixes one more fact
     * than the line before it.
     */
    private static final Facts GOOD = new Facts(true, false, true, true, 16.0, 4, 5, true, false, true);
    private static final Facts BAD = new Facts(false, true, false, false, 16.5, 5, 5, false, true, false);

    @Test
    void offerNamesTheFirstFailedCheck() {
        assertEquals(NOT_OWNER, offer(BAD));
        assertEquals(SELF, offer(new Facts(true, true, false, false, 16.5, 5, 5, false, true, false)));
        assertEquals(OFFLINE, offer(new Facts(true, false, false, false, 16.5, 5, 5, false, true, false)));
        assertEquals(OTHER_DIMENSION, offer(new Facts(true, false, true, false, 16.5, 5, 5, false, true, false)));
        // 16.5 blocks is too far, while 16.0 passes the distance check.
        assertEquals(TOO_FAR, offer(new Facts(true, false, true, true, 16.5, 5, 5, false, true, false)));
        assertEquals(RECOVERING, offer(new Facts(true, false, true, true, 16.0, 5, 5, false, true, false)));
        assertEquals(PET_NOT_LOADED, offer(new Facts(true, false, true, true, 16.0, 5, 5, false, false, false)));
        assertEquals(NO_CLIENT_SUPPORT, offer(new Facts(true, false, true, true, 16.0, 5, 5, true, false, false)));
        // Five of five slots is full, while GOOD's four of five still leaves room.
        assertEquals(RECIPIENT_FULL, offer(new Facts(true, false, true, true, 16.0, 5, 5, true, false, true)));
        assertEquals(OK, offer(GOOD), "16 blocks and one slot left are still fine");
    }

    @Test
    void acceptChecksAddresseeThenExpiryThenReRunsTheOffer() {
        long at = 1_000_000;
        // The addressee check comes first, even though the offer has expired and the facts are
        // bad.
        assertEquals(NOT_FOR_YOU, accept(false, at, at + 999_999, BAD));
        assertEquals(EXPIRED, accept(true, at, at + 60_001, BAD));
        // Exactly OFFER_MS after the offer is still in time, while 60,001 ms is expired.
        assertEquals(OK, accept(true, at, at + TransferRules.OFFER_MS, GOOD));
        // Once the addressee and expiry checks pass, offer runs again, so bad facts still fail
        // with their own verdict.
        assertEquals(NOT_OWNER, accept(true, at, at + TransferRules.OFFER_MS, BAD));
    }
}
