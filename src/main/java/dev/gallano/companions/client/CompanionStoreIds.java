package dev.gallano.companions.client;

import java.util.UUID;

/**
 * Shared client-side storage identities.
 */
final class CompanionStoreIds {
    /**
     * Constants only; this class is never instantiated.
     */
    private CompanionStoreIds() {
    }

    /**
     * Stable storage identity for visits without a current companion.
     */
    static final UUID NO_PET = new UUID(0L, 0L);
}
