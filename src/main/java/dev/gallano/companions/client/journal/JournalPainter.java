/*
 * Draws the companion journal screen each frame through canvas primitives, and maps pointer
 * positions back onto the same fixed layout. Each frame, `layout` must run before `paint`: it
 * stores the book alpha and fills the shared `JournalView`, and `paint` then applies that
 * transform and alpha. `paint` draws the tabs, the book, the left-page list, and then exactly one
 * right-page mode, chosen from the state flags in a fixed priority order. `hitTest` walks the same
 * coordinates in a similar priority and leaves its answer in the public `hitTarget` and `hitRow`
 * fields. All text measuring goes through the canvas, with two small round-robin caches for
 * trimmed and wrapped strings.
 */
package dev.gallano.companions.client.journal;

import dev.gallano.companions.logic.Affinity;
import dev.gallano.companions.logic.BehaviourMode;
import dev.gallano.companions.logic.DurationText;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints the journal each frame from a {@link JournalState} snapshot, using
 * only {@link JournalCanvas} primitives, and hit-tests the same layout.
 */
public final class JournalPainter {

    /** The four action buttons, in draw order. */
    private static final JournalState.Target[] ACTIONS = {
            JournalState.Target.WHISTLE, JournalState.Target.SEND_HOME,
            JournalState.Target.SET_HOME, JournalState.Target.DISOWN,
    };

    /** Filter tabs and their icons, top to bottom. */
    private static final JournalState.Target[] FILTER_TABS = new JournalState.Target[0];
    /**
     * Read in step with `FILTER_TABS` and `JournalLayout.FILTER_TAB_Y`, index for index, so for
     * every filter tab drawn, this array and the Y table need an entry at the same position.
     */
    private static final JournalSprites[] FILTER_ICONS = new JournalSprites[0];

    /** Main text ink. */
    private static final int PARCHMENT = JournalTheme.TEXT;

    /** Shadow under light button labels. */
    private static final int PARCHMENT_SHADOW = JournalTheme.LABEL_WOOD_SHADOW;

    /** The canvas; carries the per-frame transform and the open alpha. */
    private final JournalCanvas c;

    /** The book-space mapping for the current frame, reused across paints. */
    private final JournalView view = new JournalView();

    /** The book alpha computed by {@link #layout} and applied by {@link #paint}. */
    private float baseAlpha = 1f;

    /** What the last {@link #hitTest} landed on. */
    public JournalState.Target hitTarget = JournalState.Target.NONE;

    /** Table-row index {@link #hitTarget} refers to, or -1. */
    public int hitRow = -1;

    /**
     * The painter keeps this canvas for its whole life; every sprite, fill, transform and text
     * measurement below goes through it.
     */
    public JournalPainter(JournalCanvas canvas) {
        this.c = canvas;
    }

    /** The view the last {@link #layout} produced, for mouse mapping. */
    public JournalView view() {
        // The same object is refilled by every `layout` call, so a reference kept by a caller
        // always reflects the latest frame rather than a snapshot.
        return view;
    }

    /**
     * Computes this frame's book-space mapping from the gui size and the open
     * and close animations. The scale stays uniform at every point of
     * tweening.
     */
    public JournalView layout(JournalState s, int guiWidth, int guiHeight) {
        // Cached so that `paint` and every helper that dims or restores alpha can multiply against
        // this frame's value, instead of resetting to full opacity.
        baseAlpha = bookAlpha(s);
        // Lift offsets add up and scale factors multiply, so an open and a close running together
        // both contribute; for example, an open scale of 0.9 with a close scale of 0.95 gives
        // 0.855. Without motion the book stays at lift 0 and scale 1.
        float lift = 0f;
        float scale = 1f;
        if (s.motion) {
            // A negative `openedAt` or `closingAt` means that animation was never started;
            // otherwise the elapsed milliseconds since it began are fed to each curve.
            if (s.openedAt >= 0)
                { lift += Anim.OPEN_LIFT.at(s.now - s.openedAt);    scale *= Anim.OPEN_SCALE.at(s.now - s.openedAt); }
            if (s.closingAt >= 0)
                { lift += Anim.CLOSE_LIFT.at(s.now - s.closingAt);  scale *= Anim.CLOSE_SCALE.at(s.now - s.closingAt); }
        }
        // The same factor is passed for both axes, which is what keeps the book from stretching at
        // any point of the tween.
        return view.set(guiWidth, guiHeight, scale, scale, lift);
    }

    /**
     * The journal's alpha for one instant: the open fade times the close
     * fade, and zero while closing without motion.
     */
    public static float bookAlpha(JournalState s) {
        float alpha = 1f;
        // Opening without motion shows the book at full alpha at once, because the open curve is
        // only consulted when motion is on.
        if (s.motion && s.openedAt >= 0) alpha = Anim.OPEN_ALPHA.at(s.now - s.openedAt);
        // Closing always matters: with motion the close fade multiplies the open fade (0.8 times
        // 0.5 gives 0.4), and without motion the book vanishes immediately at zero.
        if (s.closingAt >= 0) alpha *= s.motion ? Anim.CLOSE_ALPHA.at(s.now - s.closingAt) : 0f;
        return alpha;
    }

    /**
     * Relies on `layout` having run for this frame, since the transform comes from `view` and the
     * fade from `baseAlpha`.
     */
    public void paint(JournalState s) {
        // Paired with the pop at the end; every draw in between inherits this transform.
        c.push();
        // The three transform steps place the book's centre point at the view's screen position,
        // scaled, so all later coordinates are book-space pixels with the book sprite at the
        // origin.
        c.translate(view.screenX, view.screenY);
        c.scale(view.scaleX, view.scaleY);
        c.translate(-JournalView.centerX(), -JournalView.centerY());
        c.alpha(baseAlpha);

        // Tabs are drawn before the book, so the book covers them wherever the two overlap.
        drawTabs(s);
        c.book(0, 0);
        drawHeader(s);
        drawSearch(s);
        drawSort(s);
        drawList(s);

        // The first flag that holds picks the right page: a pending offer beats the gift picker,
        // which beats help, the affinity chapter and the diary. The normal page and its action
        // buttons only appear when none of these apply, and `hitTest` follows the same ranking.
        if (s.offerText != null) drawOffer(s);
        else if (s.giving && s.selected != null) drawGive(s, s.selected);
        else if (s.help) drawHelp(s);
        else if (s.affinityPage) drawAffinityPage(s);
        else if (s.diary && s.selected != null) drawDiary(s, s.selected);
        else { drawRightPage(s); drawButtons(s); }

        // Effects and the toast come after all page content, so they sit above it.
        s.fx.draw(c, s.now, baseAlpha);
        drawToast(s);
        // Alpha is set back to full explicitly before the pop, so later drawing on the canvas
        // starts opaque.
        c.alpha(1f);
        c.pop();
    }

    /** The filter tabs plus the affinity, settings, help and motion switches. */
    private void drawTabs(JournalState s) {
        // A filter tab counts as active when the state's current filter is the one that tab stands
        // for.
        for (int i = 0; i < FILTER_TABS.length; i++) {
            JournalState.Target tab = FILTER_TABS[i];
            boolean active = s.filter == tab.filter();
            drawTab(s, tab, JournalLayout.FILTER_TAB_Y[i], active, FILTER_ICONS[i]);
        }
        drawTab(s, JournalState.Target.TAB_AFFINITY, JournalLayout.AFFINITY_TAB_Y, s.affinityPage,
                JournalSprites.T_AFFINITY);
        // Without the newer server support, the auto tab is drawn at 55% of the book alpha and
        // always shows its off icon, whatever `autoTeleport` says.
        if (!s.serverV2) c.alpha(baseAlpha * 0.55f);
        drawTab(s, JournalState.Target.TAB_AUTO, JournalLayout.AUTO_TAB_Y, false,
                s.serverV2 && s.autoTeleport ? JournalSprites.T_AUTO_ON : JournalSprites.T_AUTO_OFF);
        // Restores the book alpha so the tabs after the auto tab are not dimmed.
        c.alpha(baseAlpha);
        drawTab(s, JournalState.Target.TAB_TOASTS, JournalLayout.TOASTS_TAB_Y, false,
                s.toasts ? JournalSprites.T_TOASTS_ON : JournalSprites.T_TOASTS_OFF);
        drawTab(s, JournalState.Target.TAB_CLOSE, JournalLayout.CLOSE_TAB_Y, false,
                s.closeOnWhistle ? JournalSprites.T_CLOSE_ON : JournalSprites.T_CLOSE_OFF);
        drawTab(s, JournalState.Target.TAB_HELP, JournalLayout.HELP_TAB_Y, s.help, JournalSprites.T_HELP);
        drawTab(s, JournalState.Target.TAB_MOTION, JournalLayout.MOTION_TAB_Y, false,
                s.motion ? JournalSprites.T_MOTION_ON : JournalSprites.T_MOTION_OFF);
    }

    /** One tab tile with its icon; the active tab reaches further out. */
    private void drawTab(JournalState s, JournalState.Target tab, int y, boolean active,
                         JournalSprites icon) {
        // The tile slides out by `ext` pixels. While the reach animation plays, the active tab
        // uses the curve's distance from its rest value, so `ext` settles to 0. An idle tab under
        // the pointer pokes out by 1 pixel, and an active tab without motion stays at 0.
        boolean hover = s.hover == tab;
        int ext = 0;
        if (active && s.motion && s.filterAt >= 0)
            ext = Math.round(Anim.TAB_REACH.at(s.now - s.filterAt) - Anim.TAB_REACH.rest());
        else if (!active && hover)
            ext = 1;
        JournalSprites sprite = active ? JournalSprites.TAB_ACTIVE
                : hover ? JournalSprites.TAB_HOVER : JournalSprites.TAB_IDLE;
        // each tile's terminal width
        int reach = active ? JournalLayout.TAB_ACTIVE_REACH : JournalLayout.TAB_IDLE_REACH;
        // `reach` is the tile's right edge offset from `TAB_X`; active tiles reach further than
        // idle ones.
        c.sprite(sprite, JournalLayout.TAB_X + ext, y);
        // Centres an 11-wide box between the hit strip's left edge and the tile's right end, then
        // follows the slide. For example, with `TAB_HIT_X` 0, `TAB_X` 4 and reach 30, the icon
        // lands at (34 - 11) / 2 = 11 plus `ext`.
        int iconX = JournalLayout.TAB_HIT_X + (JournalLayout.TAB_X + reach - JournalLayout.TAB_HIT_X - 11) / 2 + ext;
        c.sprite(icon, iconX, y + 5);
        // The ring runs from just left of the hit strip to the tile's current right end, so it
        // grows with the slide.
        if (s.focus == tab) focusRing(JournalLayout.TAB_HIT_X - 1, y,
                JournalLayout.TAB_X + reach + ext - JournalLayout.TAB_HIT_X + 2, JournalLayout.TAB_H);
    }

    private void drawHeader(JournalState s) {
        JournalLabels l = s.labels;
        c.text(l.title, JournalLayout.TITLE_X, JournalLayout.TITLE_Y, PARCHMENT, false);

        // Capacity is clamped to at least one slot, so a zero or negative maximum still draws one
        // paw.
        int max = Math.max(1, s.maxPets);
        if (max <= 12) {
            // One paw per slot, filled for each pet kept.
            int x = JournalLayout.CAPACITY_RIGHT - (max * 8 - 1);
            // Paws sit 8 pixels apart and are right-aligned so the last one ends at
            // `CAPACITY_RIGHT`. For 5 slots, the row starts 39 pixels to the left and paws land at
            // -39, -31, -23, -15 and -7.
            for (int i = 0; i < max; i++)
                c.sprite(i < s.totalPets ? JournalSprites.PAW_ON : JournalSprites.PAW_OFF, x + i * 8,
                        JournalLayout.CAPACITY_Y);
        } else {
            // Above 12 slots the paw row is replaced by the prepared capacity text, right-aligned,
            // with one filled paw 10 pixels before it.
            String count = s.capacityText;
            int w = c.textWidth(count);
            c.text(count, JournalLayout.CAPACITY_RIGHT - w, JournalLayout.CAPACITY_Y, JournalTheme.TEXT_SOFT, false);
            c.sprite(JournalSprites.PAW_ON, JournalLayout.CAPACITY_RIGHT - w - 10, JournalLayout.CAPACITY_Y);
        }
    }

    private void drawSearch(JournalState s) {
        JournalLabels l = s.labels;
        // The hint shows only while the query is empty and the field is unfocused; a focused empty
        // field shows the caret instead.
        int textMax = 140;
        boolean empty = s.query.isEmpty();
        if (empty && !s.searchFocused) {
            c.text(trim(l.searchHint, textMax), JournalLayout.SEARCH_TEXT_X, JournalLayout.SEARCH_TEXT_Y,
                    JournalTheme.TEXT_FAINT, false);
        } else {
            String shown = s.query;
            // Drops leading characters until the rest fits in 140 pixels, so the end of a long
            // query (where the caret sits) stays visible. The text is measured again after each
            // dropped character.
            int start = 0;
            while (start < shown.length() && c.textWidth(shown.substring(start)) > textMax) start++;
            String visible = start == 0 ? shown : shown.substring(start);
            // The caret is visible during even 530 ms phases of `now`: at 1000 ms the phase is 1
            // and it is hidden, at 1100 ms the phase is 2 and it is shown.
            c.text(visible, JournalLayout.SEARCH_TEXT_X, JournalLayout.SEARCH_TEXT_Y, PARCHMENT, false);
            // Blinking caret after the visible text.
            if (s.searchFocused && (s.now / CARET_BLINK_MS & 1) == 0) {
                int caretX = JournalLayout.SEARCH_TEXT_X + c.textWidth(visible) + 1;
                // A 1-pixel-wide caret spanning book rows 38 to 48, one pixel after the visible
                // text.
                c.fill(caretX, 38, caretX + 1, 48, PARCHMENT);
            }
        }
        // The clear mark only exists for a non-empty query; `hitTest` matches it by treating any x
        // from 176 on as a clear click.
        if (!empty) {
            boolean hover = s.hover == JournalState.Target.CLEAR_SEARCH;
            c.text("x", 179, JournalLayout.SEARCH_TEXT_Y - (hover ? 1 : 0), hover ? PARCHMENT : JournalTheme.TEXT_SOFT,
                    false);
        }
        // The ring marks either typing focus or keyboard focus on the field.
        if (s.searchFocused || s.focus == JournalState.Target.SEARCH)
            focusRing(JournalLayout.SEARCH_X, JournalLayout.SEARCH_Y, JournalLayout.SEARCH_W, JournalLayout.SEARCH_H);
    }

    private void drawSort(JournalState s) {
        boolean hover = s.hover == JournalState.Target.SORT;
        // A press only shows while the pointer is still over the button, so dragging off it
        // returns to the normal sprite.
        boolean pressed = hover && s.pressed == JournalState.Target.SORT;
        c.sprite(pressed ? JournalSprites.SORT_PRESSED
                : hover ? JournalSprites.SORT_HOVER : JournalSprites.SORT_NORMAL,
                JournalLayout.SORT_X, JournalLayout.SORT_Y);
        // One icon per sort criterion.
        JournalSprites icon = switch (s.sort) {
            // The switch has no default and covers every sort criterion; a new criterion needs an
            // icon here before this compiles.
            case JOURNAL -> JournalSprites.I_SORT_JOURNAL;
            case NAME -> JournalSprites.I_SORT_NAME;
            case STATUS -> JournalSprites.I_SORT_STATUS;
            case TYPE -> JournalSprites.I_SORT_TYPE;
        };
        // The icon drops 1 pixel with the pressed sprite so the two move together.
        c.sprite(icon, 199, 38 + (pressed ? 1 : 0));
        if (s.focus == JournalState.Target.SORT) focusRing(JournalLayout.SORT_X, JournalLayout.SORT_Y,
                JournalLayout.SORT_W, JournalLayout.SORT_H);
    }

    private void drawList(JournalState s) {
        JournalLabels l = s.labels;
        // No pets at all shows the empty basket, while pets hidden by search or filter show the
        // no-match note. Both return before any row or scrollbar is drawn.
        if (s.totalPets == 0) {
            int bx = 82;
            c.sprite(JournalSprites.EMPTY_BASKET, bx, 76);
            centered(l.empty, 114, 124, PARCHMENT);
            wrappedCentered(l.emptyHint, 114, 138, 154, 3, JournalTheme.TEXT_SOFT);
            return;
        }
        if (s.rows.isEmpty()) {
            c.sprite(JournalSprites.I_SEARCH, 110, 88);
            centered(l.noMatch, 114, 104, PARCHMENT);
            wrappedCentered(l.noMatchHint, 114, 118, 154, 2, JournalTheme.TEXT_SOFT);
            return;
        }
        int selectedIndex = s.selectedIndex();
        // The last page shows fewer rows than fit. A scroll value past the end of the list gives a
        // negative count, and then no rows are drawn.
        int visible = Math.min(JournalLayout.VISIBLE_ROWS, s.rows.size() - s.scroll);
        for (int i = 0; i < visible; i++) {
            int index = s.scroll + i;
            drawRow(s, s.rows.get(index), index, JournalLayout.rowY(i), index == selectedIndex);
        }
        // The scrollbar only appears when the rows overflow, which also keeps `range` below at one
        // or more, so the division is defined.
        if (s.rows.size() > JournalLayout.VISIBLE_ROWS) {
            c.fill(JournalLayout.SCROLL_X, JournalLayout.LIST_Y, JournalLayout.SCROLL_X + JournalLayout.SCROLL_W,
                    JournalLayout.LIST_Y + JournalLayout.LIST_H, JournalTheme.SCROLL_TRACK_EDGE);
            c.fill(JournalLayout.SCROLL_X + 1, JournalLayout.LIST_Y + 1,
                    JournalLayout.SCROLL_X + JournalLayout.SCROLL_W - 1,
                    JournalLayout.LIST_Y + JournalLayout.LIST_H - 1, JournalTheme.SCROLL_TRACK);
            int range = s.rows.size() - JournalLayout.VISIBLE_ROWS;
            int travel = 158;
            // The knob moves over 158 pixels in proportion to how far the list is scrolled. With 4
            // hidden rows and a scroll of 2, it sits 79 pixels below the top of the list.
            int knobY = JournalLayout.LIST_Y + Math.round(travel * (s.scroll / (float) range));
            c.sprite(JournalSprites.SCROLL_KNOB, JournalLayout.SCROLL_X, knobY);
        }
    }

    private void drawRow(JournalState s, PetRow row, int index, int y, boolean selected) {
        // The pointer over either the row body or its star counts as hovering the row.
        boolean hovered = s.hoverRow == index
                && (s.hover == JournalState.Target.ROW || s.hover == JournalState.Target.STAR);
        // `dy` shifts every part of a pressed row down 1 pixel.
        boolean pressed = hovered && s.pressed == JournalState.Target.ROW && s.pressedRow == index;
        int x = JournalLayout.LIST_X;
        int dy = pressed ? 1 : 0;

        // Selection stamp: the row scales about its centre, with a fading
        // flash on top.
        c.push();
        // The stamp transform stays on the stack until the pop near the end, so the sprite, flash,
        // icon, texts and star all scale together; the focus ring is drawn after the pop and does
        // not.
        if (selected && s.motion && s.selectedAt >= 0) {
            float t = s.now - s.selectedAt;
            float sx = Anim.SELECT_SX.at(t);
            float sy = Anim.SELECT_SY.at(t);
            // The transform is skipped once both factors are back at 1, which is the common case
            // after the stamp ends.
            if (sx != 1f || sy != 1f) {
                // The stamp pivots at the row's middle (184 / 2 = 92, 20 / 2 = 10).
                float cx = x + JournalLayout.ROW_W / 2f, cy = y + JournalLayout.ROW_H / 2;
                c.translate(cx, cy); c.scale(sx, sy); c.translate(-cx, -cy);
            }
        }
        c.sprite(selected ? JournalSprites.ROW_SELECTED
                : hovered ? JournalSprites.ROW_HOVER : JournalSprites.ROW_NORMAL, x, y + dy);
        // The flash fades linearly with `k` going from 1 to 0: 55 ms after selection, `k` is 0.75
        // and the flash draws at three quarters of the book alpha.
        if (selected && s.motion && s.selectedAt >= 0 && s.now - s.selectedAt < 220) {
            // A flash over the freshly selected row, fading over 220ms.
            float k = 1f - (s.now - s.selectedAt) / 220f;
            c.alpha(baseAlpha * k);
            c.fill(x + 1, y + 1 + dy, x + JournalLayout.ROW_W - 1, y + JournalLayout.ROW_H - 2 + dy,
                    JournalTheme.SELECTION_FLASH);
            // Restores the book alpha so the rest of the row is not faded.
            c.alpha(baseAlpha);
        }

        // The icon's hop is anchored at the icon's base, so it hops and
        // squashes in place rather than drifting.
        float iconDy = 0f, iconSy = 1f;
        // The hop only runs while the row is hovered with motion on, and restarts from `hoverAt`.
        if (hovered && s.motion && s.hoverAt >= 0) {
            float t = s.now - s.hoverAt;
            iconDy = Anim.ICON_HOP_DY.at(t);
            iconSy = Anim.ICON_HOP_SY.at(t);
        }
        int ix = x + JournalLayout.ROW_ICON_X + 1;
        int iy = y + JournalLayout.ROW_ICON_Y + dy;
        // An idle icon is drawn without pushing a transform.
        if (iconDy == 0f && iconSy == 1f) {
            c.petIcon(row, ix, iy);
        } else {
            c.push();
            // The pivot is 8 pixels right of and 16 below the icon origin, shifted by the hop.
            // Width scales by the inverse of the height factor, so a stretch to 1.25 tall is
            // paired with 0.8 wide.
            c.translate(ix + 8, iy + 16 + iconDy);
            c.scale(1f / iconSy, iconSy);
            c.translate(-(ix + 8), -(iy + 16));
            c.petIcon(row, ix, iy);
            c.pop();
        }

        // The status text is right-aligned at `ROW_STATUS_RIGHT`, and its icon sits 11 pixels
        // before it, so both follow the text's width.
        int statusW = c.textWidth(row.statusShort());
        int statusX = x + JournalLayout.ROW_STATUS_RIGHT - statusW;
        c.text(row.statusShort(), statusX, y + JournalLayout.ROW_TEXT_Y + dy, statusColor(row.status()), false);
        c.sprite(statusIcon(row.status()), statusX - 11, y + 5 + dy);

        // Names stop short of the status; a known pet's mode icon sits
        // beside the status and takes its room from the name.
        int nameX = x + JournalLayout.ROW_NAME_X;
        // Leaves 14 pixels between the name and the status icon. `fullNameIfTruncated` repeats
        // this arithmetic to decide on tooltips, so the two must change together.
        int nameMax = statusX - 14 - nameX;
        if (row.extras().known()) {
            // The mode's ordinal indexes the three-entry icon array directly.
            int i = row.extras().mode().ordinal();
            c.sprite(MODE_ICONS[i], statusX - 22, y + 5 + dy);
            // The mode icon takes another 11 pixels from the name.
            nameMax -= 11;
        }
        c.text(trim(row.name(), nameMax), nameX, y + JournalLayout.ROW_TEXT_Y + dy, PARCHMENT, false);
        int starX = x + JournalLayout.ROW_STAR_X, starY = y + JournalLayout.ROW_STAR_Y + dy;
        if (row.favourite()) {
            // The star pops when it has just been turned on.
            float pop = 1f;
            // Only the row whose id matches `starId` pops; other favourites draw their star at
            // rest.
            if (s.motion && row.id().equals(s.starId) && s.starAt >= 0)
                pop = Anim.STAR_POP.at(s.now - s.starAt);
            if (pop != 1f) {
                c.push();
                // Scales about a point 4.5 pixels into the star on both axes, so the star grows in
                // place.
                c.translate(starX + 4.5f, starY + 4.5f); c.scale(pop, pop);
                c.translate(-(starX + 4.5f), -(starY + 4.5f));
                c.sprite(JournalSprites.I_STAR_ON, starX, starY);
                c.pop();
            } else c.sprite(JournalSprites.I_STAR_ON, starX, starY);
        } else if (hovered) {
            // An off star only appears on hover, and lifts 1 pixel when the pointer is on the star
            // itself.
            c.sprite(JournalSprites.I_STAR_OFF, starX, starY - (s.hover == JournalState.Target.STAR ? 1 : 0));
        }
        c.pop();
        // The ring marks the selected row only while keyboard focus is on the list.
        if (selected && s.focus == JournalState.Target.ROW)
            focusRing(x, y, JournalLayout.ROW_W, JournalLayout.ROW_H - 1);
    }

    private void drawRightPage(JournalState s) {
        JournalLabels l = s.labels;
        PetRow row = s.selected;
        // With no selection, the prompt only appears when pets exist; with none, the left page's
        // empty message stands alone.
        if (row == null) {
            if (s.totalPets > 0)
                wrappedCentered(l.noSelection, 381, 70, 84, 3, JournalTheme.TEXT_SOFT);
            return;
        }
        drawName(s, row);
        drawPreview(s, row);
        drawInfo(s, row);
        drawHome(s, row);
    }

    private void drawName(JournalState s, PetRow row) {
        // While renaming, the field frame is scaled vertically about its middle. The edit box only
        // appears once the unfold passes 0.9, and without motion the unfold is 1, so it shows at
        // once.
        if (s.renaming) {
            // The field unfolds vertically; the edit box appears once it is
            // nearly open.
            float unfold = s.motion && s.renameAt >= 0 ? Anim.UNFOLD_SY.at(s.now - s.renameAt) : 1f;
            c.push();
            float cy = JournalLayout.RENAME_Y + JournalLayout.RENAME_H / 2;
            c.translate(0, cy); c.scale(1f, unfold); c.translate(0, -cy);
            c.sprite(JournalSprites.FIELD_LEFT_FOCUS, JournalLayout.RENAME_X, JournalLayout.RENAME_Y);
            // The field is built from a left cap, 4-pixel middle steps, and a right cap at the far
            // end.
            for (int x = JournalLayout.RENAME_X + 4; x < JournalLayout.RENAME_X + JournalLayout.RENAME_W - 4; x += 4)
                c.sprite(JournalSprites.FIELD_MID_FOCUS, x, JournalLayout.RENAME_Y);
            c.sprite(JournalSprites.FIELD_RIGHT_FOCUS, JournalLayout.RENAME_X + JournalLayout.RENAME_W - 4,
                    JournalLayout.RENAME_Y);
            c.pop();
            if (unfold > 0.9f) c.renameField(250, 18, 158);
        } else {
            String name = trim(row.name(), JournalLayout.NAME_MAX_W);
            int w = c.textWidth(name);
            // The name settles on a fresh selection and jelly-squashes when
            // triggered.
            float dy = s.motion && s.selectedAt >= 0 ? Anim.NAME_DY.at(s.now - s.selectedAt) : 0f;
            // The name is drawn inside a transform anchored at the right page's centre, 24 pixels
            // down plus the settle offset, so the jelly squash scales it about that anchor.
            float jx = 1f, jy = 1f;
            if (s.motion && s.jellyAt >= 0) {
                jx = Anim.JELLY_SX.at(s.now - s.jellyAt);
                jy = Anim.JELLY_SY.at(s.now - s.jellyAt);
            }
            c.push();
            c.translate(JournalLayout.RIGHT_CENTER, 14 + 10 + dy);
            c.scale(jx, jy);
            // Offsets by half the width and 8 up, so the name sits centred on the anchor.
            c.text(name, -w / 2, -8, PARCHMENT, false);
            c.pop();
            boolean hover = s.hover == JournalState.Target.RENAME;
            // The pencil sits 4 pixels past the right end of the centred name (half its width
            // rounded up). `hitTest` recomputes this same position.
            int px = JournalLayout.RIGHT_CENTER + (w + 1) / 2 + 4;
            // When `canAct` is false, the pencil is dimmed and hovering does not raise it.
            c.alpha(baseAlpha * (s.canAct() ? 1f : 0.45f)); // dimmed while actions are unavailable
            c.sprite(JournalSprites.I_PENCIL, px, 15 - (hover && s.canAct() ? 1 : 0));
            c.alpha(baseAlpha);
            if (s.focus == JournalState.Target.RENAME) focusRing(px - 2, 13, 13, 13);
        }
        // The type line shows in both rename and normal modes.
        centered(trim(row.typeLine(), 148), JournalLayout.RIGHT_CENTER, JournalLayout.TYPE_Y, JournalTheme.TEXT_SOFT);

        // Diary and gift chips for a known pet; the gift hides while the
        // diary is open.
        if (row.extras().known()) {
            // Chips only appear for a known pet; the gift chip is left out while the diary is
            // open, and `hitTest` applies the same rule.
            drawChip(s, JournalState.Target.DIARY, JournalLayout.DIARY_CHIP_X, JournalLayout.DIARY_CHIP_Y, s.diary,
                    JournalSprites.I_DIARY);
            if (!s.diary) drawChip(s, JournalState.Target.GIVE, JournalLayout.GIVE_CHIP_X, JournalLayout.DIARY_CHIP_Y,
                    s.giving, JournalSprites.I_GIFT);
        }
    }

    private void drawChip(JournalState s, JournalState.Target t, int x, int y, boolean on,
                          JournalSprites icon) {
        // The on state outranks hover, and a press nudges both the chip and its icon down 1 pixel.
        boolean hover = s.hover == t;
        int dy = hover && s.pressed == t ? 1 : 0;
        c.sprite(on ? JournalSprites.CHIP_ON : hover ? JournalSprites.CHIP_HOVER : JournalSprites.CHIP_NORMAL,
                x, y + dy);
        c.sprite(icon, x + 2, y + 2 + dy);
        if (s.focus == t) focusRing(x, y, 14, 14);
    }

    private void drawPreview(JournalState s, PetRow row) {
        // `cx` is the preview's horizontal centre and `feet` the baseline the pet stands on; the
        // animations below change scale and vertical offset around them.
        float cx = JournalLayout.PREVIEW_X + JournalLayout.PREVIEW_W / 2f, feet = JournalLayout.PET_FEET_Y;
        float sx = 1f, sy = 1f, dy = 0f;
        boolean hidden = false;
        if (s.motion) {
            // A departure beat lasts 1080 ms: first the shrink-and-lift until `DEPART_END_MS`,
            // then hidden until 700 ms, then the arrival curves run on the time since 700. Lift
            // values are multiplied by 14 pixels and negated to move upward.
            if (s.beat == JournalState.Beat.DEPART && s.beatAt >= 0 && s.now - s.beatAt < 1080) {
                float t = s.now - s.beatAt;
                if (t < Anim.DEPART_END_MS) { // shrink-and-lift, squashing
                    sx = Anim.DEPART_SXZ.at(t) + Anim.departShiver(t);
                    sy = Anim.DEPART_SY.at(t);
                    dy = -Anim.DEPART_LIFT.at(t) * 14f;
                } else if (t < 700) {
                    hidden = true;
                } else { // a little stretched, easing to rest
                    float u = t - 700;
                    sx = Anim.ARRIVAL_SXZ.at(u);
                    sy = Anim.ARRIVAL_SY.at(u);
                    dy = -Anim.arrivalLift(u) * 14f;
                }
            } else {
                // Otherwise hop on a cheer or on a fresh selection.
                long since = s.beat == JournalState.Beat.CHEER && s.beatAt >= 0 ? s.beatAt : s.selectedAt;
                // A cheer hops from its beat time; otherwise the hop follows the last selection.
                // When both times are negative, the pet stays at rest.
                if (since >= 0) {
                    float t = s.now - since;
                    sx = Anim.HOP_SX.at(t); sy = Anim.HOP_SY.at(t); dy = Anim.HOP_DY.at(t);
                }
            }
        }

        // The affinity frame, drawn even while the pet is hidden.
        drawFrame(row);

        // The preview grows in with the book's alpha.
        if (hidden) return;
        // The book's open and close fade also scales the preview, so the pet grows and shrinks
        // with the book.
        float grow = Anim.smooth(baseAlpha);
        sx *= grow; sy *= grow;

        // `PreviewPlan` picks between the live entity, a saved portrait, a plate, or nothing,
        // based on the alpha, what the canvas can show for this row, and whether the diary is open
        // and not capturing.
        switch (PreviewPlan.decide(baseAlpha, c.entityAvailable(row), false, c.hasPortrait(row),
                s.diary && !s.capturing)) {
            case ENTITY -> {
                // `entity` returns false when it could not draw, and the plate stands in.
                if (!c.entity(row, JournalLayout.SCENE_X, JournalLayout.SCENE_Y,
                        JournalLayout.SCENE_X + JournalLayout.SCENE_W, JournalLayout.SCENE_Y + JournalLayout.SCENE_H,
                        cx, feet + dy, sx, sy, s.mouseX, s.mouseY))
                    drawPlate(row, cx, feet + dy); // the entity could not be drawn
            }
            case PORTRAIT -> c.portrait(row, JournalLayout.SCENE_X, JournalLayout.SCENE_Y,
                    JournalLayout.SCENE_W, JournalLayout.SCENE_H); // the saved likeness
            case PLATE -> drawPlate(row, cx, feet + dy);
            default -> { }
        }
        // The recovering wash covers the scene whichever branch drew, but a hidden pet returns
        // earlier and gets no wash.
        if (row.status() == PetStatus.RECOVERING) c.fill(JournalLayout.SCENE_X, JournalLayout.SCENE_Y,
                JournalLayout.SCENE_X + JournalLayout.SCENE_W, JournalLayout.SCENE_Y + JournalLayout.SCENE_H,
                JournalTheme.RECOVERING_WASH);
    }


    /** The affinity frame behind a known pet's preview; wood draws nothing. */
    private void drawFrame(PetRow row) {
        // Unknown pets get no frame.
        if (!row.extras().known()) return;
        JournalSprites frame = frameSprite(row.extras().frame());
        if (frame != null) c.sprite(frame, JournalLayout.PREVIEW_X - 1, JournalLayout.PREVIEW_Y - 1);
    }

    /** The preview frame a known pet earns; wood wears none. */
    public static JournalSprites frameSprite(Affinity.Frame frame) {
        // Wood maps to null, which `drawFrame` treats as drawing nothing.
        return switch (frame) {
            case WOOD -> null;
            case BRONZE -> JournalSprites.FRAME_BRONZE;
            case SILVER -> JournalSprites.FRAME_SILVER;
            case GOLD -> JournalSprites.FRAME_GOLD;
            case GOLD_SPARK -> JournalSprites.FRAME_GOLD_SPARK;
        };
    }

    /** The pet's icon on a plate, when there is no entity or portrait to show. */
    private void drawPlate(PetRow row, float cx, float feet) {
        // Centres the plate on `cx` with its bottom 3 pixels below the feet line.
        int px = Math.round(cx) - JournalSprites.PREVIEW_PLATE.width / 2;
        int py = Math.round(feet) - JournalSprites.PREVIEW_PLATE.height + 3;
        c.sprite(JournalSprites.PREVIEW_PLATE, px, py);
        c.push();
        // The icon is drawn at 1.5 times size, 11 right of and 5 below the plate's corner, by
        // drawing at the origin of the moved space.
        c.translate(px + 11, py + 5); c.scale(1.5f, 1.5f);
        c.petIcon(row, 0, 0);
        c.pop();
    }

    private void drawInfo(JournalState s, PetRow row) {
        // Draws the status, the affinity line for known pets, hearts, and last seen. Then at most
        // one of these follows: the waiting line, the uncertain line, or the mode chips, checked
        // in that order.
        int color = statusColor(row.status());
        c.sprite(statusIcon(row.status()), JournalLayout.INFO_X, JournalLayout.STATUS_Y);
        // The headline is limited to 76 pixels, starting at x 349.
        c.text(trim(row.statusHeadline(), 76), 349, 47, color, false);
        c.text(trim(row.statusSub(), JournalLayout.INFO_W), JournalLayout.INFO_X, JournalLayout.STATUS_SUB_Y,
                JournalTheme.TEXT_SOFT, false);
        if (row.extras().known()) drawAffinity(row);

        // Hearts by half points, up to ten; larger pools collapse to one
        // heart and a count.
        if (row.hasHealth()) {
            // Health is rounded and clamped at 0, and the maximum is rounded up to at least 1.
            // With health 7 and maximum 20 there are 10 hearts: 3 full, 1 half (value 1) and 6
            // empty. A maximum of 21 needs 11 hearts and switches to the single heart and text.
            int halves = Math.max(0, Math.round(row.health()));
            int maxHalves = Math.max(1, (int) Math.ceil(row.maxHealth()));
            int hearts = (maxHalves + 1) / 2;
            if (hearts <= 10) {
                for (int i = 0; i < hearts; i++) {
                    int value = halves - i * 2;
                    JournalSprites h = value >= 2 ? JournalSprites.H_FULL
                            : value == 1 ? JournalSprites.H_HALF : JournalSprites.H_EMPTY;
                    c.sprite(h, JournalLayout.INFO_X + i * 8, JournalLayout.HEALTH_Y);
                }
            } else {
                c.sprite(JournalSprites.H_FULL, JournalLayout.INFO_X, JournalLayout.HEALTH_Y);
                c.text(row.healthText(), JournalLayout.INFO_X + 10, JournalLayout.HEALTH_Y, PARCHMENT, false);
            }
        }

        // Last seen uses a pin icon and up to two wrapped lines of 76 pixels.
        c.sprite(JournalSprites.I_PIN, JournalLayout.INFO_X, JournalLayout.LAST_SEEN_Y);
        wrapped(row.lastSeenLine(), 349, 94, 76, 2, JournalTheme.TEXT_SOFT);

        // Waiting line, uncertain line, or the mode chips, in that order.
        if (s.phase == JournalState.Phase.WAITING)
            wrapped(s.labels.waiting, JournalLayout.INFO_X, JournalLayout.PENDING_Y, JournalLayout.INFO_W, 2,
                    JournalTheme.STATUS_WAITING);
        else if (s.phase == JournalState.Phase.UNCERTAIN)
            wrapped(s.labels.unknown, JournalLayout.INFO_X, JournalLayout.PENDING_Y, JournalLayout.INFO_W, 2,
                    JournalTheme.STATUS_UNKNOWN);
        else if (row.extras().known()) drawModes(s, row);
    }

    /**
     * The order of these values drives the mode chips, and each index picks from the three-entry
     * icon arrays below, so the enum can have at most three values.
     */
    private static final BehaviourMode[] MODES = BehaviourMode.values();
    private static final JournalSprites[] MODE_ICONS =
            {JournalSprites.M_FOLLOW, JournalSprites.M_STAY, JournalSprites.M_WANDER};
    private static final JournalSprites[] MODE_ICONS_OFF =
            {JournalSprites.M_FOLLOW_OFF, JournalSprites.M_STAY_OFF, JournalSprites.M_WANDER_OFF};

    private void drawModes(JournalState s, PetRow row) {
        PetExtras x = row.extras();
        for (int i = 0; i < MODES.length; i++) {
            JournalState.Target t = JournalState.Target.modeTarget(MODES[i]);
            boolean supported = x.supports(MODES[i]);
            boolean on = x.mode() == MODES[i];
            // Hover only lights a chip that is supported, not already current, and allowed by
            // `canAct`. A focused chip still gets its ring, whatever its state.
            boolean hover = s.hover == t && supported && !on && s.canAct();
            // Sprite precedence: unsupported, then current, then hover, then normal.
            JournalSprites chip = !supported ? JournalSprites.CHIP_OFF
                    : on ? JournalSprites.CHIP_ON
                    : hover ? JournalSprites.CHIP_HOVER : JournalSprites.CHIP_NORMAL;
            int cx = JournalLayout.INFO_X + i * JournalLayout.MODE_STEP;
            int dy = hover && s.pressed == t ? 1 : 0;
            c.sprite(chip, cx, JournalLayout.MODE_Y + dy);
            c.sprite(supported ? MODE_ICONS[i] : MODE_ICONS_OFF[i], cx + 2, JournalLayout.MODE_Y + 2 + dy);
            if (s.focus == t) focusRing(cx, JournalLayout.MODE_Y, JournalLayout.MODE_CHIP, JournalLayout.MODE_CHIP);
        }
        // The mode's label follows the chips, trimmed to 38 pixels.
        c.text(trim(row.modeLine(), 38), JournalLayout.MODE_LABEL_X, JournalLayout.MODE_Y + 3,
                JournalTheme.TEXT_SOFT, false);
    }

    /**
     * A known pet's affinity line, with a progress bar filling the rest of
     * the row. The exact figures live in the tooltip.
     */
    private void drawAffinity(PetRow row) {
        PetExtras x = row.extras();
        // The line is trimmed to 58 pixels, and the bar takes the rest of the info column after a
        // 4-pixel gap.
        String text = trim(row.affinityLine(), 58);
        int w = c.textWidth(text);
        c.text(text, JournalLayout.INFO_X, 70, PARCHMENT, false);
        int barX = JournalLayout.INFO_X + w + 4;
        int barW = JournalLayout.INFO_X + JournalLayout.INFO_W - barX;
        int y = 72;
        c.fill(barX, y, barX + barW, y + 4, JournalTheme.AFFINITY_TRACK_EDGE);
        c.fill(barX + 1, y + 1, barX + barW - 1, y + 3, JournalTheme.AFFINITY_TRACK);
        // The fill spans the inner track in proportion to progress: a 40-pixel bar at half
        // progress fills round(38 * 0.5) = 19 pixels, with its top pixel row in the lit colour.
        int fill = Math.round((barW - 2) * x.progress());
        if (fill > 0) {
            c.fill(barX + 1, y + 1, barX + 1 + fill, y + 3, JournalTheme.AFFINITY_FILL);
            c.fill(barX + 1, y + 1, barX + 1 + fill, y + 2, JournalTheme.AFFINITY_FILL_LIT);
        }
    }

    /** The hover explanation of a known pet's affinity. */
    public List<String> affinityTooltip(JournalState s, PetRow row) {
        PetExtras x = row.extras();
        JournalLabels l = s.labels;
        // Builds six lines in order: the head, the next step or max, the current perks, the
        // auto-teleport state, and two growth hints.
        int level = x.level();
        List<String> lines = new ArrayList<>();
        lines.add(l.format("tip_aff_head", level, Affinity.MAX_LEVEL, x.points()));
        // A negative next threshold means the pet is at the top level.
        lines.add(x.levelNext() < 0 ? l.format("tip_aff_max")
                : l.format("tip_aff_next", x.levelNext()));
        lines.add(l.format("tip_aff_now", Affinity.healthPercent(level),
                DurationText.of(x.recoverySeconds())));
        lines.add(Affinity.autoTeleportUnlocked(level) ? l.format("tip_aff_auto_on")
                : l.format("tip_aff_auto_off", Affinity.AUTO_TELEPORT_MIN_LEVEL));
        lines.add(l.format("tip_aff_grow1"));
        lines.add(l.format("tip_aff_grow2"));
        return lines;
    }

    /**
     * One pip per level, 8 pixels apart, filled up to the pet's level; then a bar at the fixed
     * affinity bar position, 2 pixels below `top`.
     */
    private void drawAffinityAt(PetExtras x, int top) {
        for (int i = 0; i < Affinity.MAX_LEVEL; i++)
            c.sprite(i < x.level() ? JournalSprites.AFF_ON : JournalSprites.AFF_OFF,
                    JournalLayout.INFO_X + i * 8, top);
        int y = top + 2;
        c.fill(JournalLayout.AFFINITY_BAR_X, y, JournalLayout.AFFINITY_BAR_X + JournalLayout.AFFINITY_BAR_W, y + 4,
                JournalTheme.AFFINITY_TRACK_EDGE);
        c.fill(JournalLayout.AFFINITY_BAR_X + 1, y + 1,
                JournalLayout.AFFINITY_BAR_X + JournalLayout.AFFINITY_BAR_W - 1, y + 3,
                JournalTheme.AFFINITY_TRACK);
        // Fills the same proportion as `drawAffinity`, but over the fixed bar width.
        int w = Math.round((JournalLayout.AFFINITY_BAR_W - 2) * x.progress());
        if (w > 0) {
            c.fill(JournalLayout.AFFINITY_BAR_X + 1, y + 1, JournalLayout.AFFINITY_BAR_X + 1 + w, y + 3,
                    JournalTheme.AFFINITY_FILL);
            c.fill(JournalLayout.AFFINITY_BAR_X + 1, y + 1, JournalLayout.AFFINITY_BAR_X + 1 + w, y + 2,
                    JournalTheme.AFFINITY_FILL_LIT);
        }
    }

    private void drawHome(JournalState s, PetRow row) {
        // The house icon is drawn at 55% alpha when no home is set; the alpha is restored before
        // the text.
        c.alpha(baseAlpha * (row.hasHome() ? 1f : 0.55f));   // dimmed when no home is set
        c.sprite(JournalSprites.I_HOME, JournalLayout.HOME_ICON_X, JournalLayout.HOME_Y);
        c.alpha(baseAlpha);
        c.text(trim(row.homeLine(), 178), JournalLayout.HOME_TEXT_X, JournalLayout.HOME_Y + 1, PARCHMENT, false);
        // The second line shows the coordinates, or the unset hint in faint ink when there is no
        // home.
        c.text(trim(row.hasHome() ? row.homeCoords() : s.labels.homeUnsetHint, 178), JournalLayout.HOME_TEXT_X,
                JournalLayout.HOME_Y + 12, row.hasHome() ? JournalTheme.TEXT_SOFT : JournalTheme.TEXT_FAINT, false);
    }

    private void drawButtons(JournalState s) {
        // `canAct` is read once and shared by all four buttons, so they enable and disable
        // together.
        boolean enabled = s.canAct();
        for (JournalState.Target button : ACTIONS) drawButton(s, button, enabled);
    }

    private void drawButton(JournalState s, JournalState.Target button, boolean enabled) {
        int x = buttonX(button), y = buttonY(button);
        // Only the disown button can be held. Holding counts as pressed, and holding keeps it
        // drawn enabled even when actions are unavailable.
        boolean holding = button == JournalState.Target.DISOWN && s.holding;
        boolean hover = enabled && s.hover == button;
        boolean pressed = holding || hover && s.pressed == button;

        // A shake after a refused action.
        float dx = 0f;
        // The refusal shake only plays on the button named by `failTarget`.
        if (s.motion && s.failTarget == button && s.failAt >= 0)
            dx += Anim.NO_DX.at(s.now - s.failAt);
        // A jitter that grows with the hold.
        if (holding && s.motion)
            dx += (float) Math.sin(s.now * 0.09) * 1.6f * s.hold * s.hold;
        // The hold jitter is a sine wave with a period of about 70 ms and an amplitude of 1.6
        // times the hold squared: at half hold the peak is 0.4 pixels, at full hold 1.6. The
        // summed shake is rounded to whole pixels.
        int bx = x + Math.round(dx);

        // 0 wood, 1 gold for the whistle, 2 red for disown.
        int kind = button == JournalState.Target.WHISTLE ? 1
                : button == JournalState.Target.DISOWN ? 2 : 0;
        // The three kinds are rows in the sprite table.
        c.sprite(buttonSprite(kind, enabled || holding, pressed, hover), bx, y);

        // The icon and label sink 1 pixel when disabled and 2 when pressed.
        int offset = !enabled && !holding ? 1 : pressed ? 2 : 0;
        // The icon squashes while pressed and springs back on release.
        float isx = 1f, isy = 1f;
        // A press holds fixed squash factors; after release, the spring curve runs only for the
        // button named by `released`.
        if (pressed) { isx = Anim.PRESS_SX; isy = Anim.PRESS_SY; }
        else if (s.motion && s.released == button && s.releasedAt >= 0) {
            isx = Anim.RELEASE_SX.at(s.now - s.releasedAt);
            isy = Anim.RELEASE_SY.at(s.now - s.releasedAt);
        }
        // The disown icon switches to its cracked form once the hold passes half.
        JournalSprites icon = actionIcon(button, holding && s.hold > 0.5f);
        int ix = bx + 8, iy = y + 7 + offset;
        // A disabled icon is drawn at half the book alpha, restored after the icon.
        if (!enabled && !holding) c.alpha(baseAlpha * 0.5f);
        if (isx == 1f && isy == 1f) c.sprite(icon, ix, iy);
        else {
            c.push();
            // The icon squashes about a point 5.5 pixels right of and 11 below its origin.
            c.translate(ix + 5.5f, iy + 11); c.scale(isx, isy);
            c.translate(-(ix + 5.5f), -(iy + 11));
            c.sprite(icon, ix, iy);
            c.pop();
        }
        c.alpha(baseAlpha);

        String label = holding ? s.labels.holding : s.labels.actionLabel(button);
        label = trim(label, 62);
        // The label is centred in the space right of the icon.
        int lw = c.textWidth(label);
        // The label is centred in a 66-pixel span starting 22 pixels into the button: a 40-pixel
        // label starts 35 pixels in.
        int lx = bx + 22 + (66 - lw) / 2;
        int ly = y + 10 + offset;
        // Disabled labels are flat. The gold seal uses plain ink, while wood and red draw a shadow
        // 1 pixel down and to the right first.
        if (!enabled && !holding) c.text(label, lx, ly, JournalTheme.LABEL_DISABLED, false);
        else if (kind == 1) c.text(label, lx, ly, PARCHMENT, false);        // plain ink on the bright seal
        else {
            int shadow = kind == 2 ? JournalTheme.LABEL_RED_SHADOW : PARCHMENT_SHADOW; // wax for disown
            c.text(label, lx + 1, ly + 1, shadow, false);
            c.text(label, lx, ly, kind == 2 ? JournalTheme.LABEL_RED : JournalTheme.LABEL_WOOD, false);
        }

        if (button == JournalState.Target.DISOWN) {
            // Hold progress; after release it drains over 160ms from where it
            // stopped.
            float progress = s.holding ? s.hold : 0f;
            // After release, the bar shrinks from `drainFrom` to 0 along the eased curve over
            // `HOLD_DRAIN_MS`. A live hold uses the raw `hold` value instead.
            if (!s.holding && s.drainAt >= 0 && s.now - s.drainAt < Anim.HOLD_DRAIN_MS)
                progress = s.drainFrom * (1f - Anim.easeOutCubic((s.now - s.drainAt) / (float) Anim.HOLD_DRAIN_MS));
            if (progress > 0f) {
                // An 80-pixel track sits 5 pixels above the button's bottom edge. The fill is
                // clamped at full width, and its last pixel column is the glint.
                int tx = bx + 6, ty = y + JournalLayout.BUTTON_H - 5, tw = 80;
                c.fill(tx - 1, ty - 1, tx + tw + 1, ty + 3, JournalTheme.HOLD_TRACK);
                int fw = Math.round(tw * Math.min(1f, progress));
                c.fill(tx, ty, tx + fw, ty + 2, JournalTheme.HOLD_FILL);
                if (fw > 0) c.fill(tx + fw - 1, ty, tx + fw, ty + 2, JournalTheme.HOLD_GLINT); // bright leading edge
            }
        }
        // The ring follows the shaken button position, 1 pixel outside it.
        if (s.focus == button) focusRing(bx - 1, y - 1, JournalLayout.BUTTON_W + 2, JournalLayout.BUTTON_H + 2);
    }

    // Button backgrounds by kind (wood, gold, red) and state (normal, hover, pressed, disabled).
    private static final JournalSprites[][] BUTTON_SPRITES = {
            {JournalSprites.BTN_WOOD_NORMAL, JournalSprites.BTN_WOOD_HOVER,
             JournalSprites.BTN_WOOD_PRESSED, JournalSprites.BTN_WOOD_DISABLED},
            {JournalSprites.BTN_GOLD_NORMAL, JournalSprites.BTN_GOLD_HOVER,
             JournalSprites.BTN_GOLD_PRESSED, JournalSprites.BTN_GOLD_DISABLED},
            {JournalSprites.BTN_RED_NORMAL, JournalSprites.BTN_RED_HOVER,
             JournalSprites.BTN_RED_PRESSED, JournalSprites.BTN_RED_DISABLED},
    };

    /** Slots in each text-layout cache. */
    private static final int CACHE = 96;

    /** Milliseconds per search-caret blink phase. */
    private static final long CARET_BLINK_MS = 530;

    private static JournalSprites buttonSprite(int kind, boolean enabled, boolean pressed, boolean hover) {
        // Disabled outranks pressed, which outranks hover. The result is the column in
        // `BUTTON_SPRITES`, with `kind` as the row.
        int state = !enabled ? 3 : pressed ? 2 : hover ? 1 : 0;
        return BUTTON_SPRITES[kind][state];
    }

    private static JournalSprites actionIcon(JournalState.Target button, boolean cracked) {
        // The default case serves `DISOWN`, and any other target that reaches it.
        return switch (button) {
            case WHISTLE -> JournalSprites.I_WHISTLE;
            case SEND_HOME -> JournalSprites.I_SEND_HOME;
            case SET_HOME -> JournalSprites.I_SET_HOME;
            default -> cracked ? JournalSprites.I_HOLD : JournalSprites.I_DISOWN;
        };
    }

    public static int buttonX(JournalState.Target button) {
        // The four action buttons form a 2x2 grid: whistle top-left, send home top-right, set home
        // bottom-left, disown bottom-right. Drawing and `hitTest` both use these two lookups.
        return button == JournalState.Target.WHISTLE || button == JournalState.Target.SET_HOME
                ? JournalLayout.BUTTON_LEFT_X : JournalLayout.BUTTON_RIGHT_X;
    }

    public static int buttonY(JournalState.Target button) {
        return button == JournalState.Target.WHISTLE || button == JournalState.Target.SEND_HOME
                ? JournalLayout.BUTTON_TOP_Y : JournalLayout.BUTTON_BOTTOM_Y;
    }

    private void drawToast(JournalState s) {
        String text;
        JournalState.ToastKind kind;
        long at = -1, until = Long.MAX_VALUE;
        // A live toast wins. Otherwise the uncertain phase shows a lasting wait toast whose start
        // stays at -1, so it neither slides in nor fades.
        if (s.toast != null && s.now < s.toastUntil) {
            text = s.toast; kind = s.toastKind; at = s.toastAt; until = s.toastUntil;
        } else if (s.phase == JournalState.Phase.UNCERTAIN) {
            text = s.labels.uncertain; kind = JournalState.ToastKind.WAIT; // persists until it resolves
        } else {
            return;
        }
        // The text is trimmed to 390 pixels, then covered by 8-pixel middle tiles between two
        // 17-pixel caps. A 50-pixel text needs 7 tiles, for a width of 90, so the toast starts 45
        // pixels left of centre.
        text = trim(text, 390);
        int tw = c.textWidth(text);
        int tiles = Math.max(1, (tw + 7) / 8);
        int width = 17 + 17 + tiles * 8;
        int x0 = JournalLayout.TOAST_CENTER_X - width / 2;

        // Slides in; over its last 160ms it lifts away and fades.
        float dy = 0f, alpha = 1f;
        // Over the final `TOAST_EXIT_MS`, `k` climbs from 0 to 1: the toast rises by up to 14
        // pixels and its alpha falls linearly. A lasting toast keeps `until` at the maximum, so it
        // never enters this exit.
        if (s.motion && at >= 0) {
            dy = Anim.TOAST_IN_DY.at(s.now - at);
            long left = until - s.now;
            if (left < Anim.TOAST_EXIT_MS) {
                float k = 1f - left / (float) Anim.TOAST_EXIT_MS;
                dy -= 14f * Anim.easeInCubic(k);
                alpha = 1f - k;
            }
        }
        int y0 = JournalLayout.TOAST_Y + Math.round(dy);
        c.alpha(baseAlpha * alpha);
        c.sprite(JournalSprites.TOAST_LEFT, x0, y0);
        for (int i = 0; i < tiles; i++)
            c.sprite(JournalSprites.TOAST_MID, x0 + 17 + i * 8, y0);
        c.sprite(JournalSprites.TOAST_RIGHT, x0 + 17 + tiles * 8, y0);
        // The switch has no default, so every toast kind needs a seal here.
        JournalSprites seal = switch (kind) {
            case OK -> JournalSprites.SEAL_OK;
            case FAIL -> JournalSprites.SEAL_FAIL;
            case WAIT -> JournalSprites.SEAL_WAIT;
        };
        c.sprite(seal, x0 + 4, y0 + 3);
        c.text(text, x0 + 19, y0 + 5, PARCHMENT, false);
        c.alpha(baseAlpha);
    }

    /**
     * Coordinates are in book space, as drawn by `paint`. Both results are reset first, and the
     * first region matched wins, so the order of checks decides overlaps.
     */
    public void hitTest(JournalState s, float lx, float ly) {
        hitTarget = JournalState.Target.NONE;
        hitRow = -1;

        // Tabs are tested on every page, each as a band `TAB_H` tall within the shared hit strip.
        if (lx >= JournalLayout.TAB_HIT_X && lx < JournalLayout.TAB_HIT_X + JournalLayout.TAB_HIT_W) {
            for (int i = 0; i < FILTER_TABS.length; i++) {
                if (ly >= JournalLayout.FILTER_TAB_Y[i] && ly < JournalLayout.FILTER_TAB_Y[i] + JournalLayout.TAB_H) {
                    hitTarget = FILTER_TABS[i];
                    return;
                }
            }
            if (ly >= JournalLayout.AUTO_TAB_Y && ly < JournalLayout.AUTO_TAB_Y + JournalLayout.TAB_H)
                { hitTarget = JournalState.Target.TAB_AUTO; return; }
            if (ly >= JournalLayout.TOASTS_TAB_Y && ly < JournalLayout.TOASTS_TAB_Y + JournalLayout.TAB_H)
                { hitTarget = JournalState.Target.TAB_TOASTS; return; }
            if (ly >= JournalLayout.CLOSE_TAB_Y && ly < JournalLayout.CLOSE_TAB_Y + JournalLayout.TAB_H)
                { hitTarget = JournalState.Target.TAB_CLOSE; return; }
            if (ly >= JournalLayout.AFFINITY_TAB_Y && ly < JournalLayout.AFFINITY_TAB_Y + JournalLayout.TAB_H)
                { hitTarget = JournalState.Target.TAB_AFFINITY; return; }
            if (ly >= JournalLayout.HELP_TAB_Y && ly < JournalLayout.HELP_TAB_Y + JournalLayout.TAB_H)
                { hitTarget = JournalState.Target.TAB_HELP; return; }
            if (ly >= JournalLayout.MOTION_TAB_Y && ly < JournalLayout.MOTION_TAB_Y + JournalLayout.TAB_H)
                { hitTarget = JournalState.Target.TAB_MOTION; return; }
        }

        if (inside(lx, ly, JournalLayout.SEARCH_X, JournalLayout.SEARCH_Y,
                JournalLayout.SEARCH_W, JournalLayout.SEARCH_H)) {
            // With a query present, the right part of the field from x 176 on clears it; this
            // covers the drawn mark at 179.
            hitTarget = !s.query.isEmpty() && lx >= 176
                    ? JournalState.Target.CLEAR_SEARCH : JournalState.Target.SEARCH;
            return;
        }
        if (inside(lx, ly, JournalLayout.SORT_X, JournalLayout.SORT_Y, JournalLayout.SORT_W, JournalLayout.SORT_H)) {
            hitTarget = JournalState.Target.SORT;
            return;
        }

        // Uses the same visible-row count as `drawList`. `hitRow` is the absolute row index, and x
        // 190 onward counts as the star.
        int visible = Math.min(JournalLayout.VISIBLE_ROWS, s.rows.size() - s.scroll);
        for (int i = 0; i < visible; i++) {
            if (inside(lx, ly, JournalLayout.LIST_X, JournalLayout.rowY(i), JournalLayout.ROW_W, JournalLayout.ROW_H)) {
                hitRow = s.scroll + i;
                hitTarget = lx >= 190
                        ? JournalState.Target.STAR : JournalState.Target.ROW;
                return;
            }
        }

        // While an offer is shown, only accept and decline respond on the right page; any other
        // point there returns with nothing hit.
        if (s.offerText != null) {
            if (inside(lx, ly, JournalLayout.BUTTON_LEFT_X, JournalLayout.BUTTON_BOTTOM_Y, JournalLayout.BUTTON_W,
                    JournalLayout.BUTTON_H))
                hitTarget = JournalState.Target.OFFER_ACCEPT;
            else if (inside(lx, ly, JournalLayout.BUTTON_RIGHT_X, JournalLayout.BUTTON_BOTTOM_Y, JournalLayout.BUTTON_W,
                    JournalLayout.BUTTON_H))
                hitTarget = JournalState.Target.OFFER_DECLINE;
            return;
        }
        // While giving, `hitRow` is an index into `givePlayers`, not a table row, and picks use
        // the same 176-by-13 boxes as `drawGive`.
        if (s.giving && s.selected != null) {
            if (inside(lx, ly, JournalLayout.BUTTON_RIGHT_X, JournalLayout.BUTTON_BOTTOM_Y, JournalLayout.BUTTON_W,
                    JournalLayout.BUTTON_H))
                hitTarget = JournalState.Target.GIVE_CANCEL;
            else if (inside(lx, ly, JournalLayout.GIVE_CHIP_X, JournalLayout.DIARY_CHIP_Y, 14, 14))
                hitTarget = JournalState.Target.GIVE;
            else for (int i = 0; i < s.givePlayers.size() && i < JournalLayout.GIVE_MAX; i++)
                if (inside(lx, ly, 241, JournalLayout.GIVE_LIST_Y + i * JournalLayout.GIVE_ROW_H, 176, 13)) {
                    // Only the first `GIVE_MAX` players can be picked, matching the rows drawn.
                    hitTarget = JournalState.Target.GIVE_PICK; hitRow = i;
                    return;
                }
            return;
        }
        // Help and the affinity chapter have no clickable content on the right page.
        if (s.help || s.affinityPage) return;
        PetRow sel = s.selected;
        // The diary chip is reachable only for a known pet and not while renaming; the gift chip
        // also requires the diary to be closed.
        if (sel != null && sel.extras().known() && !s.renaming
                && inside(lx, ly, JournalLayout.DIARY_CHIP_X, JournalLayout.DIARY_CHIP_Y, 14, 14)) {
            hitTarget = JournalState.Target.DIARY;
            return;
        }
        if (sel != null && sel.extras().known() && !s.renaming && !s.diary
                && inside(lx, ly, JournalLayout.GIVE_CHIP_X, JournalLayout.DIARY_CHIP_Y, 14, 14)) {
            hitTarget = JournalState.Target.GIVE;
            return;
        }
        // With the diary open, only the affinity band and the name band respond. The action
        // buttons are not tested, which matches `paint` not drawing them in diary mode.
        if (s.diary && sel != null) {
            if (sel.extras().known() && inside(lx, ly, JournalLayout.INFO_X, 56, JournalLayout.INFO_W, 12))
                hitTarget = JournalState.Target.AFFINITY;
            else if (inside(lx, ly, 237, 12, 184, 18))
                hitTarget = JournalState.Target.NAME;
            return;
        }
        for (JournalState.Target button : ACTIONS) {
            // Buttons are matched whether or not they are enabled; callers see the target even
            // when `canAct` is false.
            if (inside(lx, ly, buttonX(button), buttonY(button), JournalLayout.BUTTON_W, JournalLayout.BUTTON_H)) {
                hitTarget = button;
                return;
            }
        }
        PetRow row = s.selected;
        if (row == null) return;

        if (!s.renaming) {
            // Recomputes the pencil position exactly as `drawName` does, with a 14-pixel square
            // box starting 2 pixels before it.
            int w = c.textWidth(trim(row.name(), JournalLayout.NAME_MAX_W));
            int px = JournalLayout.RIGHT_CENTER + (w + 1) / 2 + 4;
            if (inside(lx, ly, px - 2, 13, 14, 14)) {
                hitTarget = JournalState.Target.RENAME;
                return;
            }
        }
        // The affinity band covers rows 68 to 78, around the line drawn at 70.
        if (row.extras().known() && inside(lx, ly, JournalLayout.INFO_X, 68, JournalLayout.INFO_W, 11)) {
            hitTarget = JournalState.Target.AFFINITY;
            return;
        }
        // Mode chips are only clickable in the `IDLE` phase.
        if (row.extras().known() && s.phase == JournalState.Phase.IDLE) {
            for (int i = 0; i < MODES.length; i++) {
                int mx = JournalLayout.INFO_X + i * JournalLayout.MODE_STEP, my = JournalLayout.MODE_Y;
                if (inside(lx, ly, mx, my, JournalLayout.MODE_CHIP, JournalLayout.MODE_CHIP)) {
                    hitTarget = JournalState.Target.modeTarget(MODES[i]);
                    return;
                }
            }
        }
        // Anything else in the name area, x 237 to 420 and y 12 to 31, counts as the name.
        if (inside(lx, ly, 237, 12, 184, 20)) hitTarget = JournalState.Target.NAME;
    }

    /**
     * The full name when the row or the page title had to trim it, or
     * {@code null} when it fit.
     */
    public String fullNameIfTruncated(JournalState s, JournalState.Target target, int rowIndex) {
        // For table rows, repeats the name budget from `drawRow`, including the 11 pixels taken by
        // a known pet's mode icon. For the page title, it uses the fixed name width, and only when
        // not renaming.
        PetRow row; int max;
        if (target == JournalState.Target.ROW && rowIndex >= 0 && rowIndex < s.rows.size()) {
            row = s.rows.get(rowIndex);
            int statusX = JournalLayout.LIST_X + JournalLayout.ROW_STATUS_RIGHT - c.textWidth(row.statusShort());
            max = statusX - 14 - (JournalLayout.LIST_X + JournalLayout.ROW_NAME_X)
                    - (row.extras().known() ? 11 : 0);
        } else if (target == JournalState.Target.NAME && s.selected != null && !s.renaming) {
            row = s.selected; max = JournalLayout.NAME_MAX_W;
        } else return null;
        // A name is truncated exactly when trimming changes it.
        return trim(row.name(), max).equals(row.name()) ? null : row.name();
    }

    /**
     * The tab's tooltip lines: its current value first, then its hint;
     * {@code null} for targets that are not tabs.
     */
    public List<String> tabTooltip(JournalState s, JournalState.Target target) {
        // The filter tabs show only the filter's name. The auto tab explains that it is
        // unavailable without the newer server; otherwise it shows the state for the selected
        // pet's name, which is empty when nothing is selected.
        JournalLabels l = s.labels;
        String petName = s.selected == null ? "" : s.selected.name();
        return switch (target) {
            case TAB_ALL, TAB_NEARBY, TAB_AWAY, TAB_RESTING ->
                    List.of(l.filterNames[target.filter().ordinal()]);
            case TAB_AUTO -> !s.serverV2
                    ? List.of(l.autoUnavailable)
                    : List.of(l.format(s.autoTeleport ? "auto_pet_on" : "auto_pet_off", petName),
                              l.tipAuto);
            case TAB_TOASTS -> List.of(s.toasts ? l.toastsOn : l.toastsOff, l.tipToasts);
            case TAB_CLOSE -> List.of(s.closeOnWhistle ? l.closeOn : l.closeOff, l.tipClose);
            case TAB_HELP -> List.of(l.helpTitle, l.tipHelp);
            case TAB_AFFINITY -> List.of(l.affinityPageTitle, l.tipAffinityTab);
            case TAB_MOTION -> List.of(s.motion ? l.motionOn : l.motionOff, l.tipMotion);
            default -> null;
        };
    }



    private void drawDiary(JournalState s, PetRow row) {
        JournalLabels l = s.labels;
        drawName(s, row);
        drawPreview(s, row);
        PetExtras x = row.extras();
        c.text(trim(row.affinityLine(), JournalLayout.INFO_W), JournalLayout.INFO_X, JournalLayout.INFO_Y,
                PARCHMENT, false);
        drawAffinityAt(x, 58);
        // Recovery is shown in whole minutes, at least 1: 89 seconds rounds to 1, and 150 seconds
        // rounds up to 3.
        c.text(trim(l.format("diary_recovery_time",
                        Math.max(1, Math.round(x.recoverySeconds() / 60f))), JournalLayout.INFO_W),
                JournalLayout.INFO_X, 72,
                JournalTheme.TEXT_SOFT, false);

        // Index layout: facts first, then a divider at index `facts`, then dated entries from
        // `facts + 1` onward.
        int total = diaryLineCount(row);
        if (total == 0) {
            c.text(l.diaryEmpty, JournalLayout.DIARY_LIST_X, JournalLayout.DIARY_LIST_Y, JournalTheme.TEXT_FAINT,
                    false);
            return;
        }
        // Clamps the scroll so the window never runs past the end: with 12 lines and 8 visible, a
        // scroll of 10 becomes 4.
        int first = Math.max(0, Math.min(s.diaryScroll, Math.max(0, total - JournalLayout.DIARY_LINES)));
        int y = JournalLayout.DIARY_LIST_Y;
        for (int i = first; i < total && i < first + JournalLayout.DIARY_LINES; i++) {
            int facts = row.diaryFacts().size();
            if (i < facts) c.text(trim(row.diaryFacts().get(i), JournalLayout.DIARY_LIST_W),
                    JournalLayout.DIARY_LIST_X, y, PARCHMENT, false);
            else if (i == facts) c.fill(JournalLayout.DIARY_LIST_X, y + 4,
                    JournalLayout.DIARY_LIST_X + JournalLayout.DIARY_LIST_W, y + 5, 0xFFB88C5C);
            else {
                DiaryText.Line line = row.diaryLines().get(i - facts - 1);
                c.text(line.date(), JournalLayout.DIARY_LIST_X, y, JournalTheme.TEXT_FAINT, false);
                c.text(trim(line.text(), JournalLayout.DIARY_LIST_W - JournalLayout.DIARY_DATE_W),
                        JournalLayout.DIARY_LIST_X + JournalLayout.DIARY_DATE_W, y, JournalTheme.TEXT_SOFT, false);
            }
            // Each diary line takes 10 pixels.
            y += 10;
        }
        if (total > JournalLayout.DIARY_LINES) {
            int range = total - JournalLayout.DIARY_LINES;
            // An 88-pixel track with a 6-pixel knob, so the knob travels 82 pixels in proportion
            // to the scroll.
            int trackH = 228 - 140;
            int knob = JournalLayout.DIARY_LIST_Y + Math.round((trackH - 6) * (first / (float) range));
            c.fill(423, JournalLayout.DIARY_LIST_Y, 424, JournalLayout.DIARY_LIST_Y + trackH,
                    JournalTheme.SCROLL_TRACK_EDGE);
            c.fill(422, knob, 425, knob + 6, 0xFFE8A220);
        }
    }

    /** Diary lines: the facts, then a divider and the dated entries if there are any. */
    public static int diaryLineCount(PetRow row) {
        // The divider only counts when there are dated entries: 3 facts alone give 3 lines, and 3
        // facts with 2 entries give 6.
        int facts = row.diaryFacts().size();
        int lines = row.diaryLines().size();
        return facts + (lines > 0 ? 1 + lines : 0);
    }

    /** The bordered card behind the gift and offer pages. */
    private void card() {
        // A fixed rectangle from x 235 to 423 and from `CARD_Y0` down to 232, with a 1-pixel edge
        // in the edge colour.
        int y0 = JournalLayout.CARD_Y0, x0 = 235, x1 = 423;
        c.fill(x0, y0, x1, 232, JournalTheme.CARD_EDGE);
        c.fill(x0 + 1, y0 + 1, x1 - 1, 231, JournalTheme.CARD);
    }

    private void drawGive(JournalState s, PetRow row) {
        JournalLabels l = s.labels;
        // The name header stays above the gift card.
        drawName(s, row);
        card();
        int x = 241, w = 176;
        c.sprite(JournalSprites.I_GIFT, x, 53);
        c.text(trim(l.format("give_title", row.name()), w - 14), x + 13, 54, PARCHMENT, false);
        wrapped(l.giveHint, x, 67, w, 2, JournalTheme.TEXT_SOFT);
        if (s.givePlayers.isEmpty()) wrapped(l.giveNobody, x, 92, w, 3, JournalTheme.TEXT_FAINT);
        // Rows are 13 pixels tall, stepped by `GIVE_ROW_H`, and capped at `GIVE_MAX`. Hover and
        // focus both read `hoverRow` as a player index, as `hitTest` sets it.
        for (int i = 0; i < s.givePlayers.size() && i < JournalLayout.GIVE_MAX; i++) {
            int y = JournalLayout.GIVE_LIST_Y + i * JournalLayout.GIVE_ROW_H;
            boolean hover = s.hover == JournalState.Target.GIVE_PICK && s.hoverRow == i;
            c.fill(x, y, x + w, y + 13, hover ? 0xFFB88C5C : 0xFFE0C696);
            c.fill(x + 1, y + 1, x + w - 1, y + 12, hover ? 0xFFFAF4E2 : 0xFFFBF0D4);
            c.sprite(JournalSprites.PAW_ON, x + 4, y + 3);
            c.text(trim(s.givePlayers.get(i), w - 18), x + 15, y + 3, PARCHMENT, false);
            if (s.focus == JournalState.Target.GIVE_PICK && s.hoverRow == i)
                focusRing(x, y, w, 13);
        }
        drawCardButton(s, JournalState.Target.GIVE_CANCEL, JournalLayout.BUTTON_RIGHT_X, JournalLayout.BUTTON_BOTTOM_Y,
                0, l.cancel);
    }

    private void drawOffer(JournalState s) {
        JournalLabels l = s.labels;
        // Unlike the gift page, the offer page draws no name header. Accept uses the gold kind on
        // the left and decline uses wood on the right, in the same boxes `hitTest` checks.
        card();
        int x = 241, w = 176;
        c.sprite(JournalSprites.I_GIFT, x, 53);
        c.text(trim(l.format("offer_title"), w - 14), x + 13, 54, PARCHMENT, false);
        wrapped(s.offerText, x, 71, w, 4, PARCHMENT);
        wrapped(l.format("offer_keep"), x, 117, w, 3, JournalTheme.TEXT_SOFT);
        drawCardButton(s, JournalState.Target.OFFER_ACCEPT, JournalLayout.BUTTON_LEFT_X, JournalLayout.BUTTON_BOTTOM_Y,
                1, l.accept);
        drawCardButton(s, JournalState.Target.OFFER_DECLINE, JournalLayout.BUTTON_RIGHT_X, JournalLayout.BUTTON_BOTTOM_Y,
                0, l.decline);
    }

    private void drawCardButton(JournalState s, JournalState.Target t, int x, int y, int kind,
                                String label) {
        // Card buttons are enabled only in the `IDLE` phase, not by `canAct`. Only enabled wood
        // buttons get a shadow, and the label is centred across the full button width.
        boolean enabled = s.phase == JournalState.Phase.IDLE;
        boolean hover = enabled && s.hover == t;
        boolean pressed = hover && s.pressed == t;
        c.sprite(buttonSprite(kind, enabled, pressed, hover), x, y);
        int offset = !enabled ? 1 : pressed ? 2 : 0;
        label = trim(label, 80);
        int lx = x + (JournalLayout.BUTTON_W - c.textWidth(label)) / 2;
        int color = !enabled ? JournalTheme.LABEL_DISABLED : kind == 1 ? PARCHMENT : JournalTheme.LABEL_WOOD;
        if (enabled && kind == 0) c.text(label, lx + 1, y + 11 + offset, PARCHMENT_SHADOW, false);
        c.text(label, lx, y + 10 + offset, color, false);
        if (s.focus == t) focusRing(x - 1, y - 1, JournalLayout.BUTTON_W + 2, JournalLayout.BUTTON_H + 2);
    }


    private void drawHelp(JournalState s) {
        JournalLabels l = s.labels;
        int x0 = 235, x1 = 423;
        c.fill(x0, JournalLayout.HELP_Y0, x1, JournalLayout.HELP_Y1, JournalTheme.CARD_EDGE);
        c.fill(x0 + 1, JournalLayout.HELP_Y0 + 1, x1 - 1, JournalLayout.HELP_Y1 - 1, JournalTheme.CARD);
        int x = x0 + 6, w = x1 - x0 - 12;
        int y = 46;
        c.sprite(JournalSprites.T_HELP, x, y - 1);
        c.text(l.helpTitle, x + 14, y, PARCHMENT, false);
        y += 14;
        // Each help entry moves `y` down 10 pixels per line it actually wrapped to, which is why
        // `wrap` returns its line count.
        for (String line : l.helpLines) y += 10 * wrapped(line, x, y, w, 2, JournalTheme.TEXT_SOFT);
        y += 4;
        // A 1-pixel rule, then a summary of the current sort, filter and switch settings.
        c.fill(x, y, x + w, y + 1, JournalTheme.CARD_EDGE); y += 5;
        c.text(trim(l.format("help_sort", l.sortNames[s.sort.ordinal()]), w),
                x, y, PARCHMENT, false); y += 10;
        c.text(trim(l.format("help_showing", l.filterNames[s.filter.ordinal()]), w),
                x, y, PARCHMENT, false); y += 10;
        c.text(trim(s.toasts ? l.toastsOn : l.toastsOff, w), x, y, PARCHMENT, false); y += 10;
        c.text(trim(s.closeOnWhistle ? l.closeOn : l.closeOff, w), x, y, PARCHMENT, false);
        y += 10;
        c.text(trim(s.motion ? l.motionOn : l.motionOff, w), x, y, PARCHMENT, false); y += 10;
        String auto = !s.serverV2 ? l.autoUnavailable : s.autoTeleport ? l.autoOn : l.autoOff;
        wrapped(auto, x, y, w, 2, PARCHMENT);
    }

    /** The affinity chapter: each level's threshold, health and recovery. */
    private void drawAffinityPage(JournalState s) {
        JournalLabels l = s.labels;
        int x0 = 235, x1 = 423;
        c.fill(x0, JournalLayout.HELP_Y0, x1, JournalLayout.HELP_Y1, JournalTheme.CARD_EDGE);
        c.fill(x0 + 1, JournalLayout.HELP_Y0 + 1, x1 - 1, JournalLayout.HELP_Y1 - 1, JournalTheme.CARD);
        int x = x0 + 6, w = x1 - x0 - 12;
        int y = 46;
        c.sprite(JournalSprites.T_AFFINITY, x, y - 1);
        c.text(l.affinityPageTitle, x + 14, y, PARCHMENT, false);
        y += 14;
        y += 10 * wrapped(l.affinityPageIntro, x, y, w, 2, JournalTheme.TEXT_SOFT);
        y += 3;
        // Level 0 stands for no known selection; levels start at 1, so then no row is highlighted.
        int current = s.selected != null && s.selected.extras().known()
                ? s.selected.extras().level() : 0;
        int[] thresholds = Affinity.DEFAULT_THRESHOLDS;
        int[] recovery = Affinity.DEFAULT_RECOVERY_SECONDS;
        // Reads index `level - 1` in both tables, so each needs `MAX_LEVEL` entries. Each level
        // takes 22 pixels, and the highlight covers 21 of them.
        for (int level = 1; level <= Affinity.MAX_LEVEL; level++) {
            boolean here = level == current; // the selected pet's level is highlighted
            int color = here ? PARCHMENT : JournalTheme.TEXT_SOFT;
            if (here) c.fill(x - 2, y - 1, x + w + 2, y + 20, JournalTheme.SELECTION_FLASH);
            c.text(trim(l.format("aff_level_head", level, thresholds[level - 1]), w),
                    x, y, color, false);
            String auto = level >= Affinity.AUTO_TELEPORT_MIN_LEVEL
                    ? l.format("aff_level_auto") : "";
            c.text(trim(l.format("aff_level_body", Affinity.healthPercent(level),
                    DurationText.of(recovery[level - 1])) + auto, w),
                    x, y + 10, color, false);
            y += 22;
        }
        c.fill(x, y, x + w, y + 1, JournalTheme.CARD_EDGE);
        y += 4;
        wrapped(l.affinityPageHow, x, y, w, 3, JournalTheme.TEXT_SOFT);
    }

    public static int statusColor(PetStatus status) {
        // Exhaustive over the status values, with no default, like `statusIcon` below.
        return switch (status) {
            case READY -> JournalTheme.STATUS_READY;
            case NEARBY -> JournalTheme.STATUS_NEARBY;
            case RECOVERING -> JournalTheme.STATUS_RECOVERING;
            case AWAY -> JournalTheme.STATUS_AWAY;
        };
    }

    public static JournalSprites statusIcon(PetStatus status) {
        return switch (status) {
            case READY -> JournalSprites.I_READY;
            case NEARBY -> JournalSprites.I_NEARBY;
            case RECOVERING -> JournalSprites.I_RECOVERING;
            case AWAY -> JournalSprites.I_AWAY;
        };
    }

    // ---------- plumbing ----------

    /** A 1px ring just outside the given box. */
    private void focusRing(int x, int y, int w, int h) {
        // The top and bottom strips extend 1 pixel past both sides, so the corners are filled.
        c.fill(x - 1, y - 1, x + w + 1, y, JournalTheme.FOCUS);
        c.fill(x - 1, y + h, x + w + 1, y + h + 1, JournalTheme.FOCUS);
        c.fill(x - 1, y, x, y + h, JournalTheme.FOCUS);
        c.fill(x + w, y, x + w + 1, y + h, JournalTheme.FOCUS);
    }

    private void centered(String text, int centerX, int y, int color) {
        // Integer halving, so odd widths lean 1 pixel to the right of centre.
        c.text(text, centerX - c.textWidth(text) / 2, y, color, false);
    }

    private int wrapped(String text, int x, int y, int maxWidth, int maxLines, int color) {
        return wrap(text, x, y, maxWidth, maxLines, color, false);
    }

    private int wrappedCentered(String text, int centerX, int y, int maxWidth, int maxLines, int color) {
        return wrap(text, centerX, y, maxWidth, maxLines, color, true);
    }

    /**
     * Lines are 10 pixels apart. Returns how many were drawn, so callers can advance by the real
     * height.
     */
    private int wrap(String text, int x, int y, int maxWidth, int maxLines, int color, boolean center) {
        String[] lines = lines(text, maxWidth, maxLines);
        for (int i = 0; i < lines.length; i++) {
            int lx = center ? x - c.textWidth(lines[i]) / 2 : x;
            c.text(lines[i], lx, y + i * 10, color, false);
        }
        return lines.length;
    }

    private final String[] trimKey = new String[CACHE];
    private final int[] trimWidth = new int[CACHE];
    private final String[] trimValue = new String[CACHE];
    private int trimNext;

    /**
     * `null` becomes an empty string. Lookups compare the text by reference, so an equal string in
     * a different object misses and is trimmed again by the canvas.
     */
    String trim(String text, int maxWidth) {
        if (text == null) return "";
        // A linear scan over every slot; empty slots hold a null key, which a non-null text never
        // matches.
        for (int i = 0; i < CACHE; i++)
            if (trimKey[i] == text && trimWidth[i] == maxWidth) return trimValue[i];
        String value = c.trim(text, maxWidth);
        trimKey[trimNext] = text;
        trimWidth[trimNext] = maxWidth;
        trimValue[trimNext] = value;
        // Misses overwrite slots round-robin, so the oldest of the 96 entries is replaced first.
        trimNext = (trimNext + 1) % CACHE;
        return value;
    }

    private final String[] wrapKey = new String[CACHE];
    private final int[] wrapWidth = new int[CACHE];
    private final String[][] wrapValue = new String[CACHE][];
    private int wrapNext;

    String[] lines(String text, int maxWidth, int maxLines) {
        // Null or empty text yields the shared zero-length array and is never cached.
        if (text == null || text.isEmpty()) return EMPTY;
        // Width and line limit share one integer: width 176 with 2 lines gives 2818.
        int key = maxWidth * 16 + maxLines; // same text, two widths, two answers
        for (int i = 0; i < CACHE; i++)
            if (wrapKey[i] == text && wrapWidth[i] == key) return wrapValue[i];
        ArrayList<String> out = new ArrayList<>(maxLines);
        int start = 0, n = text.length();
        // Each pass skips leading spaces, then grows the line one character at a time until it
        // would pass `maxWidth`, remembering the last space seen.
        while (start < n && out.size() < maxLines) {
            while (start < n && text.charAt(start) == ' ') start++;
            if (start >= n) break;
            int end = start, lastSpace = -1;
            while (end < n) {
                if (text.charAt(end) == ' ') lastSpace = end;
                if (c.textWidth(text.substring(start, end + 1)) > maxWidth) break;
                end++;
            }
            int cut = end;
            // A line that stopped early breaks at its last space. For "aa bb cc", if "aa bb c" is
            // too wide, the cut falls at the space and "cc" starts the next line.
            if (end < n && lastSpace > start) cut = lastSpace;
            if (cut == start) cut = Math.min(n, start + 1); // never loop forever
            // On the last allowed line, any remaining text is trimmed to width instead of being
            // cut, so nothing beyond the limit is silently dropped without a trim.
            if (out.size() == maxLines - 1 && cut < n) { // the last line carries the rest
                out.add(c.trim(text.substring(start), maxWidth));
                start = n;
                continue;
            }
            out.add(text.substring(start, cut));
            start = cut;
        }
        // Passing the zero-length array makes `toArray` return a new array of the right size.
        String[] value = out.toArray(EMPTY);
        wrapKey[wrapNext] = text;
        wrapWidth[wrapNext] = key;
        wrapValue[wrapNext] = value;
        wrapNext = (wrapNext + 1) % CACHE;
        return value;
    }

    private static final String[] EMPTY = new String[0];

    private static boolean inside(double x, double y, int rx, int ry, int w, int h) {
        // Half-open bounds: the left and top edges count, the right and bottom edges do not, so
        // adjacent boxes never both match.
        return x >= rx && x < rx + w && y >= ry && y < ry + h;
    }
}
