package dev.gallano.companions.network;

/**
 * Actions the keeper can trigger on a companion from the journal.
 */
public enum CompanionAction {
    /** Call the companion to its keeper. */
    WHISTLE,
    /** Send the companion home. */
    SEND_HOME,
    /** Set the companion's home where it stands. */
    SET_HOME,
    /** Break the bond. */
    DISOWN;

    /** Resolves a wire id; unknown ids fall back to {@link #WHISTLE}. */
    public static CompanionAction byId(int id) {
        CompanionAction[] values = values();
        // Unknown ids become WHISTLE rather than being rejected, unlike PetCommand.byId, which
        // returns null. The ordinal is the wire id, so reordering constants changes what the
        // client's ids mean.
        return id >= 0 && id < values.length ? values[id] : WHISTLE;
    }
}
