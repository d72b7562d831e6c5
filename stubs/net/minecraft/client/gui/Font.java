// Stand-in of the host (Minecraft 1.21.1): a plain font with the usual glyph widths of the game's
// default font (most characters 6 px with their spacing, the narrow ones less) and 9 px a line.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /** One character's advance: glyph plus spacing. */
    private static int advance(int codePoint) {
        return switch (codePoint) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 't', 'I', '[', ']', ' ' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '*', '"' -> 5;
            default -> 6;
        };
    }

    public int width(String text) {
        return text == null ? 0 : text.codePoints().map(Font::advance).sum();
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text (whole characters) that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            width += advance(codePoint);
            if (width > maxWidth) {
                break;
            }
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }
}
