/*
 * Holds the static drawing delegate shared by all card drawables and the compat-padding formulas.
 * Vertical padding is 1.5 times the shadow size and horizontal padding is the shadow size itself.
 * With corner allowance, each adds radius × (1 - cos 45°), how far a corner arc's 45-degree point
 * sits in from the edges.
 */
package cardview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public abstract class RoundRectHelper extends Drawable {
    // Drawing strategy, installed by CardViewImplementation.initStatic().
    public static RoundRectDelegate delegate;
    /**
     * This is about 0.7071, so with radius 8 the corner allowance is 8 × 0.2929 ≈ 2.34.
     */
    public static final double COS_45_DEGREES = Math.cos(Math.toRadians(45.0d));

    public static float getHorizontalPadding(float shadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) ((cornerRadius * (1.0d - COS_45_DEGREES)) + shadowSize);
        }
        return shadowSize;
    }

    public static float getVerticalPadding(float shadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) ((1.5f * shadowSize) + ((1.0d - COS_45_DEGREES) * cornerRadius));
        }
        return shadowSize * 1.5f;
    }

    public interface RoundRectDelegate {
        void drawBottomCorners(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);

        void drawTopCorners(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);

        void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);
    }
}
