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
    private static final JournalSprites[] FILTER_ICONS = new JournalSprites[0];

    /** Main text ink. */
    private static final int PARCHMENT = 0xFF3B2A20;

    /** Shadow under light button labels. */
    private static final int PARCHMENT_SHADOW = 0xFF3A2418;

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

    public JournalPainter(JournalCanvas canvas) {
        this.c = canvas;
    }

    /** The view the last {@link #layout} produced, for mouse mapping. */
    public JournalView view() {
        return view;
    }

    /**
     * Computes this frame's book-space mapping from the gui size and the open
     * and close animations. The scale stays uniform at every point of
     * tweening.
     */
    public JournalView layout(JournalState s, int guiWidth, int guiHeight) {
        // paint applies this alpha later, so layout must run before paint each frame.
        baseAlpha = bookAlpha(s);
        float lift = 0f;
        float scale = 1f;
        // Open and close effects combine, lifts adding and scales multiplying, so a close started
        // mid-open continues from the current look. Without motion the book sits at scale 1 and
        // lift 0.
        if (s.motion) {
            if (s.openedAt >= 0)
                { lift += Anim.OPEN_LIFT.at(s.now - s.openedAt);    scale *= Anim.OPEN_SCALE.at(s.now - s.openedAt); }
            if (s.closingAt >= 0)
                { lift += Anim.CLOSE_LIFT.at(s.now - s.closingAt);  scale *= Anim.CLOSE_SCALE.at(s.now - s.closingAt); }
        }
        // The same factor goes to both axes, keeping the book undistorted.
        return view.set(guiWidth, guiHeight, scale, scale, lift);
    }

    /**
     * The journal's alpha for one instant: the open fade times the close
     * fade, and zero while closing without motion.
     */
    public static float bookAlpha(JournalState s) {
        float alpha = 1f;
        if (s.motion && s.openedAt >= 0) alpha = Anim.OPEN_ALPHA.at(s.now - s.openedAt);
        // Without motion a closing book vanishes at once (alpha 0), while an opening one shows
        // fully at alpha 1.
        if (s.closingAt >= 0) alpha *= s.motion ? Anim.CLOSE_ALPHA.at(s.now - s.closingAt) : 0f;
        return alpha;
    }

    public void paint(JournalState s) {
        c.push();
        // Translate, scale, then shift back by the book centre. The book scales about its own
        // centre, placed at the view's screen point.
        c.translate(view.screenX, view.screenY);
        c.scale(view.scaleX, view.scaleY);
        c.translate(-JournalView.centerX(), -JournalView.centerY());
        c.alpha(baseAlpha);

        // The tabs are drawn before the book, so the book sprite covers where they meet it.
        drawTabs(s);
        c.book(0, 0);
        drawHeader(s);
        drawSearch(s);
        drawSort(s);
        drawList(s);

        // Only one right-page mode shows, in this priority. hitTest checks them in the same order.
        if (s.offerText != null) drawOffer(s);
        else if (s.giving && s.selected != null) drawGive(s, s.selected);
        else if (s.help) drawHelp(s);
        else if (s.affinityPage) drawAffinityPage(s);
        else if (s.diary && s.selected != null) drawDiary(s, s.selected);
        else { drawRightPage(s); drawButtons(s); }

        s.fx.draw(c, s.now, baseAlpha);
        drawToast(s);
        // Alpha is reset before pop so later drawing on the canvas starts opaque.
        c.alpha(1f);
        c.pop();
    }

    /** The filter tabs plus the affinity, settings, help and motion switches. */
    private void drawTabs(JournalState s) {
        for (int i = 0; i < FILTER_TABS.length; i++) {
            JournalState.Target tab = FILTER_TABS[i];
            boolean active = s.filter == tab.filter();
            drawTab(s, tab, JournalLayout.FILTER_TAB_Y[i], active, FILTER_ICONS[i]);
        }
        drawTab(s, JournalState.Target.TAB_AFFINITY, 20, s.affinityPage, JournalSprites.T_AFFINITY);
        if (!s.serverV2) c.alpha(baseAlpha * 0.55f);
        drawTab(s, JournalState.Target.TAB_AUTO, 44, false,
                s.serverV2 && s.autoTeleport ? JournalSprites.T_AUTO_ON : JournalSprites.T_AUTO_OFF);
        c.alpha(baseAlpha);
        drawTab(s, JournalState.Target.TAB_TOASTS, 72, false,
                s.toasts ? JournalSprites.T_TOASTS_ON : JournalSprites.T_TOASTS_OFF);
        drawTab(s, JournalState.Target.TAB_CLOSE, 96, false,
                s.closeOnWhistle ? JournalSprites.T_CLOSE_ON : JournalSprites.T_CLOSE_OFF);
        drawTab(s, JournalState.Target.TAB_HELP, 120, s.help, JournalSprites.T_HELP);
        drawTab(s, JournalState.Target.TAB_MOTION, 144, false,
                s.motion ? JournalSprites.T_MOTION_ON : JournalSprites.T_MOTION_OFF);
    }

    /** One tab tile with its icon; the active tab reaches further out. */
    private void drawTab(JournalState s, JournalState.Target tab, int y, boolean active,
                         JournalSprites icon) {
        boolean hover = s.hover == tab;
        int ext = 0;
        // The active tab's reach is offset from the animation's rest value, so it settles to 0
        // once the tween ends. An inactive hovered tab pokes out by 1px.
        if (active && s.motion && s.filterAt >= 0)
            ext = Math.round(Anim.TAB_REACH.at(s.now - s.filterAt) - Anim.TAB_REACH.rest());
        else if (!active && hover)
            ext = 1;
        JournalSprites sprite = active ? JournalSprites.TAB_ACTIVE
                : hover ? JournalSprites.TAB_HOVER : JournalSprites.TAB_IDLE;
        int reach = active ? 25 : 21;          // each tile's terminal width
        c.sprite(sprite, 437 + ext, y);
        // This centres an 11px icon between x 444 and the tile's end. Active (reach 25) gives 447
        // + ext; idle (reach 21) gives 445 + ext after integer division.
        int iconX = 444 + (437 + reach - 444 - 11) / 2 + ext;
        c.sprite(icon, iconX, y + 5);
        if (s.focus == tab) focusRing(443, y, 437 + reach + ext - 444 + 2, 22);
    }

    private void drawHeader(JournalState s) {
        JournalLabels l = s.labels;
        c.text(l.title, 39, 18, PARCHMENT, false);

        // A maxPets of 0 or less still shows one empty paw. Above 12 slots the paws give way to a
        // count and a single paw.
        int max = Math.max(1, s.maxPets);
        if (max <= 12) {
            // One paw per slot, filled for each pet kept.
            int x = 214 - (max * 8 - 1);
            for (int i = 0; i < max; i++)
                c.sprite(i < s.totalPets ? JournalSprites.PAW_ON : JournalSprites.PAW_OFF, x + i * 8, 18);
        } else {
            String count = s.capacityText;
            int w = c.textWidth(count);
            c.text(count, 214 - w, 18, 0xFF6E4630, false);
            c.sprite(JournalSprites.PAW_ON, 214 - w - 10, 18);
        }
    }

    private void drawSearch(JournalState s) {
        JournalLabels l = s.labels;
        int textMax = 140;
        boolean empty = s.query.isEmpty();
        if (empty && !s.searchFocused) {
            c.text(trim(l.searchHint, textMax), 35, 39, 0xFF8E6C4C, false);
        } else {
            String shown = s.query;
            int start = 0;
            while (start < shown.length() && c.textWidth(shown.substring(start)) > textMax) start++;
            String visible = start == 0 ? shown : shown.substring(start);
            c.text(visible, 35, 39, PARCHMENT, false);
            // Blinking caret after the visible text.
            if (s.searchFocused && (s.now / CARET_BLINK_MS & 1) == 0) {
                int caretX = 35 + c.textWidth(visible) + 1;
                c.fill(caretX, 38, caretX + 1, 48, PARCHMENT);
            }
        }
        if (!empty) {
            boolean hover = s.hover == JournalState.Target.CLEAR_SEARCH;
            c.text("x", 179, 39 - (hover ? 1 : 0), hover ? PARCHMENT : 0xFF6E4630, false);
        }
        if (s.searchFocused || s.focus == JournalState.Target.SEARCH)
            focusRing(22, 35, 167, 15);
    }

    private void drawSort(JournalState s) {
        boolean hover = s.hover == JournalState.Target.SORT;
        boolean pressed = hover && s.pressed == JournalState.Target.SORT;
        c.sprite(pressed ? JournalSprites.SORT_PRESSED
                : hover ? JournalSprites.SORT_HOVER : JournalSprites.SORT_NORMAL, 191, 35);
        // One icon per sort criterion.
        JournalSprites icon = switch (s.sort) {
            case JOURNAL -> JournalSprites.I_SORT_JOURNAL;
            case NAME -> JournalSprites.I_SORT_NAME;
            case STATUS -> JournalSprites.I_SORT_STATUS;
            case TYPE -> JournalSprites.I_SORT_TYPE;
        };
        c.sprite(icon, 199, 38 + (pressed ? 1 : 0));
        if (s.focus == JournalState.Target.SORT) focusRing(191, 35, 24, 15);
    }

    private void drawList(JournalState s) {
        JournalLabels l = s.labels;
        // No pets at all gets the empty basket. Pets hidden by the search or filter get the
        // no-match message instead.
        if (s.totalPets == 0) {
            int bx = 82;
            c.sprite(JournalSprites.EMPTY_BASKET, bx, 76);
            centered(l.empty, 114, 124, PARCHMENT);
            wrappedCentered(l.emptyHint, 114, 138, 154, 3, 0xFF6E4630);
            return;
        }
        if (s.rows.isEmpty()) {
            c.sprite(JournalSprites.I_SEARCH, 110, 88);
            centered(l.noMatch, 114, 104, PARCHMENT);
            wrappedCentered(l.noMatchHint, 114, 118, 154, 2, 0xFF6E4630);
            return;
        }
        int selectedIndex = s.selectedIndex();
        // This assumes scroll is between 0 and rows.size().
        int visible = Math.min(8, s.rows.size() - s.scroll);
        for (int i = 0; i < visible; i++) {
            int index = s.scroll + i;
            drawRow(s, s.rows.get(index), index, JournalLayout.rowY(i), index == selectedIndex);
        }
        if (s.rows.size() > 8) {
            c.fill(208, 54, 214, 228, 0xFFB88C5C);
            c.fill(209, 55, 213, 227, 0xFFE0C696);
            int range = s.rows.size() - 8;
            int travel = 158;
            // The knob travels 158px over the scroll range. For example, 12 rows at scroll 2 gives
            // 54 + round(158 * 2/4) = 133.
            int knobY = 54 + Math.round(travel * (s.scroll / (float) range));
            c.sprite(JournalSprites.SCROLL_KNOB, 208, knobY);
        }
    }

    private void drawRow(JournalState s, PetRow row, int index, int y, boolean selected) {
        boolean hovered = s.hoverRow == index
                && (s.hover == JournalState.Target.ROW || s.hover == JournalState.Target.STAR);
        boolean pressed = hovered && s.pressed == JournalState.Target.ROW && s.pressedRow == index;
        int x = 22;
        int dy = pressed ? 1 : 0;

        // Selection stamp: the row scales about its centre, with a fading
        // flash on top.
        c.push();
        if (selected && s.motion && s.selectedAt >= 0) {
            float t = s.now - s.selectedAt;
            float sx = Anim.SELECT_SX.at(t);
            float sy = Anim.SELECT_SY.at(t);
            if (sx != 1f || sy != 1f) {
                // The stamp pivots at the row's middle (184 / 2 = 92, 20 / 2 = 10).
                float cx = x + 92f, cy = y + 10;
                c.translate(cx, cy); c.scale(sx, sy); c.translate(-cx, -cy);
            }
        }
        c.sprite(selected ? JournalSprites.ROW_SELECTED
                : hovered ? JournalSprites.ROW_HOVER : JournalSprites.ROW_NORMAL, x, y + dy);
        if (selected && s.motion && s.selectedAt >= 0 && s.now - s.selectedAt < 220) {
            // A flash over the freshly selected row, fading over 220ms.
            float k = 1f - (s.now - s.selectedAt) / 220f;
            c.alpha(baseAlpha * k);
            c.fill(x + 1, y + 1 + dy, x + 184 - 1, y + 20 - 2 + dy, 0x66_FFF3B0);
            c.alpha(baseAlpha);
        }

        // The icon's hop is anchored at the icon's base, so it hops and
        // squashes in place rather than drifting.
        float iconDy = 0f, iconSy = 1f;
        if (hovered && s.motion && s.hoverAt >= 0) {
            float t = s.now - s.hoverAt;
            iconDy = Anim.ICON_HOP_DY.at(t);
            iconSy = Anim.ICON_HOP_SY.at(t);
        }
        int ix = x + 4 + 1;
        int iy = y + 2 + dy;
        if (iconDy == 0f && iconSy == 1f) {
            c.petIcon(row, ix, iy);
        } else {
            c.push();
            c.translate(ix + 8, iy + 16 + iconDy);
            // The pivot is the 16px icon's bottom centre. The x scale is the inverse of y, so a
            // squash to 0.8 tall widens to 1.25.
            c.scale(1f / iconSy, iconSy);
            c.translate(-(ix + 8), -(iy + 16));
            c.petIcon(row, ix, iy);
            c.pop();
        }

        int statusW = c.textWidth(row.statusShort());
        int statusX = x + 167 - statusW;
        c.text(row.statusShort(), statusX, y + 6 + dy, statusColor(row.status()), false);
        c.sprite(statusIcon(row.status()), statusX - 11, y + 5 + dy);

        // Names stop short of the status; a known pet's mode icon sits
        // beside the status and takes its room from the name.
        int nameX = x + 26;
        // The name budget ends 14px before the status icon's text. It must match
        // fullNameIfTruncated.
        int nameMax = statusX - 14 - nameX;
        if (row.extras().known()) {
            // The mode ordinal indexes MODE_ICONS directly, so BehaviourMode order must stay
            // FOLLOW, STAY, WANDER.
            int i = row.extras().mode().ordinal();
            c.sprite(MODE_ICONS[i], statusX - 22, y + 5 + dy);
            nameMax -= 11;
        }
        c.text(trim(row.name(), nameMax), nameX, y + 6 + dy, PARCHMENT, false);
        int starX = x + 179 - 8, starY = y + 5 + dy;
        if (row.favourite()) {
            // The star pops when it has just been turned on.
            float pop = 1f;
            if (s.motion && row.id().equals(s.starId) && s.starAt >= 0)
                pop = Anim.STAR_POP.at(s.now - s.starAt);
            if (pop != 1f) {
                c.push();
                // The star pops about the centre of its 9px sprite.
                c.translate(starX + 4.5f, starY + 4.5f); c.scale(pop, pop);
                c.translate(-(starX + 4.5f), -(starY + 4.5f));
                c.sprite(JournalSprites.I_STAR_ON, starX, starY);
                c.pop();
            } else c.sprite(JournalSprites.I_STAR_ON, starX, starY);
        } else if (hovered) {
            c.sprite(JournalSprites.I_STAR_OFF, starX, starY - (s.hover == JournalState.Target.STAR ? 1 : 0));
        }
        c.pop();
        if (selected && s.focus == JournalState.Target.ROW) focusRing(x, y, 184, 19);
    }

    private void drawRightPage(JournalState s) {
        JournalLabels l = s.labels;
        PetRow row = s.selected;
        if (row == null) {
            if (s.totalPets > 0)
                wrappedCentered(l.noSelection, 381, 70, 84, 3, 0xFF6E4630);
            return;
        }
        drawName(s, row);
        drawPreview(s, row);
        drawInfo(s, row);
        drawHome(s, row);
    }

    private void drawName(JournalState s, PetRow row) {
        if (s.renaming) {
            // The field unfolds vertically; the edit box appears once it is
            // nearly open.
            float unfold = s.motion && s.renameAt >= 0 ? Anim.UNFOLD_SY.at(s.now - s.renameAt) : 1f;
            c.push();
            float cy = 14 + 8;
            c.translate(0, cy); c.scale(1f, unfold); c.translate(0, -cy);
            c.sprite(JournalSprites.FIELD_LEFT_FOCUS, 245, 14);
            for (int x = 249; x < 409; x += 4)
                c.sprite(JournalSprites.FIELD_MID_FOCUS, x, 14);
            c.sprite(JournalSprites.FIELD_RIGHT_FOCUS, 409, 14);
            c.pop();
            if (unfold > 0.9f) c.renameField(250, 18, 158);
        } else {
            String name = trim(row.name(), 150);
            int w = c.textWidth(name);
            // The name settles on a fresh selection and jelly-squashes when
            // triggered.
            float dy = s.motion && s.selectedAt >= 0 ? Anim.NAME_DY.at(s.now - s.selectedAt) : 0f;
            float jx = 1f, jy = 1f;
            if (s.motion && s.jellyAt >= 0) {
                jx = Anim.JELLY_SX.at(s.now - s.jellyAt);
                jy = Anim.JELLY_SY.at(s.now - s.jellyAt);
            }
            c.push();
            c.translate(329, 14 + 10 + dy);
            c.scale(jx, jy);
            c.text(name, -w / 2, -8, PARCHMENT, false);
            c.pop();
            boolean hover = s.hover == JournalState.Target.RENAME;
            int px = 329 + (w + 1) / 2 + 4;
            c.alpha(baseAlpha * (s.canAct() ? 1f : 0.45f)); // dimmed while actions are unavailable
            c.sprite(JournalSprites.I_PENCIL, px, 15 - (hover && s.canAct() ? 1 : 0));
            c.alpha(baseAlpha);
            if (s.focus == JournalState.Target.RENAME) focusRing(px - 2, 13, 13, 13);
        }
        centered(trim(row.typeLine(), 148), 329, 34, 0xFF6E4630);

        // Diary and gift chips for a known pet; the gift hides while the
        // diary is open.
        if (row.extras().known()) {
            drawChip(s, JournalState.Target.DIARY, 410, 30, s.diary, JournalSprites.I_DIARY);
            if (!s.diary) drawChip(s, JournalState.Target.GIVE, 394, 30, s.giving, JournalSprites.I_GIFT);
        }
    }

    private void drawChip(JournalState s, JournalState.Target t, int x, int y, boolean on,
                          JournalSprites icon) {
        boolean hover = s.hover == t;
        int dy = hover && s.pressed == t ? 1 : 0;
        c.sprite(on ? JournalSprites.CHIP_ON : hover ? JournalSprites.CHIP_HOVER : JournalSprites.CHIP_NORMAL,
                x, y + dy);
        c.sprite(icon, x + 2, y + 2 + dy);
        if (s.focus == t) focusRing(x, y, 14, 14);
    }

    private void drawPreview(JournalState s, PetRow row) {
        float cx = 281.5f, feet = 118f;
        float sx = 1f, sy = 1f, dy = 0f;
        boolean hidden = false;
        if (s.motion) {
            // The depart beat runs 1080ms: shrink-and-lift until 360, hidden until 700, then
            // arrival over the last 380. After that it falls through to the hop branch.
            if (s.beat == JournalState.Beat.DEPART && s.beatAt >= 0 && s.now - s.beatAt < 1080) {
                float t = s.now - s.beatAt;
                if (t < 360) { // shrink-and-lift, squashing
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
        // The preview's scale follows the book's alpha, so it grows in and out with the open and
        // close fade.
        float grow = Anim.smooth(baseAlpha);
        sx *= grow; sy *= grow;

        switch (PreviewPlan.decide(baseAlpha, c.entityAvailable(row), false, c.hasPortrait(row),
                s.diary && !s.capturing)) {
            case ENTITY -> {
                // entity returns false when it drew nothing; the plate then stands in so the frame
                // is never empty.
                if (!c.entity(row, 238, 49, 325, 124, cx, feet + dy, sx, sy, s.mouseX, s.mouseY))
                    drawPlate(row, cx, feet + dy); // the entity could not be drawn
            }
            case PORTRAIT -> c.portrait(row, 238, 49, 87, 75); // the saved likeness
            case PLATE -> drawPlate(row, cx, feet + dy);
            default -> { }
        }
        // The recovering grey wash goes over whichever preview was drawn.
        if (row.status() == PetStatus.RECOVERING) c.fill(238, 49, 325, 124, 0x98_8C8C8C);
    }


    /** The affinity frame behind a known pet's preview; wood draws nothing. */
    private void drawFrame(PetRow row) {
        if (!row.extras().known()) return;
        JournalSprites frame = frameSprite(row.extras().frame());
        if (frame != null) c.sprite(frame, 232, 43);
    }

    /** The preview frame a known pet earns; wood wears none. */
    public static JournalSprites frameSprite(Affinity.Frame frame) {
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
        // The plate is centred on cx and sits 3px below the feet line, matching the entity's
        // placement.
        int px = Math.round(cx) - JournalSprites.PREVIEW_PLATE.width / 2;
        int py = Math.round(feet) - JournalSprites.PREVIEW_PLATE.height + 3;
        c.sprite(JournalSprites.PREVIEW_PLATE, px, py);
        c.push();
        c.translate(px + 11, py + 5); c.scale(1.5f, 1.5f);
        c.petIcon(row, 0, 0);
        c.pop();
    }

    private void drawInfo(JournalState s, PetRow row) {
        int color = statusColor(row.status());
        c.sprite(statusIcon(row.status()), 337, 46);
        c.text(trim(row.statusHeadline(), 76), 349, 47, color, false);
        c.text(trim(row.statusSub(), 88), 337, 58, 0xFF6E4630, false);
        if (row.extras().known()) drawAffinity(row);

        // Hearts by half points, up to ten; larger pools collapse to one
        // heart and a count.
        if (row.hasHealth()) {
            // Health counts half-hearts. Max 20 gives 10 hearts; health 7 draws three full, one
            // half and six empty. Max 21 needs 11 hearts and collapses to one heart and text.
            int halves = Math.max(0, Math.round(row.health()));
            int maxHalves = Math.max(1, (int) Math.ceil(row.maxHealth()));
            int hearts = (maxHalves + 1) / 2;
            if (hearts <= 10) {
                for (int i = 0; i < hearts; i++) {
                    int value = halves - i * 2;
                    JournalSprites h = value >= 2 ? JournalSprites.H_FULL
                            : value == 1 ? JournalSprites.H_HALF : JournalSprites.H_EMPTY;
                    c.sprite(h, 337 + i * 8, 80);
                }
            } else {
                c.sprite(JournalSprites.H_FULL, 337, 80);
                c.text(row.healthText(), 347, 80, PARCHMENT, false);
            }
        }

        c.sprite(JournalSprites.I_PIN, 337, 93);
        wrapped(row.lastSeenLine(), 349, 94, 76, 2, 0xFF6E4630);

        // Waiting line, uncertain line, or the mode chips, in that order.
        if (s.phase == JournalState.Phase.WAITING)
            wrapped(s.labels.waiting, 337, 115, 88, 2, 0xFF1F52C8);
        else if (s.phase == JournalState.Phase.UNCERTAIN)
            wrapped(s.labels.unknown, 337, 115, 88, 2, 0xFF9A5A10);
        else if (row.extras().known()) drawModes(s, row);
    }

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
            boolean hover = s.hover == t && supported && !on && s.canAct();
            JournalSprites chip = !supported ? JournalSprites.CHIP_OFF
                    : on ? JournalSprites.CHIP_ON
                    : hover ? JournalSprites.CHIP_HOVER : JournalSprites.CHIP_NORMAL;
            int cx = 337 + i * 16;
            int dy = hover && s.pressed == t ? 1 : 0;
            c.sprite(chip, cx, 114 + dy);
            c.sprite(supported ? MODE_ICONS[i] : MODE_ICONS_OFF[i], cx + 2, 116 + dy);
            if (s.focus == t) focusRing(cx, 114, 14, 14);
        }
        c.text(trim(row.modeLine(), 38), 387, 117, 0xFF6E4630, false);
    }

    /**
     * A known pet's affinity line, with a progress bar filling the rest of
     * the row. The exact figures live in the tooltip.
     */
    private void drawAffinity(PetRow row) {
        PetExtras x = row.extras();
        // Trimming the line to 58px keeps the bar at least 425 − (337 + 58 + 4) = 26px wide.
        String text = trim(row.affinityLine(), 58);
        int w = c.textWidth(text);
        c.text(text, 337, 70, PARCHMENT, false);
        int barX = 337 + w + 4;
        int barW = 425 - barX;
        int y = 72;
        c.fill(barX, y, barX + barW, y + 4, 0xFFB88C5C);
        c.fill(barX + 1, y + 1, barX + barW - 1, y + 3, 0xFFE0C696);
        // The inner width is barW − 2. For example, with w 40 the bar starts at 381 and is 44
        // wide, and progress 0.5 fills 21px.
        int fill = Math.round((barW - 2) * x.progress());
        if (fill > 0) {
            c.fill(barX + 1, y + 1, barX + 1 + fill, y + 3, 0xFFE8A220);
            c.fill(barX + 1, y + 1, barX + 1 + fill, y + 2, 0xFFFFD24A);
        }
    }

    /** The hover explanation of a known pet's affinity. */
    public List<String> affinityTooltip(JournalState s, PetRow row) {
        PetExtras x = row.extras();
        JournalLabels l = s.labels;
        int level = x.level();
        List<String> lines = new ArrayList<>();
        lines.add(l.format("tip_aff_head", level, 5, x.points()));
        lines.add(x.levelNext() < 0 ? l.format("tip_aff_max")
                : l.format("tip_aff_next", x.levelNext()));
        lines.add(l.format("tip_aff_now", Affinity.healthPercent(level),
                DurationText.of(x.recoverySeconds())));
        lines.add(Affinity.autoTeleportUnlocked(level) ? l.format("tip_aff_auto_on")
                : l.format("tip_aff_auto_off", 2));
        lines.add(l.format("tip_aff_grow1"));
        lines.add(l.format("tip_aff_grow2"));
        return lines;
    }

    private void drawAffinityAt(PetExtras x, int top) {
        for (int i = 0; i < 5; i++)
            c.sprite(i < x.level() ? JournalSprites.AFF_ON : JournalSprites.AFF_OFF,
                    337 + i * 8, top);
        int y = top + 2;
        c.fill(380, y, 423, y + 4, 0xFFB88C5C);
        c.fill(381, y + 1, 422, y + 3, 0xFFE0C696);
        // The fixed track's inner width is 41px (381 to 422). The five level pips to its left sit
        // 8px apart from 337.
        int w = Math.round(41 * x.progress());
        if (w > 0) {
            c.fill(381, y + 1, 381 + w, y + 3, 0xFFE8A220);
            c.fill(381, y + 1, 381 + w, y + 2, 0xFFFFD24A);
        }
    }

    private void drawHome(JournalState s, PetRow row) {
        c.alpha(baseAlpha * (row.hasHome() ? 1f : 0.55f));   // dimmed when no home is set
        c.sprite(JournalSprites.I_HOME, 234, 139);
        c.alpha(baseAlpha);
        c.text(trim(row.homeLine(), 178), 247, 140, PARCHMENT, false);
        c.text(trim(row.hasHome() ? row.homeCoords() : s.labels.homeUnsetHint, 178), 247, 151,
                row.hasHome() ? 0xFF6E4630 : 0xFF8E6C4C, false);
    }

    private void drawButtons(JournalState s) {
        boolean enabled = s.canAct();
        for (JournalState.Target button : ACTIONS) drawButton(s, button, enabled);
    }

    private void drawButton(JournalState s, JournalState.Target button, boolean enabled) {
        int x = buttonX(button), y = buttonY(button);
        // While the disown hold is active, the button keeps its live look even if actions are
        // otherwise disabled.
        boolean holding = button == JournalState.Target.DISOWN && s.holding;
        boolean hover = enabled && s.hover == button;
        boolean pressed = holding || hover && s.pressed == button;

        // A shake after a refused action.
        float dx = 0f;
        if (s.motion && s.failTarget == button && s.failAt >= 0)
            dx += Anim.NO_DX.at(s.now - s.failAt);
        // A jitter that grows with the hold.
        if (holding && s.motion)
            dx += (float) Math.sin(s.now * 0.09) * 1.6f * s.hold * s.hold;
        int bx = x + Math.round(dx);

        // 0 wood, 1 gold for the whistle, 2 red for disown.
        int kind = button == JournalState.Target.WHISTLE ? 1
                : button == JournalState.Target.DISOWN ? 2 : 0;
        c.sprite(buttonSprite(kind, enabled || holding, pressed, hover), bx, y);

        // A disabled label sits 1px low and a pressed one 2px low, matching the button face.
        int offset = !enabled && !holding ? 1 : pressed ? 2 : 0;
        // The icon squashes while pressed and springs back on release.
        float isx = 1f, isy = 1f;
        if (pressed) { isx = 1.12f; isy = 0.88f; }
        else if (s.motion && s.released == button && s.releasedAt >= 0) {
            isx = Anim.RELEASE_SX.at(s.now - s.releasedAt);
            isy = Anim.RELEASE_SY.at(s.now - s.releasedAt);
        }
        JournalSprites icon = actionIcon(button, holding && s.hold > 0.5f);
        int ix = bx + 8, iy = y + 7 + offset;
        if (!enabled && !holding) c.alpha(baseAlpha * 0.5f);
        if (isx == 1f && isy == 1f) c.sprite(icon, ix, iy);
        else {
            c.push();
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
        // Labels are trimmed to 62px so they stay within the 66px area right of the icon.
        int lx = bx + 22 + (66 - lw) / 2;
        int ly = y + 10 + offset;
        if (!enabled && !holding) c.text(label, lx, ly, 0xFF6A625C, false);
        else if (kind == 1) c.text(label, lx, ly, PARCHMENT, false);        // plain ink on the bright seal
        else {
            int shadow = kind == 2 ? 0xFF5A2420 : PARCHMENT_SHADOW; // wax for disown
            c.text(label, lx + 1, ly + 1, shadow, false);
            c.text(label, lx, ly, kind == 2 ? 0xFFFAF4E2 : 0xFFFAF4E2, false);
        }

        if (button == JournalState.Target.DISOWN) {
            // Hold progress; after release it drains over 160ms from where it
            // stopped.
            float progress = s.holding ? s.hold : 0f;
            if (!s.holding && s.drainAt >= 0 && s.now - s.drainAt < 160)
                progress = s.drainFrom * (1f - Anim.easeOutCubic((s.now - s.drainAt) / 160f));
            if (progress > 0f) {
                int tx = bx + 6, ty = y + 28 - 5, tw = 80;
                c.fill(tx - 1, ty - 1, tx + tw + 1, ty + 3, 0xCC_5A2420);
                int fw = Math.round(tw * Math.min(1f, progress));
                c.fill(tx, ty, tx + fw, ty + 2, 0xFFFFD24A);
                if (fw > 0) c.fill(tx + fw - 1, ty, tx + fw, ty + 2, 0xFFFFF3B0); // bright leading edge
            }
        }
        if (s.focus == button) focusRing(bx - 1, y - 1, 94, 30);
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
        // Disabled wins over pressed, and pressed over hover. The index follows the column order
        // of BUTTON_SPRITES.
        int state = !enabled ? 3 : pressed ? 2 : hover ? 1 : 0;
        return BUTTON_SPRITES[kind][state];
    }

    private static JournalSprites actionIcon(JournalState.Target button, boolean cracked) {
        return switch (button) {
            case WHISTLE -> JournalSprites.I_WHISTLE;
            case SEND_HOME -> JournalSprites.I_SEND_HOME;
            case SET_HOME -> JournalSprites.I_SET_HOME;
            default -> cracked ? JournalSprites.I_HOLD : JournalSprites.I_DISOWN;
        };
    }

    /**
     * The buttons form a 2x2 grid: whistle (233,165), send home (333,165), set home (233,199),
     * disown (333,199). hitTest uses the same positions.
     */
    public static int buttonX(JournalState.Target button) {
        return button == JournalState.Target.WHISTLE || button == JournalState.Target.SET_HOME
                ? 233 : 333;
    }

    public static int buttonY(JournalState.Target button) {
        return button == JournalState.Target.WHISTLE || button == JournalState.Target.SEND_HOME
                ? 165 : 199;
    }

    private void drawToast(JournalState s) {
        String text;
        JournalState.ToastKind kind;
        long at = -1, until = Long.MAX_VALUE;
        if (s.toast != null && s.now < s.toastUntil) {
            text = s.toast; kind = s.toastKind; at = s.toastAt; until = s.toastUntil;
        } else if (s.phase == JournalState.Phase.UNCERTAIN) {
            // The uncertain notice keeps at −1 and an endless until, so it neither slides in nor
            // fades out.
            text = s.labels.uncertain; kind = JournalState.ToastKind.WAIT; // persists until it resolves
        } else {
            return;
        }
        text = trim(text, 390);
        int tw = c.textWidth(text);
        // The mid tiles round the text width up to whole 8px tiles, at least one. A 50px text
        // takes 7 tiles, a 90px toast, and x0 = 179.
        int tiles = Math.max(1, (tw + 7) / 8);
        int width = 17 + 17 + tiles * 8;
        int x0 = 224 - width / 2;

        // Slides in; over its last 160ms it lifts away and fades.
        float dy = 0f, alpha = 1f;
        if (s.motion && at >= 0) {
            dy = Anim.TOAST_IN_DY.at(s.now - at);
            long left = until - s.now;
            // Over the last 160ms, with 80ms left, k is 0.5, the toast is half faded, and it lifts
            // by 14 * easeInCubic(0.5).
            if (left < 160) {
                float k = 1f - left / 160f;
                dy -= 14f * Anim.easeInCubic(k);
                alpha = 1f - k;
            }
        }
        int y0 = -21 + Math.round(dy);
        c.alpha(baseAlpha * alpha);
        c.sprite(JournalSprites.TOAST_LEFT, x0, y0);
        for (int i = 0; i < tiles; i++)
            c.sprite(JournalSprites.TOAST_MID, x0 + 17 + i * 8, y0);
        c.sprite(JournalSprites.TOAST_RIGHT, x0 + 17 + tiles * 8, y0);
        JournalSprites seal = switch (kind) {
            case OK -> JournalSprites.SEAL_OK;
            case FAIL -> JournalSprites.SEAL_FAIL;
            case WAIT -> JournalSprites.SEAL_WAIT;
        };
        c.sprite(seal, x0 + 4, y0 + 3);
        c.text(text, x0 + 19, y0 + 5, PARCHMENT, false);
        c.alpha(baseAlpha);
    }

    public void hitTest(JournalState s, float lx, float ly) {
        hitTarget = JournalState.Target.NONE;
        hitRow = -1;

        // This is the tab column, x 444 to 465. The filter tabs take priority. The fixed y bands
        // below must match the y values drawTabs passes, each 22 tall.
        if (lx >= 444 && lx < 466) {
            for (int i = 0; i < FILTER_TABS.length; i++) {
                if (ly >= JournalLayout.FILTER_TAB_Y[i] && ly < JournalLayout.FILTER_TAB_Y[i] + 22) {
                    hitTarget = FILTER_TABS[i];
                    return;
                }
            }
            if (ly >= 44 && ly < 66)  { hitTarget = JournalState.Target.TAB_AUTO; return; }
            if (ly >= 72 && ly < 94)  { hitTarget = JournalState.Target.TAB_TOASTS; return; }
            if (ly >= 96 && ly < 118) { hitTarget = JournalState.Target.TAB_CLOSE; return; }
            if (ly >= 20 && ly < 42)  { hitTarget = JournalState.Target.TAB_AFFINITY; return; }
            if (ly >= 120 && ly < 142) { hitTarget = JournalState.Target.TAB_HELP; return; }
            if (ly >= 144 && ly < 166) { hitTarget = JournalState.Target.TAB_MOTION; return; }
        }

        if (inside(lx, ly, 22, 35, 167, 15)) {
            // With a non-empty query, the last part of the field, x 176 and up, clears it. This
            // covers the "x" drawn at 179.
            hitTarget = !s.query.isEmpty() && lx >= 176
                    ? JournalState.Target.CLEAR_SEARCH : JournalState.Target.SEARCH;
            return;
        }
        if (inside(lx, ly, 191, 35, 24, 15)) {
            hitTarget = JournalState.Target.SORT;
            return;
        }

        // Rows are tested before the right page, in book-space coordinates. hitRow is the absolute
        // index into rows, scroll included.
        int visible = Math.min(8, s.rows.size() - s.scroll);
        for (int i = 0; i < visible; i++) {
            if (inside(lx, ly, 22, JournalLayout.rowY(i), 184, 20)) {
                hitRow = s.scroll + i;
                // The right-hand strip of a row, x 190 and up, toggles the star instead of
                // selecting.
                hitTarget = lx >= 190
                        ? JournalState.Target.STAR : JournalState.Target.ROW;
                return;
            }
        }

        // The page checks run in the same precedence as paint: offer, then gift, then help or
        // affinity, then diary. Only the visible page receives clicks.
        if (s.offerText != null) {
            if (inside(lx, ly, 233, 199, 92, 28))
                hitTarget = JournalState.Target.OFFER_ACCEPT;
            else if (inside(lx, ly, 333, 199, 92, 28))
                hitTarget = JournalState.Target.OFFER_DECLINE;
            return;
        }
        if (s.giving && s.selected != null) {
            if (inside(lx, ly, 333, 199, 92, 28))
                hitTarget = JournalState.Target.GIVE_CANCEL;
            else if (inside(lx, ly, 394, 30, 14, 14)) hitTarget = JournalState.Target.GIVE;
            else for (int i = 0; i < s.givePlayers.size() && i < 5; i++)
                if (inside(lx, ly, 241, 88 + i * 15, 176, 13)) {
                    hitTarget = JournalState.Target.GIVE_PICK; hitRow = i;
                    return;
                }
            return;
        }
        if (s.help || s.affinityPage) return;
        PetRow sel = s.selected;
        if (sel != null && sel.extras().known() && !s.renaming
                && inside(lx, ly, 410, 30, 14, 14)) {
            hitTarget = JournalState.Target.DIARY;
            return;
        }
        if (sel != null && sel.extras().known() && !s.renaming && !s.diary
                && inside(lx, ly, 394, 30, 14, 14)) {
            hitTarget = JournalState.Target.GIVE;
            return;
        }
        if (s.diary && sel != null) {
            if (sel.extras().known() && inside(lx, ly, 337, 56, 88, 12))
                hitTarget = JournalState.Target.AFFINITY;
            else if (inside(lx, ly, 237, 12, 184, 18))
                hitTarget = JournalState.Target.NAME;
            return;
        }
        for (JournalState.Target button : ACTIONS) {
            if (inside(lx, ly, buttonX(button), buttonY(button), 92, 28)) {
                hitTarget = button;
                return;
            }
        }
        PetRow row = s.selected;
        if (row == null) return;

        if (!s.renaming) {
            // The pencil's hit box repeats drawName's placement: px = 329 + (w + 1) / 2 + 4, so a
            // 51px name puts it at 359. Change both together.
            int w = c.textWidth(trim(row.name(), 150));
            int px = 329 + (w + 1) / 2 + 4;
            if (inside(lx, ly, px - 2, 13, 14, 14)) {
                hitTarget = JournalState.Target.RENAME;
                return;
            }
        }
        if (row.extras().known() && inside(lx, ly, 337, 68, 88, 11)) {
            hitTarget = JournalState.Target.AFFINITY;
            return;
        }
        // Mode chips are clickable only in the IDLE phase. drawInfo swaps them for the waiting or
        // unknown line in those phases.
        if (row.extras().known() && s.phase == JournalState.Phase.IDLE) {
            for (int i = 0; i < MODES.length; i++) {
                int mx = 337 + i * 16, my = 114;
                if (inside(lx, ly, mx, my, 14, 14)) {
                    hitTarget = JournalState.Target.modeTarget(MODES[i]);
                    return;
                }
            }
        }
        // This is the fallback after every more specific target: the name area of the right page.
        if (inside(lx, ly, 237, 12, 184, 20)) hitTarget = JournalState.Target.NAME;
    }

    /**
     * The full name when the row or the page title had to trim it, or
     * {@code null} when it fit.
     */
    public String fullNameIfTruncated(JournalState s, JournalState.Target target, int rowIndex) {
        PetRow row; int max;
        if (target == JournalState.Target.ROW && rowIndex >= 0 && rowIndex < s.rows.size()) {
            row = s.rows.get(rowIndex);
            int statusX = 189 - c.textWidth(row.statusShort());
            // This must repeat drawRow's name budget. Status ends at x 189 (22 + 167), the name
            // starts at 48 (22 + 26), and a known pet's mode icon takes 11 more. If the two drift
            // apart, the tooltip and the drawn name disagree.
            max = statusX - 14 - 48
                    - (row.extras().known() ? 11 : 0);
        } else if (target == JournalState.Target.NAME && s.selected != null && !s.renaming) {
            row = s.selected; max = 150;
        } else return null;
        return trim(row.name(), max).equals(row.name()) ? null : row.name();
    }

    /**
     * The tab's tooltip lines: its current value first, then its hint;
     * {@code null} for targets that are not tabs.
     */
    public List<String> tabTooltip(JournalState s, JournalState.Target target) {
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
        c.text(trim(row.affinityLine(), 88), 337, 46, PARCHMENT, false);
        drawAffinityAt(x, 58);
        c.text(trim(l.format("diary_recovery_time",
                        Math.max(1, Math.round(x.recoverySeconds() / 60f))), 88), 337, 72,
                0xFF6E4630, false);

        int total = diaryLineCount(row);
        if (total == 0) {
            c.text(l.diaryEmpty, 235, 138, 0xFF8E6C4C, false);
            return;
        }
        // The first line is clamped so the nine visible lines never run past the end. For example,
        // total 12 with diaryScroll 10 starts at 3.
        int first = Math.max(0, Math.min(s.diaryScroll, Math.max(0, total - 9)));
        int y = 138;
        for (int i = first; i < total && i < first + 9; i++) {
            int facts = row.diaryFacts().size();
            if (i < facts) c.text(trim(row.diaryFacts().get(i), 188), 235, y, PARCHMENT, false);
            else if (i == facts) c.fill(235, y + 4, 423, y + 5, 0xFFB88C5C);
            else {
                DiaryText.Line line = row.diaryLines().get(i - facts - 1);
                c.text(line.date(), 235, y, 0xFF8E6C4C, false);
                c.text(trim(line.text(), 124), 299, y, 0xFF6E4630, false);
            }
            y += 10;
        }
        if (total > 9) {
            int range = total - 9;
            int trackH = 228 - 140;
            // The knob moves over the 88px track minus its own 6px height.
            int knob = 138 + Math.round((trackH - 6) * (first / (float) range));
            c.fill(423, 138, 424, 138 + trackH, 0xFFB88C5C);
            c.fill(422, knob, 425, knob + 6, 0xFFE8A220);
        }
    }

    /** Diary lines: the facts, then a divider and the dated entries if there are any. */
    public static int diaryLineCount(PetRow row) {
        int facts = row.diaryFacts().size();
        int lines = row.diaryLines().size();
        // The divider counts only when dated entries exist. 3 facts with no entries gives 3; 3
        // facts with 4 entries gives 8.
        return facts + (lines > 0 ? 1 + lines : 0);
    }

    /** The bordered card behind the gift and offer pages. */
    private void card() {
        int y0 = 47, x0 = 235, x1 = 423;
        c.fill(x0, y0, x1, 232, 0xFFB88C5C);
        c.fill(x0 + 1, y0 + 1, x1 - 1, 231, 0xFFFBF0D4);
    }

    private void drawGive(JournalState s, PetRow row) {
        JournalLabels l = s.labels;
        drawName(s, row);
        card();
        int x = 241, w = 176;
        c.sprite(JournalSprites.I_GIFT, x, 53);
        c.text(trim(l.format("give_title", row.name()), w - 14), x + 13, 54, PARCHMENT, false);
        wrapped(l.giveHint, x, 67, w, 2, 0xFF6E4630);
        if (s.givePlayers.isEmpty()) wrapped(l.giveNobody, x, 92, w, 3, 0xFF8E6C4C);
        for (int i = 0; i < s.givePlayers.size() && i < 5; i++) {
            int y = 88 + i * 15;
            boolean hover = s.hover == JournalState.Target.GIVE_PICK && s.hoverRow == i;
            c.fill(x, y, x + w, y + 13, hover ? 0xFFB88C5C : 0xFFE0C696);
            c.fill(x + 1, y + 1, x + w - 1, y + 12, hover ? 0xFFFAF4E2 : 0xFFFBF0D4);
            c.sprite(JournalSprites.PAW_ON, x + 4, y + 3);
            c.text(trim(s.givePlayers.get(i), w - 18), x + 15, y + 3, PARCHMENT, false);
            if (s.focus == JournalState.Target.GIVE_PICK && s.hoverRow == i)
                focusRing(x, y, w, 13);
        }
        drawCardButton(s, JournalState.Target.GIVE_CANCEL, 333, 199, 0, l.cancel);
    }

    private void drawOffer(JournalState s) {
        JournalLabels l = s.labels;
        card();
        int x = 241, w = 176;
        c.sprite(JournalSprites.I_GIFT, x, 53);
        c.text(trim(l.format("offer_title"), w - 14), x + 13, 54, PARCHMENT, false);
        wrapped(s.offerText, x, 71, w, 4, PARCHMENT);
        wrapped(l.format("offer_keep"), x, 117, w, 3, 0xFF6E4630);
        drawCardButton(s, JournalState.Target.OFFER_ACCEPT, 233, 199, 1, l.accept);
        drawCardButton(s, JournalState.Target.OFFER_DECLINE, 333, 199, 0, l.decline);
    }

    private void drawCardButton(JournalState s, JournalState.Target t, int x, int y, int kind,
                                String label) {
        // Card buttons work only in the IDLE phase. The shadow is drawn only on enabled wood
        // buttons.
        boolean enabled = s.phase == JournalState.Phase.IDLE;
        boolean hover = enabled && s.hover == t;
        boolean pressed = hover && s.pressed == t;
        c.sprite(buttonSprite(kind, enabled, pressed, hover), x, y);
        int offset = !enabled ? 1 : pressed ? 2 : 0;
        label = trim(label, 80);
        int lx = x + (92 - c.textWidth(label)) / 2;
        int color = !enabled ? 0xFF6A625C : kind == 1 ? PARCHMENT : 0xFFFAF4E2;
        if (enabled && kind == 0) c.text(label, lx + 1, y + 11 + offset, PARCHMENT_SHADOW, false);
        c.text(label, lx, y + 10 + offset, color, false);
        if (s.focus == t) focusRing(x - 1, y - 1, 94, 30);
    }


    private void drawHelp(JournalState s) {
        JournalLabels l = s.labels;
        int x0 = 235, x1 = 423;
        c.fill(x0, 40, x1, 232, 0xFFB88C5C);
        c.fill(x0 + 1, 41, x1 - 1, 231, 0xFFFBF0D4);
        int x = x0 + 6, w = x1 - x0 - 12;
        int y = 46;
        c.sprite(JournalSprites.T_HELP, x, y - 1);
        c.text(l.helpTitle, x + 14, y, PARCHMENT, false);
        y += 14;
        // Each help line advances y by 10px per wrapped line it actually used.
        for (String line : l.helpLines) y += 10 * wrapped(line, x, y, w, 2, 0xFF6E4630);
        y += 4;
        c.fill(x, y, x + w, y + 1, 0xFFB88C5C); y += 5;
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
        c.fill(x0, 40, x1, 232, 0xFFB88C5C);
        c.fill(x0 + 1, 41, x1 - 1, 231, 0xFFFBF0D4);
        int x = x0 + 6, w = x1 - x0 - 12;
        int y = 46;
        c.sprite(JournalSprites.T_AFFINITY, x, y - 1);
        c.text(l.affinityPageTitle, x + 14, y, PARCHMENT, false);
        y += 14;
        y += 10 * wrapped(l.affinityPageIntro, x, y, w, 2, 0xFF6E4630);
        y += 3;
        int current = s.selected != null && s.selected.extras().known()
                ? s.selected.extras().level() : 0;
        int[] thresholds = Affinity.DEFAULT_THRESHOLDS;
        int[] recovery = Affinity.DEFAULT_RECOVERY_SECONDS;
        // The default arrays are indexed level − 1 for levels 1 to 5. A current level of 0
        // highlights no row.
        for (int level = 1; level <= 5; level++) {
            boolean here = level == current; // the selected pet's level is highlighted
            int color = here ? PARCHMENT : 0xFF6E4630;
            if (here) c.fill(x - 2, y - 1, x + w + 2, y + 20, 0x66_FFF3B0);
            c.text(trim(l.format("aff_level_head", level, thresholds[level - 1]), w),
                    x, y, color, false);
            String auto = level >= 2
                    ? l.format("aff_level_auto") : "";
            c.text(trim(l.format("aff_level_body", Affinity.healthPercent(level),
                    DurationText.of(recovery[level - 1])) + auto, w),
                    x, y + 10, color, false);
            y += 22;
        }
        c.fill(x, y, x + w, y + 1, 0xFFB88C5C);
        y += 4;
        wrapped(l.affinityPageHow, x, y, w, 3, 0xFF6E4630);
    }

    public static int statusColor(PetStatus status) {
        return switch (status) {
            case READY -> 0xFF1F52C8;
            case NEARBY -> 0xFF3A6C40;
            case RECOVERING -> 0xFF9A5A10;
            case AWAY -> 0xFF6E4630;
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
        // The four 1px strips sit just outside the w by h box, so the ring never covers what it
        // marks.
        c.fill(x - 1, y - 1, x + w + 1, y, 0xFFE8A220);
        c.fill(x - 1, y + h, x + w + 1, y + h + 1, 0xFFE8A220);
        c.fill(x - 1, y, x, y + h, 0xFFE8A220);
        c.fill(x + w, y, x + w + 1, y + h, 0xFFE8A220);
    }

    private void centered(String text, int centerX, int y, int color) {
        c.text(text, centerX - c.textWidth(text) / 2, y, color, false);
    }

    private int wrapped(String text, int x, int y, int maxWidth, int maxLines, int color) {
        return wrap(text, x, y, maxWidth, maxLines, color, false);
    }

    private int wrappedCentered(String text, int centerX, int y, int maxWidth, int maxLines, int color) {
        return wrap(text, centerX, y, maxWidth, maxLines, color, true);
    }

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

    String trim(String text, int maxWidth) {
        // A null text draws as nothing rather than failing downstream.
        if (text == null) return "";
        for (int i = 0; i < CACHE; i++)
            if (trimKey[i] == text && trimWidth[i] == maxWidth) return trimValue[i];
        String value = c.trim(text, maxWidth);
        trimKey[trimNext] = text;
        trimWidth[trimNext] = maxWidth;
        trimValue[trimNext] = value;
        trimNext = (trimNext + 1) % CACHE;
        return value;
    }

    private final String[] wrapKey = new String[CACHE];
    private final int[] wrapWidth = new int[CACHE];
    private final String[][] wrapValue = new String[CACHE][];
    private int wrapNext;

    String[] lines(String text, int maxWidth, int maxLines) {
        if (text == null || text.isEmpty()) return EMPTY;
        // The cache key packs width and line count as maxWidth * 16 + maxLines, so two calls
        // differing only in width get separate entries, e.g. width 88 with 2 lines gives key 1410.
        // The key stays distinct only while maxLines is below 16.
        int key = maxWidth * 16 + maxLines; // same text, two widths, two answers
        // Entries match by reference, not by content, so an equal string built anew misses the
        // cache and takes a fresh slot. The returned array is shared with the cache, so callers
        // must not modify it.
        for (int i = 0; i < CACHE; i++)
            if (wrapKey[i] == text && wrapWidth[i] == key) return wrapValue[i];
        ArrayList<String> out = new ArrayList<>(maxLines);
        int start = 0, n = text.length();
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
            if (end < n && lastSpace > start) cut = lastSpace;
            // When the very first character is already wider than maxWidth, end stays at start.
            // Forcing one character keeps start advancing and the loop ending.
            if (cut == start) cut = Math.min(n, start + 1); // never loop forever
            // On the last allowed line the whole remainder goes in, trimmed to the width, so text
            // past maxLines is cut rather than dropped silently between lines.
            if (out.size() == maxLines - 1 && cut < n) { // the last line carries the rest
                out.add(c.trim(text.substring(start), maxWidth));
                start = n;
                continue;
            }
            out.add(text.substring(start, cut));
            start = cut;
        }
        String[] value = out.toArray(EMPTY);
        wrapKey[wrapNext] = text;
        wrapWidth[wrapNext] = key;
        wrapValue[wrapNext] = value;
        wrapNext = (wrapNext + 1) % CACHE;
        return value;
    }

    private static final String[] EMPTY = new String[0];

    private static boolean inside(double x, double y, int rx, int ry, int w, int h) {
        // The edges are half-open: the right and bottom edges fall outside, so adjacent boxes
        // never both match.
        return x >= rx && x < rx + w && y >= ry && y < ry + h;
    }
}
