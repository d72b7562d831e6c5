package dev.gallano.companions.logic;

/**
 * Human-readable durations: seconds below a minute, otherwise whole minutes rounded UP.
 */
public final class DurationText {

    private DurationText() {}

    public static String of(int seconds) {
        if (seconds <= 0) return "0 s";
        if (seconds < 60) return seconds + " s";
        // Rounds up. For example, 60 s shows "1 min" and 61 s shows "2 min".
        return ((seconds + 59) / 60) + " min";
    }
}
