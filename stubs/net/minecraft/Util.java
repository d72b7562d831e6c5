// Stand-in of the host (Minecraft 1.21.1): small utilities, only what the mod and the stand-in call.
package net.minecraft;

public class Util {
    private Util() {
    }

    /** Monotonic milliseconds (not wall-clock time). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
