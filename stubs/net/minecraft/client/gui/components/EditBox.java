// Stand-in of the host (Minecraft 1.21.1): a single-line text field (value, cursor, selection, typing, editing keys), only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox {
    private static final int BORDER_COLOR_FOCUSED = 0xFFFFFFFF;
    private static final int BORDER_COLOR = 0xFFA0A0A0;
    private static final int BACKGROUND_COLOR = 0xFF000000;
    private static final int HIGHLIGHT_COLOR = 0xFF0000FF;
    private static final int CURSOR_COLOR = 0xFFD0D0D0;

    private final Font font;
    private int x;
    private int y;
    private int width;
    private final int height;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    /** The first character shown when the text is wider than the box. */
    private int displayPos;
    private boolean bordered = true;
    private boolean visible = true;
    private boolean focused;
    private int textColor = 0xFFE0E0E0;
    private long focusedTime = Util.getMillis();

    /**
     * The message argument is dropped in this stub, while the game's box passes it to its widget
     * base as the widget's message.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the max length); the cursor goes to the end with nothing selected. */
    public void setValue(String text) {
        // This stub has no filter and no responder, so any text is taken and nothing is notified;
        // the game's box tests its filter first and then calls its responder.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            moveCursorTo(Math.min(cursorPos, length), false);
        }
    }

    /** Moves the cursor; the selection end stays where it was. */
    public void setCursorPosition(int pos) {
        cursorPos = clamp(pos, 0, value.length());
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int pos) {
        highlightPos = clamp(pos, 0, value.length());
        scrollTo(highlightPos);
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) {
            setHighlightPos(cursorPos);
        }
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    /** Puts text in place of the selection, keeping only allowed characters and the max length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) {
            return;
        }
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                allowed.append(c);
            }
        }
        String inserted = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
    }

    /** Deletes the selection, else count characters from the cursor (negative: backwards). */
    public void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        // Here and in the arrow keys, steps count chars, so a surrogate pair takes two; the game's
        // box steps by code points.
        int other = clamp(cursorPos + count, 0, value.length());
        int start = Math.min(other, cursorPos);
        int end = Math.max(other, cursorPos);
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
    }

    /** Deletes from the cursor to the next word boundary in that direction (or the selection). */
    public void deleteWords(int direction) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        deleteChars(getWordPosition(direction) - cursorPos);
    }

    /** The position one word away from the cursor (direction -1 or 1). */
    public int getWordPosition(int direction) {
        int pos = cursorPos;
        if (direction < 0) {
            while (pos > 0 && value.charAt(pos - 1) == ' ') {
                pos--;
            }
            while (pos > 0 && value.charAt(pos - 1) != ' ') {
                pos--;
            }
        } else {
            while (pos < value.length() && value.charAt(pos) != ' ') {
                pos++;
            }
            while (pos < value.length() && value.charAt(pos) == ' ') {
                pos++;
            }
        }
        return pos;
    }

    /** Editing keys: Backspace, Delete, arrows, Home, End (Shift selects, Ctrl goes by words), Ctrl+A. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_A -> {
                if (!ctrl) {
                    return false;
                }
                moveCursorToEnd(false);
                setHighlightPos(0);
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (ctrl) {
                    deleteWords(-1);
                } else {
                    deleteChars(-1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (ctrl) {
                    deleteWords(1);
                } else {
                    deleteChars(1);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(ctrl ? getWordPosition(-1) : cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(ctrl ? getWordPosition(1) : cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            // Ctrl+C, Ctrl+X and Ctrl+V end here and return false in this stub, while the game's
            // box copies, cuts and pastes with them.
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /** A click inside the box puts the cursor at the character under the pointer (Shift extends the selection). */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || button != GLFW.GLFW_MOUSE_BUTTON_LEFT
                || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        int offset = (int) Math.floor(mouseX) - textX();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, Screen.hasShiftDown());
        return true;
    }

    /** Draws the border (when bordered), the visible part of the text, the selection and the blinking cursor. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        if (bordered) {
            // Plain fills in this stub; the game's box draws its frame and background from its
            // widget sprites.
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? BORDER_COLOR_FOCUSED : BORDER_COLOR);
            graphics.fill(x, y, x + width, y + height, BACKGROUND_COLOR);
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int tx = textX();
        int ty = bordered ? y + (height - 8) / 2 : y;
        if (!shown.isEmpty()) {
            graphics.drawString(font, shown, tx, ty, textColor, true);
        }
        int cursorInView = cursorPos - displayPos;
        int highlightInView = clamp(highlightPos - displayPos, 0, shown.length());
        boolean cursorShown = cursorInView >= 0 && cursorInView <= shown.length();
        int cursorX = cursorShown ? tx + font.width(shown.substring(0, cursorInView)) : tx + getInnerWidth();
        boolean blinkOn = focused && (Util.getMillis() - focusedTime) / 300L % 2L == 0L;
        // This stub always draws a bar, while the game's box draws an underscore when the cursor
        // sits at the end of text shorter than the max length.
        if (blinkOn && cursorShown) {
            graphics.fill(cursorX, ty - 1, cursorX + 1, ty + 1 + font.lineHeight, CURSOR_COLOR);
        }
        if (highlightInView != cursorInView && cursorShown) {
            int highlightX = tx + font.width(shown.substring(0, highlightInView));
            graphics.fill(Math.min(cursorX, highlightX), ty - 1, Math.max(cursorX, highlightX), ty + font.lineHeight,
                    HIGHLIGHT_COLOR);
        }
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFocused(boolean focused) {
        if (focused && !this.focused) {
            focusedTime = Util.getMillis();
        }
        this.focused = focused;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
        scrollTo(cursorPos);
    }

    private boolean canConsumeInput() {
        return visible && focused;
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }

    /** Moves the shown window of text so that pos is inside it. */
    private void scrollTo(int pos) {
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) {
            displayPos = pos;
            return;
        }
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > getInnerWidth()) {
            displayPos++;
        }
    }

    /** What chat accepts: no control characters, no DEL and no section sign. */
    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
