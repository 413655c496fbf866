/*
 * Fills a bounds rectangle with only its top pair or bottom pair of corners rounded. Two
 * quarter-circle wedges fill the rounded corners and two rectangles cover the rest. Both methods
 * reuse the cornerRect field, so calls on one instance must not overlap. Subclasses supply
 * drawRoundRect.
 */
package cardview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class BaseRoundRectDelegate implements RoundRectHelper.RoundRectDelegate {
    public final RectF cornerRect = new RectF();

    @Override
    public void drawBottomCorners(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
        float diameter = 2.0f * cornerRadius;
        // This is the shift from the left corner oval to the right one. Bounds 100 wide with
        // radius 8 give diameter 16 and offset 84, so the moved oval ends exactly at bounds.right.
        float horizontalOffset = bounds.width() - diameter;
        this.cornerRect.set(bounds.left, bounds.bottom - diameter, bounds.left + diameter, bounds.bottom);
        // Canvas angles run clockwise from 3 o'clock, so 90 to 180 is the bottom-left quarter and
        // 0 to 90 is the bottom-right.
        canvas.drawArc(this.cornerRect, 90.0f, 90.0f, true, paint);
        this.cornerRect.offset(horizontalOffset, 0.0f);
        canvas.drawArc(this.cornerRect, 0.0f, 90.0f, true, paint);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom - cornerRadius, paint);
        canvas.drawRect(bounds.left + cornerRadius, bounds.bottom - cornerRadius, bounds.right - cornerRadius, bounds.bottom, paint);
    }

    @Override
    public void drawTopCorners(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
        float diameter = 2.0f * cornerRadius;
        float horizontalOffset = bounds.width() - diameter;
        this.cornerRect.set(bounds.left, bounds.top, bounds.left + diameter, bounds.top + diameter);
        canvas.drawArc(this.cornerRect, 180.0f, 90.0f, true, paint);
        this.cornerRect.offset(horizontalOffset, 0.0f);
        canvas.drawArc(this.cornerRect, 270.0f, 90.0f, true, paint);
        canvas.drawRect(bounds.left + cornerRadius, bounds.top, bounds.right - cornerRadius, bounds.top + cornerRadius, paint);
        canvas.drawRect(bounds.left, bounds.top + cornerRadius, bounds.right, bounds.bottom, paint);
    }
}
