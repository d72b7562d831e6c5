package dev.gallano.companions.network;

/**
 * What a journal {@link PetCommandPayload} asks for.
 */
public enum PetCommand {
    /** {@code value} is a {@code BehaviourMode} ordinal. */
    SET_MODE,
    /** {@code value != 0} sets it; anything else clears it. */
    SET_AUTO_TELEPORT,
    /** Offers the transfer for {@code companionId} to {@code target}. */
    TRANSFER_OFFER,
    /** {@code value == 0} declines; anything else accepts. */
    TRANSFER_REPLY;

    /** Resolves a wire id, or {@code null} for an unknown one. */
    public static PetCommand byId(int id) {
        PetCommand[] all = values();
        // Returns null instead of a fallback so an unknown verb can be refused. Reordering
        // constants changes each wire id.
        return id >= 0 && id < all.length ? all[id] : null;
    }
}
