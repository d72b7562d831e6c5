package dev.gallano.companions.client.journal;

/**
 * Decides which rendering path a preview uses, and the scissor rectangle that must follow the book panel
 * in GUI space. Pure so it can be used without a renderer.
 */
public final class PreviewPlan {

    /** Below this the book is treated as closed and nothing is drawn. */
    public static final float ENTITY_MIN_ALPHA = 0.02F;

    private PreviewPlan() {}

    /** What to draw inside the preview area this frame. */
    public enum Kind {
        ENTITY,
        PORTRAIT,
        PLATE,
        HIDDEN
    }

    /**
     * Chooses what to draw.
     *
     * <p>The switch {@code preferPortrait} forces the portrait path whenever a portrait exists.
     *
     * @param bookAlpha     current book opacity (0 = closed, 1 = fully open)
     * @param entityAvailable  an entity is available to render
     * @param entityFailed  the entity render failed, so it is degraded to a portrait
     * @param hasPortrait   a usable 2D portrait exists
     * @param preferPortrait prefer the portrait over the entity
     */
    public static Kind decide(float bookAlpha, boolean entityAvailable, boolean entityFailed, boolean hasPortrait,
            boolean preferPortrait) {
        // The alpha test comes first, so nothing is drawn while the book is closed, whatever else
        // is set.
        if (bookAlpha < ENTITY_MIN_ALPHA) {
            return Kind.HIDDEN;
        }
        // preferPortrait does nothing without a portrait; the entity path is tried instead.
        if (preferPortrait && hasPortrait) {
            return Kind.PORTRAIT;
        }
        if (entityAvailable && !entityFailed) {
            return Kind.ENTITY;
        }
        // A failed or missing entity falls back to the portrait, and to the plate when there is
        // none.
        return hasPortrait ? Kind.PORTRAIT : Kind.PLATE;
    }

    /**
     * Transforms a local-space rectangle through the GUI pose and takes the pixel extent of its four
     * corners.
     *
     * <p>The matrix entries are {@code (m00, m01, m10, m11, m30, m31)} of the 2D part of the pose.
     *
     * <p>{@code out} receives {@code {minX, minY, maxX, maxY}}; the maximum is never below the minimum.
     */
    public static void scissor(float m00, float m01, float m10, float m11, float m30, float m31, int x0, int y0, int x1,
            int y1, int[] out) {
        // All four corners are transformed because a rotated or sheared pose can put any corner at
        // an extreme. For example, a scale of 2 with a translation of (10, 5) maps the rectangle
        // (0,0)-(10,10) to {10, 5, 30, 25}.
        float ax = m00 * x0 + m10 * y0 + m30;
        float ay = m01 * x0 + m11 * y0 + m31;
        float bx = m00 * x1 + m10 * y1 + m30;
        float by = m01 * x1 + m11 * y1 + m31;
        float cx = m00 * x0 + m10 * y1 + m30;
        float cy = m01 * x0 + m11 * y1 + m31;
        float dx = m00 * x1 + m10 * y0 + m30;
        float dy = m01 * x1 + m11 * y0 + m31;

        float minX = Math.min(Math.min(ax, bx), Math.min(cx, dx));
        float maxX = Math.max(Math.max(ax, bx), Math.max(cx, dx));
        float minY = Math.min(Math.min(ay, by), Math.min(cy, dy));
        float maxY = Math.max(Math.max(ay, by), Math.max(cy, dy));

        // The minimum is floored and the maximum ceiled, so partly covered pixels stay inside the
        // scissor.
        out[0] = (int) Math.floor(minX);
        out[1] = (int) Math.floor(minY);
        // Clamping to the minimum keeps the width and height from going negative.
        out[2] = Math.max(out[0], (int) Math.ceil(maxX));
        out[3] = Math.max(out[1], (int) Math.ceil(maxY));
    }

    /**
     * Picks the entity render scale that fits a hull of {@code bbHeight x bbWidth} into the preview area,
     * divided by the entity's own scale.
     */
    public static float renderScale(float bbHeight, float bbWidth, float entityScale) {
        final float availableHeight = 52F;
        final float availableWidth = 70F;
        // Hull sizes below 0.3 are raised to 0.3 before dividing.
        float height = Math.max(0.3F, bbHeight);
        float width = Math.max(0.3F, bbWidth);
        // A floor so even a pet with a near-zero hull stays readable, and a ceiling so a tiny hull
        // cannot blow one up past the frame.
        int factor = Math.max(8, Math.min(48, Math.round(Math.min(availableHeight / height, availableWidth / width))));
        // The entity scale is floored at 0.05, so a zero scale cannot divide by zero.
        return factor / Math.max(0.05F, entityScale);
    }
}
