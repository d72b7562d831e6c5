// Stand-in of the host (Minecraft 1.21.1): what a chat component holds (literal text, a translation, ...).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Stand-in helper: the plain text of these contents (translations resolved through Language). */
    String getString();
}
