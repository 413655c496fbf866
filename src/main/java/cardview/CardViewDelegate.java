/*
 * Gives the card backend access to the host view: reading and replacing the background, reading
 * two flags, and applying shadow padding.
 */
package cardview;

import android.graphics.drawable.Drawable;

public interface CardViewDelegate {
    Drawable getBackground();

    boolean getPreventCornerOverlap();

    boolean getUseCompatPadding();

    void setBackgroundDrawable(Drawable drawable);

    void setShadowPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom);
}
