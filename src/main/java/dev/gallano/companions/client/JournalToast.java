package dev.gallano.companions.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.gallano.companions.ModdedTogetherCompanions;
import dev.gallano.companions.client.journal.JournalSprites;
import dev.gallano.companions.client.journal.JournalTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The journal's corner toast: a parchment slip with a seal, a title and a body line, shown for five
 * seconds. Happy news (an offer, a pet ready again) carries the green seal, a pet that fled the red
 * one.
 */
final class JournalToast implements Toast {
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            ModdedTogetherCompanions.MOD_ID, "textures/gui/journal_atlas.png");
    private static final long DISPLAY_MS = 5_000L;
    /** The text starts right of the seal: 8 px margin, the 11 px seal, 7 px gap. */
    private static final int TEXT_X = 26;
    private static final int MIN_WIDTH = 160;
    /**
     * Longer lines are cut with an ellipsis rather than growing the slip past a third of a small
     * screen's width.
     */
    private static final int MAX_WIDTH = 260;
    private static final int HEIGHT = 32;

    private final Component title;
    private final Component body;
    private final boolean happy;
    private final int width;

    JournalToast(Component title, Component body, boolean happy) {
        this.title = title;
        this.body = body;
        this.happy = happy;
        // Sized once from the text, as the slip must not change width while it shows.
        Font font = Minecraft.getInstance().font;
        int text = Math.max(font.width(title.getString()), font.width(body.getString()));
        this.width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, TEXT_X + text + 8));
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toasts, long timeSinceLastVisible) {
        Font font = toasts.getMinecraft().font;
        // Edge, paper, and a lit strip along the top, in the journal's toast colours.
        graphics.fill(0, 0, width, HEIGHT, JournalTheme.TOAST_EDGE);
        graphics.fill(1, 1, width - 1, HEIGHT - 1, JournalTheme.TOAST_PAPER);
        graphics.fill(1, 1, width - 1, 3, JournalTheme.TOAST_PAPER_LIT);
        JournalSprites seal = happy ? JournalSprites.SEAL_OK : JournalSprites.SEAL_FAIL;
        RenderSystem.enableBlend();
        graphics.blit(ATLAS, 8, (HEIGHT - seal.height) / 2, seal.u, seal.v, seal.width, seal.height,
                JournalSprites.ATLAS_WIDTH, JournalSprites.ATLAS_HEIGHT);
        RenderSystem.disableBlend();
        int textWidth = width - TEXT_X - 6;
        graphics.drawString(font, fit(font, title.getString(), textWidth), TEXT_X, 7,
                happy ? JournalTheme.STATUS_NEARBY : JournalTheme.LABEL_RED_SHADOW, false);
        graphics.drawString(font, fit(font, body.getString(), textWidth), TEXT_X, 18, JournalTheme.TEXT_SOFT, false);
        return timeSinceLastVisible >= DISPLAY_MS ? Visibility.HIDE : Visibility.SHOW;
    }

    /** The text as is when it fits, else cut to fit with an ellipsis. */
    private static String fit(Font font, String text, int maxWidth) {
        return font.width(text) <= maxWidth ? text : McJournalCanvas.cut(font, text, maxWidth);
    }
}
