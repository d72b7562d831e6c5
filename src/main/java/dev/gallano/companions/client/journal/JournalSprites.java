/*
 * Names each rectangle of the journal atlas by its top-left corner (u, v) and its size, all in
 * atlas pixels. Sprites are packed in horizontal bands at v 0, 88, 117, 146, 175, 196 and 211.
 * Each band's tallest sprite ends before the next band starts; for example, the 22 px tabs at 146
 * end at 168. Several sizes match JournalLayout: buttons are 92 by 28, rows 184 by 20, sort 24 by
 * 15, chips 14, and the scroll knob is 6 wide.
 */
package dev.gallano.companions.client.journal;

/**
 * The journal's atlas: every frame, slab and glyph of the UI, packed on a 512×256 canvas.
 */
public enum JournalSprites {
	FRAME_BRONZE(0, 0, 99, 87),
	FRAME_SILVER(100, 0, 99, 87),
	FRAME_GOLD(200, 0, 99, 87),
	FRAME_GOLD_SPARK(300, 0, 99, 87),
	EMPTY_BASKET(400, 0, 64, 40),
	PREVIEW_PLATE(465, 0, 44, 40),
	BTN_WOOD_NORMAL(0, 88, 92, 28),
	BTN_WOOD_HOVER(93, 88, 92, 28),
	BTN_WOOD_PRESSED(186, 88, 92, 28),
	BTN_WOOD_DISABLED(279, 88, 92, 28),
	BTN_GOLD_NORMAL(372, 88, 92, 28),
	/**
	 * The gold hover button wraps to a new band because a 92 px button at 465 would pass the 512
	 * px width.
	 */
	BTN_GOLD_HOVER(0, 117, 92, 28),
	BTN_GOLD_PRESSED(93, 117, 92, 28),
	BTN_GOLD_DISABLED(186, 117, 92, 28),
	BTN_RED_NORMAL(279, 117, 92, 28),
	BTN_RED_HOVER(372, 117, 92, 28),
	BTN_RED_PRESSED(0, 146, 92, 28),
	BTN_RED_DISABLED(93, 146, 92, 28),
	TAB_IDLE(186, 146, 26, 22),
	TAB_HOVER(213, 146, 26, 22),
	TAB_ACTIVE(240, 146, 26, 22),
	TOAST_LEFT(267, 146, 17, 21),
	TOAST_RIGHT(285, 146, 17, 21),
	TOAST_MID(303, 146, 8, 21),
	ROW_NORMAL(312, 146, 184, 20),
	ROW_HOVER(0, 175, 184, 20),
	ROW_SELECTED(185, 175, 184, 20),
	SORT_NORMAL(407, 175, 24, 15),
	SORT_HOVER(432, 175, 24, 15),
	SORT_PRESSED(457, 175, 24, 15),
	/**
	 * Field pieces interleave with their focused versions in 5 px steps from 377 to 406, between
	 * the scroll knob and the sort buttons.
	 */
	FIELD_LEFT(377, 175, 4, 16),
	FIELD_MID(387, 175, 4, 16),
	FIELD_RIGHT(397, 175, 4, 16),
	FIELD_LEFT_FOCUS(382, 175, 4, 16),
	FIELD_MID_FOCUS(392, 175, 4, 16),
	FIELD_RIGHT_FOCUS(402, 175, 4, 16),
	SCROLL_KNOB(370, 175, 6, 16),
	CHIP_NORMAL(482, 175, 14, 14),
	CHIP_HOVER(497, 175, 14, 14),
	H_FULL(36, 211, 7, 7),
	H_HALF(44, 211, 7, 7),
	H_EMPTY(52, 211, 7, 7),
	PAW_ON(60, 211, 7, 7),
	PAW_OFF(68, 211, 7, 7),
	FX_WAVE(76, 211, 7, 7),
	FX_SPARK(84, 211, 5, 5),
	AFF_ON(20, 211, 7, 7),
	AFF_OFF(28, 211, 7, 7),
	/**
	 * Declaration order sets each constant's ordinal and does not follow atlas position.
	 */
	M_STAY_OFF(0, 211, 9, 9),
	M_WANDER_OFF(10, 211, 9, 9),
	CHIP_ON(0, 196, 14, 14),
	CHIP_OFF(15, 196, 14, 14),
	I_WHISTLE(30, 196, 11, 11),
	I_SEND_HOME(42, 196, 11, 11),
	I_HOLD(78, 196, 11, 11),
	I_DISOWN(66, 196, 11, 11),
	I_SET_HOME(54, 196, 11, 11),
	T_ALL(90, 196, 11, 11),
	T_NEARBY(102, 196, 11, 11),
	T_AWAY(114, 196, 11, 11),
	T_RESTING(126, 196, 11, 11),
	T_HELP(138, 196, 11, 11),
	T_AFFINITY(150, 196, 11, 11),
	T_MOTION_ON(162, 196, 11, 11),
	T_MOTION_OFF(174, 196, 11, 11),
	T_AUTO_ON(210, 196, 11, 11),
	T_AUTO_OFF(282, 196, 11, 11),
	T_TOASTS_ON(186, 196, 11, 11),
	T_TOASTS_OFF(258, 196, 11, 11),
	T_CLOSE_ON(198, 196, 11, 11),
	T_CLOSE_OFF(270, 196, 11, 11),
	SEAL_OK(222, 196, 11, 11),
	SEAL_FAIL(234, 196, 11, 11),
	SEAL_WAIT(246, 196, 11, 11),
	I_AWAY(344, 196, 9, 9),
	I_RECOVERING(354, 196, 9, 9),
	I_READY(364, 196, 9, 9),
	I_PIN(374, 196, 9, 9),
	I_HOME(384, 196, 9, 9),
	I_SORT_TYPE(424, 196, 9, 9),
	I_SORT_NAME(404, 196, 9, 9),
	I_SORT_STATUS(414, 196, 9, 9),
	I_SORT_JOURNAL(394, 196, 9, 9),
	I_SEARCH(324, 196, 9, 9),
	I_NEARBY(334, 196, 9, 9),
	M_FOLLOW(434, 196, 9, 9),
	M_STAY(444, 196, 9, 9),
	M_WANDER(454, 196, 9, 9),
	I_STAR_ON(304, 196, 9, 9),
	I_STAR_OFF(314, 196, 9, 9),
	I_PENCIL(294, 196, 9, 9),
	I_DIARY(464, 196, 9, 9),
	I_GIFT(484, 196, 9, 9),
	I_CAMERA(474, 196, 9, 9),
	M_FOLLOW_OFF(494, 196, 9, 9);

	// Atlas canvas size
	public static final int ATLAS_WIDTH = 512;
	/**
	 * Every rectangle above fits this canvas; the widest reach is CHIP_HOVER at 497 + 14 = 511.
	 */
	public static final int ATLAS_HEIGHT = 256;

	/**
	 * Top-left corner of the sprite in the atlas, in pixels.
	 */
	public final int u;
	public final int v;
	public final int width;
	public final int height;

	JournalSprites(int u, int v, int width, int height) {
		this.u = u;
		this.v = v;
		this.width = width;
		this.height = height;
	}
}
