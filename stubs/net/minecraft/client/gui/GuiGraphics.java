// Stand-in of the host (Minecraft 1.21.1): the GUI drawing surface; nothing is drawn, each text, fill and blit becomes a frame-log line with its GUI position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Scissor rectangles {minX, minY, maxX, maxY} in GUI pixels, innermost last. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();
    private float red = 1.0F;
    private float green = 1.0F;
    private float blue = 1.0F;
    private float alpha = 1.0F;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.guiWidth();
    }

    public int guiHeight() {
        return minecraft.guiHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Hands what was drawn so far to the frame. */
    public void flush() {
        bufferSource.endBatch();
    }

    /** The shader colour the following blits are multiplied by (its alpha shows only with blending on). */
    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /** Clips what follows to the rectangle, in GUI pixels (the pose does not apply), within any outer one. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] rect = {minX, minY, maxX, maxY};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            rect = new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]), Math.min(maxX, outer[2]),
                    Math.min(maxY, outer[3])};
            rect[2] = Math.max(rect[0], rect[2]);
            rect[3] = Math.max(rect[1], rect[3]);
        }
        scissors.addLast(rect);
    }

    public void disableScissor() {
        if (scissors.pollLast() == null) {
            throw new IllegalStateException("Scissor stack underflow");
        }
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        float[] box = box(minX, minY, maxX, maxY);
        if (visible(box)) {
            bufferSource.draw("fill " + num(box[0]) + "," + num(box[1]) + " to " + num(box[2]) + "," + num(box[3])
                    + " color " + hex(color));
        }
    }

    /** A width x height part of the texture at (uOffset, vOffset), drawn 1:1. */
    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, uOffset, vOffset, width, height, textureWidth, textureHeight);
    }

    /** The uWidth x vHeight part of the texture at (uOffset, vOffset), stretched over width x height. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        float[] box = box(x, y, x + width, y + height);
        if (!visible(box)) {
            return;
        }
        float shown = RenderSystem.isBlendEnabled() ? alpha : 1.0F;
        String tint = red != 1.0F || green != 1.0F || blue != 1.0F
                ? " tint " + num(red) + "," + num(green) + "," + num(blue) : "";
        bufferSource.draw("blit " + texture + " at " + num(box[0]) + "," + num(box[1]) + " size "
                + num(box[2] - box[0]) + "x" + num(box[3] - box[1]) + " uv " + num(uOffset) + "," + num(vOffset)
                + " " + uWidth + "x" + vHeight + (shown < 1.0F ? " alpha " + num(shown) : "") + tint);
    }

    /** Returns the x just past the text (plus one for the shadow), as the game does. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int width = font.width(text);
        float[] box = box(x, y, x + width, y + font.lineHeight);
        if (visible(box)) {
            texts.add(text);
            bufferSource.draw("text \"" + text + "\" at " + num(box[0]) + "," + num(box[1]) + " color " + hex(color)
                    + (dropShadow ? " shadow" : ""));
        }
        return x + width + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    /** The lines next to the mouse, kept on screen, each recorded as a tooltip line. */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        int height = lines.size() * 10 - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > guiWidth() - 4) {
            x = Math.max(4, mouseX - 16 - width);
        }
        if (y + height > guiHeight() - 4) {
            y = guiHeight() - height - 4;
        }
        y = Math.max(4, y);
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 400.0F);
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i).text();
            float[] at = box(x, y + i * 10, x, y + i * 10);
            texts.add(text);
            bufferSource.draw("tooltip \"" + text + "\" at " + num(at[0]) + "," + num(at[1]));
        }
        pose.popPose();
    }

    /** Stand-in helper: the texts drawn through this GuiGraphics so far, in order. */
    public List<String> drawnTexts() {
        return Collections.unmodifiableList(texts);
    }

    /** The rectangle through the pose, as {minX, minY, maxX, maxY}. */
    private float[] box(float x1, float y1, float x2, float y2) {
        Matrix4f matrix = pose.last().pose();
        Vector3f a = matrix.transformPosition(x1, y1, 0.0F, new Vector3f());
        Vector3f b = matrix.transformPosition(x2, y2, 0.0F, new Vector3f());
        Vector3f c = matrix.transformPosition(x1, y2, 0.0F, new Vector3f());
        Vector3f d = matrix.transformPosition(x2, y1, 0.0F, new Vector3f());
        return new float[] {
                Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
                Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)), Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y))};
    }

    /** False when the scissor cuts the whole rectangle away. */
    private boolean visible(float[] box) {
        int[] rect = scissors.peekLast();
        return rect == null || (box[2] > rect[0] && box[0] < rect[2] && box[3] > rect[1] && box[1] < rect[3]);
    }

    private static String hex(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }

    /** Numbers as the frame log shows them: whole when whole, else up to two decimals. */
    static String num(float value) {
        float rounded = Math.round(value * 100.0F) / 100.0F;
        if (rounded == Math.rint(rounded)) {
            return Integer.toString((int) rounded);
        }
        return String.format(Locale.ROOT, "%.2f", rounded).replaceAll("0$", "");
    }
}
