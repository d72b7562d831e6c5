package dev.gallano.companions.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.client.journal.JournalCanvas;
import dev.gallano.companions.client.journal.JournalLayout;
import dev.gallano.companions.client.journal.JournalSprites;
import dev.gallano.companions.client.journal.JournalTheme;
import dev.gallano.companions.client.journal.PetRow;
import dev.gallano.companions.client.journal.PreviewPlan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The journal canvas over the game's {@link GuiGraphics}: the pose stack, the open alpha applied to
 * every fill, blit and text, the book and atlas textures, the font, and the live preview of the
 * selected pet. Rebound to the frame's graphics by {@link #begin} every frame.
 */
final class McJournalCanvas implements JournalCanvas {
    private static final ResourceLocation BOOK = ResourceLocation.fromNamespaceAndPath(
            ModdedTogetherCompanions.MOD_ID, "textures/gui/journal_book.png");
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            ModdedTogetherCompanions.MOD_ID, "textures/gui/journal_atlas.png");
    /** The book page sits at the top left of a 512×256 texture. */
    private static final int BOOK_TEXTURE_WIDTH = 512;
    private static final int BOOK_TEXTURE_HEIGHT = 256;
    private static final String ELLIPSIS = "\u2026";
    /** Pet icons are 16 px badges: the pet's initial on a colour picked from its type id. */
    private static final int ICON_SIZE = 16;
    private static final int[] ICON_COLORS = {
            0xFF8A5A3C, 0xFF5C7A46, 0xFF4E6E94, 0xFF9A5A10, 0xFF7A4E8C, 0xFF3A6C6C, 0xFFA0463C, 0xFF6E6E46,
    };
    /**
     * Width lookups are cached because the painter's word wrap measures every prefix of a line; past
     * this many entries the cache starts over rather than growing without bound.
     */
    private static final int WIDTH_CACHE_LIMIT = 1024;
    /** How far the pointer must be for the pet to turn fully toward it, as the inventory doll reads it. */
    private static final float LOOK_DISTANCE = 40F;

    private final Font font;
    private final Function<UUID, LivingEntity> previews;
    private final Map<String, Integer> widths = new HashMap<>();

    private GuiGraphics graphics;
    private EditBox renameBox;
    private int mouseX;
    private int mouseY;
    private float alpha = 1F;

    McJournalCanvas(Font font, Function<UUID, LivingEntity> previews) {
        this.font = font;
        this.previews = previews;
    }

    /** Binds this frame's graphics and rename box; the mouse is in page coordinates. */
    void begin(GuiGraphics graphics, EditBox renameBox, int mouseX, int mouseY) {
        this.graphics = graphics;
        this.renameBox = renameBox;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.alpha = 1F;
    }

    /** Drops the measured widths; called when the screen goes away. */
    void clearCaches() {
        widths.clear();
    }

    @Override
    public void push() {
        graphics.pose().pushPose();
    }

    @Override
    public void pop() {
        graphics.pose().popPose();
    }

    @Override
    public void translate(float dx, float dy) {
        graphics.pose().translate(dx, dy, 0F);
    }

    @Override
    public void scale(float sx, float sy) {
        graphics.pose().scale(sx, sy, 1F);
    }

    @Override
    public void alpha(float alpha) {
        this.alpha = Math.max(0F, Math.min(1F, alpha));
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, faded(color));
    }

    @Override
    public void book(int x, int y) {
        blit(BOOK, x, y, JournalLayout.WIDTH, JournalLayout.HEIGHT, 0, 0, JournalLayout.WIDTH, JournalLayout.HEIGHT,
                BOOK_TEXTURE_WIDTH, BOOK_TEXTURE_HEIGHT);
    }

    @Override
    public void sprite(JournalSprites sprite, int x, int y) {
        blit(ATLAS, x, y, sprite.width, sprite.height, sprite.u, sprite.v, sprite.width, sprite.height,
                JournalSprites.ATLAS_WIDTH, JournalSprites.ATLAS_HEIGHT);
    }

    @Override
    public void spritePart(JournalSprites sprite, int srcX, int srcY, int srcW, int srcH, int x, int y) {
        blit(ATLAS, x, y, srcW, srcH, sprite.u + srcX, sprite.v + srcY, srcW, srcH,
                JournalSprites.ATLAS_WIDTH, JournalSprites.ATLAS_HEIGHT);
    }

    @Override
    public int textWidth(String text) {
        if (text == null || text.isEmpty()) return 0;
        Integer cached = widths.get(text);
        if (cached != null) return cached;
        if (widths.size() >= WIDTH_CACHE_LIMIT) widths.clear();
        int width = font.width(text);
        widths.put(text, width);
        return width;
    }

    /** The text as is when it fits, else cut with an ellipsis so the result still fits. */
    @Override
    public String trim(String text, int maxWidth) {
        if (text == null) return "";
        return textWidth(text) <= maxWidth ? text : cut(font, text, maxWidth);
    }

    /** Text too wide for maxWidth, cut with an ellipsis so the result fits. */
    static String cut(Font font, String text, int maxWidth) {
        int ellipsis = font.width(ELLIPSIS);
        // Too narrow even for the ellipsis: show what fits of the text itself.
        if (maxWidth <= ellipsis) return font.plainSubstrByWidth(text, Math.max(0, maxWidth));
        return font.plainSubstrByWidth(text, maxWidth - ellipsis) + ELLIPSIS;
    }

    @Override
    public void text(String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        int faded = faded(color);
        // The font draws an alpha below 4 as fully opaque, so an almost faded line is skipped instead.
        if ((faded >>> 24) < 4) return;
        graphics.drawString(font, text, x, y, faded, shadow);
    }

    @Override
    public void petIcon(PetRow row, int x, int y) {
        String type = row.typeId() == null ? "" : row.typeId();
        int color = ICON_COLORS[Math.floorMod(type.hashCode(), ICON_COLORS.length)];
        fill(x, y, x + ICON_SIZE, y + ICON_SIZE, JournalTheme.CARD_EDGE);
        fill(x + 1, y + 1, x + ICON_SIZE - 1, y + ICON_SIZE - 1, color);
        String label = row.typeLabel() == null || row.typeLabel().isEmpty() ? type : row.typeLabel();
        if (label.isEmpty()) return;
        String initial = new String(Character.toChars(Character.toUpperCase(label.codePointAt(0))));
        text(initial, x + (ICON_SIZE - textWidth(initial)) / 2, y + (ICON_SIZE - 8) / 2, JournalTheme.CREAM, true);
    }

    @Override
    public boolean entityAvailable(PetRow row) {
        return previews.apply(row.id()) != null;
    }

    /**
     * Draws the pet's preview entity standing with its feet at (cx, feet) inside the box (x1, y1)-(x2,
     * y2), squashed by (sx, sy) about its feet and turned toward the pointer the way the inventory's
     * paper doll follows the mouse. Returns false when there is nothing to draw.
     */
    @Override
    public boolean entity(PetRow row, int x1, int y1, int x2, int y2, float cx, float feet,
                          float sx, float sy, float lookX, float lookY) {
        LivingEntity entity = previews.apply(row.id());
        if (entity == null) return false;
        // Vanilla babies render at half scale; renderScale divides it back out so they fill the box.
        float entityScale = entity.isBaby() ? 0.5F : 1F;
        float scale = PreviewPlan.renderScale(entity.getBbHeight(), entity.getBbWidth(), entityScale);
        float angleX = (float) Math.atan(((x1 + x2) / 2F - lookX) / LOOK_DISTANCE);
        float angleY = (float) Math.atan(((y1 + y2) / 2F - lookY) / LOOK_DISTANCE);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(angleY * 20F * ((float) Math.PI / 180F));
        pose.mul(camera);

        // The scissor is in screen space, so the box goes through the book's pose first.
        Matrix4f m = graphics.pose().last().pose();
        int[] clip = new int[4];
        PreviewPlan.scissor(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31(), x1, y1, x2, y2, clip);

        double px = entity.getX(), py = entity.getY(), pz = entity.getZ();
        float yRot = entity.getYRot(), xRot = entity.getXRot();
        // Face the viewer and follow the pointer; the preview is a client-only copy, so turning it
        // for the draw and back is harmless.
        entity.moveTo(px, py, pz, 180F + angleX * 40F, -angleY * 20F);
        graphics.enableScissor(clip[0], clip[1], clip[2], clip[3]);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(cx, feet, 0F);
            graphics.pose().scale(sx, sy, 1F);
            InventoryScreen.renderEntityInInventory(graphics, 0F, 0F, scale, new Vector3f(), pose, camera, entity);
            return true;
        } catch (RuntimeException e) {
            ModdedTogetherCompanions.LOGGER.debug("Pet Journal: the preview of {} could not be drawn", row.name(), e);
            return false;
        } finally {
            graphics.pose().popPose();
            graphics.disableScissor();
            entity.moveTo(px, py, pz, yRot, xRot);
        }
    }

    @Override
    public boolean hasPortrait(PetRow row) {
        return PortraitStore.get(row.id()) != null;
    }

    /** The saved portrait, scaled to fit the box without distortion and centred in it. */
    @Override
    public void portrait(PetRow row, int x, int y, int w, int h) {
        PortraitStore.Portrait portrait = PortraitStore.get(row.id());
        if (portrait == null || portrait.width() <= 0 || portrait.height() <= 0) return;
        float fit = Math.min(w / (float) portrait.width(), h / (float) portrait.height());
        int dw = Math.max(1, Math.round(portrait.width() * fit));
        int dh = Math.max(1, Math.round(portrait.height() * fit));
        blit(portrait.texture(), x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, 0, 0,
                portrait.width(), portrait.height(), portrait.width(), portrait.height());
    }

    /** Places the screen's rename box on the page and draws it. */
    @Override
    public void renameField(int x, int y, int w) {
        if (renameBox == null) return;
        renameBox.setX(x);
        renameBox.setY(y);
        renameBox.setWidth(w);
        renameBox.render(graphics, mouseX, mouseY, 0F);
    }

    private void blit(ResourceLocation texture, int x, int y, int w, int h, int u, int v, int uw, int vh,
                      int textureWidth, int textureHeight) {
        RenderSystem.enableBlend();
        graphics.setColor(1F, 1F, 1F, alpha);
        graphics.blit(texture, x, y, w, h, u, v, uw, vh, textureWidth, textureHeight);
        graphics.setColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

    /** The colour with the current alpha multiplied into its own. */
    private int faded(int color) {
        if (alpha >= 1F) return color;
        int a = Math.round((color >>> 24) * alpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
