/*
 * Fixed pixel geometry for the journal screen, in logical units on a 470 by 252 canvas with its
 * origin at the top-left; JournalView scales and centres that canvas on the screen. Many values
 * are built from others, so moving a base such as SEARCH_Y, LIST_X or AFFINITY_TAB_Y moves
 * whatever derives from it. The left page holds search, sort and the pet list, the right page
 * starts at RIGHT_X, and the tab column lies past it.
 */
package dev.gallano.companions.client.journal;

public final class JournalLayout {
	public static final int WIDTH = 470;
	public static final int HEIGHT = 252;

	public static final int SEAL_X = 22;
	public static final int SEAL_Y = 14;
	public static final int TITLE_X = 39;
	public static final int TITLE_Y = 18;
	public static final int LEFT_RIGHT_EDGE = 214;

	public static final int SEARCH_X = 22;
	public static final int SEARCH_Y = 35;
	public static final int SEARCH_W = 167;
	public static final int SEARCH_H = 15;
	public static final int SEARCH_TEXT_X = SEARCH_X + 13;
	public static final int SEARCH_TEXT_Y = SEARCH_Y + 4;
	public static final int SORT_X = 191;
	public static final int SORT_Y = SEARCH_Y;
	public static final int SORT_W = 24;
	public static final int SORT_H = SEARCH_H;

	public static final int LIST_X = 22;
	public static final int LIST_Y = 54;
	public static final int ROW_W = 184;
	public static final int ROW_H = 20;
	public static final int ROW_GAP = 2;
	public static final int ROW_STEP = ROW_H + ROW_GAP;
	public static final int VISIBLE_ROWS = 8;
	/**
	 * The last row has no gap below it, so eight rows take 8 × 22 − 2 = 174 px, from y 54 to 228.
	 */
	public static final int LIST_H = VISIBLE_ROWS * ROW_STEP - ROW_GAP;

	/**
	 * At 22 + 184 + 2 = 208, the 6 px bar ends at 214, the same x as LEFT_RIGHT_EDGE.
	 */
	public static final int SCROLL_X = LIST_X + ROW_W + 2;
	public static final int SCROLL_W = 6;

	public static final int ROW_ICON_X = 4;
	public static final int ROW_ICON_Y = 2;
	public static final int ROW_NAME_X = 26;
	public static final int ROW_TEXT_Y = 6;
	public static final int ROW_STAR_X = 171;
	public static final int ROW_STAR_Y = 5;
	public static final int ROW_STAR_SIZE = 9;
	/**
	 * Row-relative, like the other ROW_* offsets: status text ends at 167, 4 px short of the star
	 * at 171.
	 */
	public static final int ROW_STATUS_RIGHT = ROW_W - 17;

	public static final int RIGHT_X = 233;
	public static final int RIGHT_W = 192;
	public static final int RIGHT_CENTER = RIGHT_X + RIGHT_W / 2;
	public static final int PREVIEW_X = RIGHT_X;
	public static final int PREVIEW_Y = 44;
	public static final int PREVIEW_W = 97;
	public static final int PREVIEW_H = 85;
	public static final int SCENE_X = PREVIEW_X + 5;
	public static final int SCENE_Y = PREVIEW_Y + 5;
	public static final int SCENE_W = PREVIEW_W - 10;
	public static final int SCENE_H = PREVIEW_H - 10;
	public static final int PET_FEET_Y = SCENE_Y + SCENE_H - 6;
	/**
	 * Starts 7 px past the preview's right edge at 330, and 337 + 88 = 425 meets the right page's
	 * edge.
	 */
	public static final int INFO_X = 337;
	public static final int INFO_Y = 46;
	public static final int INFO_W = 88;
	public static final int INFO_H = 82;

	public static final int NAME_Y = 16;
	public static final int NAME_MAX_W = RIGHT_W - 42;
	public static final int TYPE_Y = 34;
	public static final int RENAME_SIZE = 11;
	public static final int RENAME_X = 245;
	public static final int RENAME_Y = 14;
	public static final int RENAME_W = 168;
	public static final int RENAME_H = 16;
	public static final int STATUS_Y = 46;
	public static final int STATUS_SUB_Y = STATUS_Y + 12;
	public static final int HEALTH_Y = 80;
	public static final int LAST_SEEN_Y = 93;
	public static final int PENDING_Y = 115;
	public static final int AFFINITY_Y = 69;
	public static final int AFFINITY_BAR_X = INFO_X + 43;
	public static final int AFFINITY_BAR_W = 43;
	public static final int MODE_Y = 114;
	public static final int MODE_CHIP = 14;
	public static final int MODE_STEP = 16;
	public static final int MODE_LABEL_X = INFO_X + 50;

	public static final int DIARY_CHIP_X = 410;
	public static final int DIARY_CHIP_Y = 30;
	public static final int DIARY_LIST_X = RIGHT_X + 2;
	public static final int DIARY_LIST_Y = 138;
	public static final int DIARY_LIST_W = RIGHT_W - 4;
	public static final int DIARY_LINES = 9;
	public static final int DIARY_DATE_W = 64;

	public static final int GIVE_CHIP_X = 394;
	public static final int CARD_Y0 = 47;
	public static final int GIVE_LIST_Y = 88;
	public static final int GIVE_ROW_H = 15;
	public static final int GIVE_MAX = 5;

	public static final int HOME_Y = 139;
	public static final int HOME_ICON_X = 234;
	public static final int HOME_TEXT_X = 247;
	public static final int HOME_H = 22;

	public static final int BUTTON_W = 92;
	public static final int BUTTON_H = 28;
	public static final int BUTTON_LEFT_X = RIGHT_X;
	/**
	 * The right column sits at 233 + 92 + 8 = 333 and ends at 425, like the right page.
	 */
	public static final int BUTTON_RIGHT_X = BUTTON_LEFT_X + BUTTON_W + 8;
	public static final int BUTTON_TOP_Y = 165;
	public static final int BUTTON_BOTTOM_Y = BUTTON_TOP_Y + BUTTON_H + 6;
	public static final int HELP_Y0 = 40;
	public static final int HELP_Y1 = HEIGHT - 20;

	public static final int TAB_X = WIDTH - 33;
	public static final int TAB_H = 22;
	public static final int TAB_IDLE_REACH = 21;
	public static final int TAB_ACTIVE_REACH = 25;
	public static final int TAB_HIT_X = TAB_X + 7;
	public static final int TAB_HIT_W = 22;

	public static final int[] FILTER_TAB_Y = {};
	public static final int AFFINITY_TAB_Y = 20;
	/**
	 * Tabs are 22 px tall with 2 px gaps and a 6 px gap before the toasts tab, which gives y 20,
	 * 44, 72, 96, 120 and 144.
	 */
	public static final int AUTO_TAB_Y = AFFINITY_TAB_Y + TAB_H + 2;
	public static final int TOASTS_TAB_Y = AUTO_TAB_Y + TAB_H + 6;
	public static final int CLOSE_TAB_Y = TOASTS_TAB_Y + TAB_H + 2;
	public static final int HELP_TAB_Y = CLOSE_TAB_Y + TAB_H + 2;
	public static final int MOTION_TAB_Y = HELP_TAB_Y + TAB_H + 2;

	/**
	 * A negative y puts the toast above the canvas: a 21 px toast ends on the top edge, inside the
	 * 22 px MARGIN_ABOVE.
	 */
	public static final int TOAST_Y = -21;
	public static final int TOAST_CENTER_X = 224;

	public static final int CAPACITY_RIGHT = LEFT_RIGHT_EDGE;
	public static final int CAPACITY_Y = TITLE_Y;

	/**
	 * Room kept above and below the canvas; JournalView.fitScale adds it to the height it fits.
	 */
	public static final int MARGIN_ABOVE = 22;
	public static final int MARGIN_BELOW = 4;

	private JournalLayout() {}

	/**
	 * Top y of a slot in the visible window, with no scroll applied: slot 3 is at 54 + 3 × 22 =
	 * 120.
	 */
	public static int rowY(int visibleRow) {
		return LIST_Y + visibleRow * ROW_STEP;
	}
}
