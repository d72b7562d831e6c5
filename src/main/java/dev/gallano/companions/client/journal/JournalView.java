/*
 * Maps between the journal's logical canvas and GUI screen coordinates. set fits and centres the
 * canvas and applies the animation scale and lift, and the to* methods convert points either way
 * around the canvas centre (235, 126).
 */
package dev.gallano.companions.client.journal;

public final class JournalView {
	private static final int SCREEN_MARGIN = 4;
	private static final float CENTER_X = JournalLayout.WIDTH / 2F;
	private static final float CENTER_Y = JournalLayout.HEIGHT / 2F;

	public float screenX;
	public float screenY;
	public float scaleX;
	public float scaleY;

	/**
	 * For a 480 by 270 GUI, fit = min(472/470, 262/278) ≈ 0.94, clamped to 0.3..1. The offset,
	 * half of 22 − 4 scaled by fit, moves the canvas down so the larger top margin stays clear.
	 */
	public JournalView set(int guiWidth, int guiHeight, float animScaleX, float animScaleY, float lift) {
		float fit = fitScale(guiWidth, guiHeight);
		float offset = (JournalLayout.MARGIN_ABOVE - JournalLayout.MARGIN_BELOW) / 2F * fit;

		this.screenX = guiWidth / 2F;
		this.screenY = guiHeight / 2F + offset + lift * fit;
		this.scaleX = fit * animScaleX;
		this.scaleY = fit * animScaleY;
		
		return this;
	}

	/**
	 * Inverse of toScreenX: it undoes the screen offset and scale, then restores the centre.
	 */
	public float toLogicalX(double mouseX) {
		return (float) ((mouseX - this.screenX) / this.scaleX + CENTER_X);
	}

	public float toLogicalY(double mouseY) {
		return (float) ((mouseY - this.screenY) / this.scaleY + CENTER_Y);
	}

	public float toScreenX(float logicalX) {
		return (logicalX - CENTER_X) * this.scaleX + this.screenX;
	}

	public float toScreenY(float logicalY) {
		return (logicalY - CENTER_Y) * this.scaleY + this.screenY;
	}
	
	public static float centerX() {
		return CENTER_X;
	}
	
	public static float centerY() {
		return CENTER_Y;
	}

	public static float fitScale(int guiWidth, int guiHeight) {
		float byWidth = (guiWidth - SCREEN_MARGIN * 2F) / JournalLayout.WIDTH;
		float byHeight = (guiHeight - SCREEN_MARGIN * 2F) / (JournalLayout.HEIGHT + JournalLayout.MARGIN_ABOVE + JournalLayout.MARGIN_BELOW);

		return Math.max(0.3F, Math.min(1F, Math.min(byWidth, byHeight)));
	}
}
