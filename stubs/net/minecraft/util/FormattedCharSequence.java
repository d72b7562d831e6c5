// Stand-in of the host (Minecraft 1.21.1): text laid out in visual order (here: plain text, no styles).
package net.minecraft.util;

public interface FormattedCharSequence {
    /** Stand-in helper: the plain characters of this sequence. */
    String text();

    static FormattedCharSequence forward(String text) {
        return new Plain(text);
    }

    record Plain(String text) implements FormattedCharSequence {
    }
}
