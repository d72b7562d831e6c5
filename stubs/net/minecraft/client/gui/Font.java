// Stand-in of the host (Minecraft 1.21.1): a fixed-width plain font, 6 px a character and 9 px a line.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Stand-in: every character is this wide (glyph plus spacing). */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text (whole characters) that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        if (count <= fit) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }
}
