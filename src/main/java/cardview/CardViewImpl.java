/*
 * Keeps all shape state in a RoundRectDrawable installed as the host's background, and relies on
 * platform view elevation for the visible shadow. Every per-card getter and setter casts
 * getBackground() to RoundRectDrawable, so initialize must run before any of them. A change to
 * shadow size or to the top/bottom flags updates the drawable first, then recomputes the host
 * padding from the same values. initStatic installs the shared drawing delegate the drawable
 * paints with, so it must run before the first draw.
 */
package cardview;

import android.content.Context;
import android.view.View;

public class CardViewImpl implements CardViewImplementation {

    @Override
    public void initStatic() {
        RoundRectHelper.delegate = new RoundRectDelegateImpl();
    }

    @Override
    public void initialize(CardViewDelegate cardViewDelegate, Context context, int backgroundColor, float cornerRadius, float elevation, float maxElevation, boolean isTopPadded, boolean isBottomPadded) {
        // The drawable must be installed first, because setShadowSize below reads it back through
        // getBackground().
        cardViewDelegate.setBackgroundDrawable(new RoundRectDrawable(backgroundColor, cornerRadius, isTopPadded, isBottomPadded));
        // The delegate must be the View itself; any other implementer fails this cast.
        View view = (View) cardViewDelegate;
        // Children are clipped to the outline the drawable reports, a rounded rectangle over its
        // cached integer bounds.
        view.setClipToOutline(true);
        view.setElevation(elevation);
        // The drawable stores maxElevation, not elevation, as its shadow size. That value only
        // sizes the padding; the visible shadow comes from setElevation.
        setShadowSize(cardViewDelegate, maxElevation);
    }

    @Override
    public void setShadowSize(CardViewDelegate cardViewDelegate, float shadowSize) {
        ((RoundRectDrawable) cardViewDelegate.getBackground()).setShadowSize(shadowSize, cardViewDelegate.getUseCompatPadding(), cardViewDelegate.getPreventCornerOverlap());
        updateShadowPadding(cardViewDelegate);
    }

    @Override
    public float getShadowSize(CardViewDelegate cardViewDelegate) {
        return ((RoundRectDrawable) cardViewDelegate.getBackground()).getShadowSize();
    }

    @Override
    public void updateFlags(CardViewDelegate cardViewDelegate, boolean isTopPadded, boolean isBottomPadded) {
        ((RoundRectDrawable) cardViewDelegate.getBackground()).setPaddingFlags(isTopPadded, isBottomPadded);
        updateShadowPadding(cardViewDelegate);
    }

    public boolean isTopPadded(CardViewDelegate cardViewDelegate) {
        return ((RoundRectDrawable) cardViewDelegate.getBackground()).isTopPadded();
    }

    public boolean isBottomPadded(CardViewDelegate cardViewDelegate) {
        return ((RoundRectDrawable) cardViewDelegate.getBackground()).isBottomPadded();
    }

    @Override
    public void setCornerRadius(CardViewDelegate cardViewDelegate, float radius) {
        ((RoundRectDrawable) cardViewDelegate.getBackground()).setCornerRadius(radius);
    }

    @Override
    public void updateShadowPadding(CardViewDelegate cardViewDelegate) {
        // Without compat padding the host gets zero padding on every side, whatever the shadow
        // size or flags.
        if (!cardViewDelegate.getUseCompatPadding()) {
            cardViewDelegate.setShadowPadding(0, 0, 0, 0);
            return;
        }
        float shadowSize = getShadowSize(cardViewDelegate);
        float radius = getRadius(cardViewDelegate);
        // With shadow 4, radius 8 and corner overlap prevention on, horizontal padding is 4 + 8 ×
        // (1 - cos 45°) ≈ 6.34, rounded up to 7. Vertical padding is 6 + 2.34 ≈ 8.34, rounded up
        // to 9.
        int horizontalPadding = (int) Math.ceil(RoundRectHelper.getHorizontalPadding(shadowSize, radius, cardViewDelegate.getPreventCornerOverlap()));
        int verticalPadding = (int) Math.ceil(RoundRectHelper.getVerticalPadding(shadowSize, radius, cardViewDelegate.getPreventCornerOverlap()));
        int bottomPadding = 0;
        // Vertical padding goes only on the sides flagged as padded. Left and right always get the
        // horizontal value here.
        int topPadding = isTopPadded(cardViewDelegate) ? verticalPadding : 0;
        if (isBottomPadded(cardViewDelegate)) {
            bottomPadding = verticalPadding;
        }
        cardViewDelegate.setShadowPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
    }

    @Override
    public void recalculateShadow(CardViewDelegate cardViewDelegate) {
        // Re-applies the current size. The drawable skips an unchanged state, but host padding is
        // always recomputed, which picks up changes to the host's compat-padding and
        // corner-overlap settings.
        setShadowSize(cardViewDelegate, getShadowSize(cardViewDelegate));
    }

    @Override
    public float getRadius(CardViewDelegate cardViewDelegate) {
        return ((RoundRectDrawable) cardViewDelegate.getBackground()).getCornerRadius();
    }

    @Override
    public void setElevation(CardViewDelegate cardViewDelegate, float elevation) {
        ((View) cardViewDelegate).setElevation(elevation);
    }

    @Override
    public float getElevation(CardViewDelegate cardViewDelegate) {
        return ((View) cardViewDelegate).getElevation();
    }

    @Override
    public void refreshShadow(CardViewDelegate cardViewDelegate) {
        setShadowSize(cardViewDelegate, getShadowSize(cardViewDelegate));
    }

    @Override
    public float getMinWidth(CardViewDelegate cardViewDelegate) {
        // A card never measures smaller than one corner diameter in each direction.
        return getRadius(cardViewDelegate) * 2.0f;
    }

    @Override
    public float getMinHeight(CardViewDelegate cardViewDelegate) {
        return getRadius(cardViewDelegate) * 2.0f;
    }
}
