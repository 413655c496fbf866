/*
 * Completes the corner-drawing delegate by drawing a fully rounded rectangle, with equal x and y
 * radii, through Canvas.drawRoundRect.
 */
package cardview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectDelegateImpl extends BaseRoundRectDelegate {

    @Override
    public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}
