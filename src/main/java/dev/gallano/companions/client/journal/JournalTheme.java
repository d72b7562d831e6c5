/*
 * Colour constants for the journal, packed as 0xAARRGGBB ints. Several entries alias others, so
 * they change together.
 */
package dev.gallano.companions.client.journal;

public final class JournalTheme {
	public static final int INK = 0xFF010623;
	public static final int TEXT = 0xFF3B2A20;
	public static final int TEXT_SOFT = 0xFF6E4630;
	public static final int TEXT_FAINT = 0xFF8E6C4C;

	public static final int CREAM = 0xFFFAF4E2;

	public static final int BEAM = 0xFF3A2418;
	public static final int STATUS_NEARBY = 0xFF3A6C40;
	/**
	 * Aliases: away text uses TEXT_SOFT, and the waiting and unknown states share the ready and
	 * recovering colours, so editing those also recolours these.
	 */
	public static final int STATUS_AWAY = TEXT_SOFT;
	public static final int STATUS_RECOVERING = 0xFF9A5A10;
	public static final int STATUS_READY = 0xFF1F52C8;
	public static final int STATUS_WAITING = STATUS_READY;
	public static final int STATUS_UNKNOWN = STATUS_RECOVERING;

	public static final int LABEL_WOOD = 0xFFFAF4E2;
	public static final int LABEL_WOOD_SHADOW = 0xFF3A2418;
	public static final int LABEL_GOLD = TEXT;
	public static final int LABEL_RED = 0xFFFAF4E2;
	public static final int LABEL_RED_SHADOW = 0xFF5A2420;
	public static final int LABEL_DISABLED = 0xFF6A625C;

	public static final int FOCUS = 0xFFE8A220;
	public static final int FOCUS_RIM = 0xFF010623;

	/**
	 * Alpha 0xCC leaves the hold track slightly see-through, unlike the opaque fill and glint.
	 */
	public static final int HOLD_TRACK = 0xCC5A2420;
	public static final int HOLD_FILL = 0xFFFFD24A;
	public static final int HOLD_GLINT = 0xFFFFF3B0;

	public static final int SCROLL_TRACK = 0xFFE0C696;
	public static final int SCROLL_TRACK_EDGE = 0xFFB88C5C;

	public static final int CARET = TEXT;

	// Overlay tints painted over the layout.
	public static final int SELECTION_FLASH = 0x66FFF3B0;
	/**
	 * These tints have alpha below 0xFF (0x66, 0x98, 0x55), so what lies beneath shows through.
	 */
	public static final int RECOVERING_WASH = 0x988C8C8C;
	public static final int PREVIEW_SHADOW = 0x55285238;
	
	/**
	 * The affinity bar borrows the scroll track colours and the focus and hold fill colours.
	 */
	public static final int AFFINITY_TRACK = SCROLL_TRACK;
	public static final int AFFINITY_TRACK_EDGE = SCROLL_TRACK_EDGE;
	public static final int AFFINITY_FILL = FOCUS;
	public static final int AFFINITY_FILL_LIT = HOLD_FILL;

	public static final int CARD = 0xFFFBF0D4;
	public static final int CARD_EDGE = 0xFFB88C5C;

	public static final int TOAST_PAPER = 0xFFF4E4BE;
	public static final int TOAST_PAPER_LIT = 0xFFFBF0D4;
	public static final int TOAST_EDGE = 0xFFB88C5C;
	
	public static final int PUFF = 0xFFFAF4E2;
	public static final int PUFF_EDGE = 0xFFE0C696;

	/**
	 * Holds constants only and is not meant to be instantiated.
	 */
	private JournalTheme() {
	}
}
