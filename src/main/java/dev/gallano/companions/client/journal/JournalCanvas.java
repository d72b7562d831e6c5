/*
 * Declares the drawing, text and entity-rendering operations the journal code issues, keeping it
 * independent of a concrete renderer; GuiFx.draw uses alpha, sprite and fill, changing alpha per
 * particle and resetting it to its base value afterwards.
 */
package dev.gallano.companions.client.journal;

public interface JournalCanvas {

    void push();

    void pop();

    void translate(float dx, float dy);

    void scale(float sx, float sy);

    void alpha(float alpha);

    void fill(int x1, int y1, int x2, int y2, int color);

    void book(int x, int y);

    void sprite(JournalSprites sprite, int x, int y);

    void spritePart(JournalSprites sprite, int srcX, int srcY, int srcW, int srcH, int x, int y);

    int textWidth(String text);

    String trim(String text, int maxWidth);

    void text(String text, int x, int y, int color, boolean shadow);

    void petIcon(PetRow row, int x, int y);

    boolean entityAvailable(PetRow row);

    boolean entity(PetRow row, int x, int y, int w, int h, float scale,
                   float yaw, float pitch, float lookX, float lookY, float ticks);

    boolean hasPortrait(PetRow row);

    void portrait(PetRow row, int x, int y, int w, int h);

    void renameField(int x, int y, int w);
}
