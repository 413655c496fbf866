/*
 * Paints a solid-color shape whose top or bottom corners are rounded only on the sides flagged as
 * padded, and reports a rounded outline. Every setter stores its value, recomputes the cached
 * bounds with updateBounds, then invalidates; onBoundsChange repeats the recomputation for new
 * view bounds. Drawing and the outline both read boundsF and boundsRect, so these caches must be
 * refreshed after any change to radius, shadow size or flags. Painting goes through the static
 * RoundRectHelper.delegate, which must be installed before the first draw.
 */
package cardview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {
    public float cornerRadius;
    public final Paint paint;
    public final Rect boundsRect = new Rect();
    public final RectF boundsF = new RectF();
    /**
     * Used only to size the compat padding in updateBounds; nothing in this drawable draws a
     * shadow.
     */
    public float shadowSize = 0.0f;
    public boolean useCompatPadding = false;
    public boolean preventCornerOverlap = true;
    public boolean bottomPadded = false;
    public boolean topPadded = false;

    public RoundRectDrawable(int backgroundColor, float radius, boolean topPadded, boolean bottomPadded) {
        this.cornerRadius = radius;
        this.paint = new Paint(5);
        this.paint.setColor(backgroundColor);
        this.bottomPadded = bottomPadded;
        this.topPadded = topPadded;
    }

    public void setPaddingFlags(boolean topPadded, boolean bottomPadded) {
        this.topPadded = topPadded;
        this.bottomPadded = bottomPadded;
        // Passing null makes updateBounds reuse the current getBounds().
        updateBounds(null);
        invalidateSelf();
    }

    public float getShadowSize() {
        return this.shadowSize;
    }

    public float getCornerRadius() {
        return this.cornerRadius;
    }

    public void setShadowSize(float shadowSize, boolean useCompatPadding, boolean preventCornerOverlap) {
        // When all three values match the stored ones, it skips the recompute and the invalidate,
        // so repeating the same state triggers no redraw.
        if (shadowSize != this.shadowSize || this.useCompatPadding != useCompatPadding || this.preventCornerOverlap != preventCornerOverlap) {
            this.shadowSize = shadowSize;
            this.useCompatPadding = useCompatPadding;
            this.preventCornerOverlap = preventCornerOverlap;
            updateBounds(null);
            invalidateSelf();
        }
    }

    public void setCornerRadius(float radius) {
        if (radius != this.cornerRadius) {
            this.cornerRadius = radius;
            updateBounds(null);
            invalidateSelf();
        }
    }

    public boolean isBottomPadded() {
        return this.bottomPadded;
    }

    public boolean isTopPadded() {
        return this.topPadded;
    }

    // Sides without padding are pushed out by the corner radius so their rounding is hidden.
    public final void updateBounds(Rect bounds) {
        if (bounds == null) {
            bounds = getBounds();
        }
        this.boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Without compat padding, both caches stay equal to the raw bounds.
        this.boundsRect.set(bounds);
        if (this.useCompatPadding) {
            int verticalPadding = (int) Math.ceil(RoundRectHelper.getVerticalPadding(this.shadowSize, this.cornerRadius, this.preventCornerOverlap));
            int horizontalPadding = (int) Math.ceil(RoundRectHelper.getHorizontalPadding(this.shadowSize, this.cornerRadius, this.preventCornerOverlap));
            Rect rect = this.boundsRect;
            rect.left += horizontalPadding;
            // A padded top moves down by verticalPadding; an unpadded top moves up by the radius.
            // With bounds 0 to 200, radius 8, shadow 4 and corner allowance on, verticalPadding is
            // 9, so a padded top becomes 9 and an unpadded bottom becomes 208. The ternary yields
            // a float and the cast truncates toward zero, so radius 8.5 from top 0 gives -8.
            rect.top = (int) (rect.top + (this.topPadded ? verticalPadding : -this.cornerRadius));
            rect.right -= horizontalPadding;
            rect.bottom = (int) (rect.bottom - (this.bottomPadded ? verticalPadding : -this.cornerRadius));
            this.boundsF.set(rect);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Uses the bounds passed in rather than getBounds(), so the caches match the rectangle the
        // framework just set.
        updateBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // With neither flag it draws a square-cornered rectangle, with both it rounds all four
        // corners, and with exactly one it rounds only that side's corners.
        if (!this.topPadded && !this.bottomPadded) {
            canvas.drawRect(this.boundsF, this.paint);
        } else if (this.topPadded && this.bottomPadded) {
            RoundRectHelper.delegate.drawRoundRect(canvas, this.boundsF, this.cornerRadius, this.paint);
        } else {
            // Only one of the two branches below runs, because the case with both flags set is
            // handled above.
            if (!this.topPadded) {
                RoundRectHelper.delegate.drawBottomCorners(canvas, this.boundsF, this.cornerRadius, this.paint);
            }
            if (!this.bottomPadded) {
                RoundRectHelper.delegate.drawTopCorners(canvas, this.boundsF, this.cornerRadius, this.paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported as opaque although the rounded corners leave transparent pixels.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void getOutline(Outline outline) {
        // Rounds all four corners of boundsRect, whichever padding flags are set.
        outline.setRoundRect(this.boundsRect, this.cornerRadius);
    }
}
