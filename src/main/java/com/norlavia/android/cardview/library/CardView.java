package com.norlavia.android.cardview.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cardview.CardViewDelegate;
import cardview.CardViewImpl;
import cardview.CardViewImplementation;
import cardview.CardViewStyleable;
import cardview.CardViewStyles;

/**
 * Rounded card whose top and bottom corners can be squared off, so that stacked rows join into one
 * card. Drawing, corner flags and shadow padding live in cardview.CardViewImpl and RoundRectDrawable;
 * the attributes are those of cardview.CardViewStyleable, default style cardview.CardViewStyles.CardView.
 */
public class CardView extends FrameLayout implements CardViewDelegate {
    private static final CardViewImplementation IMPL = new CardViewImpl();

    static {
        IMPL.initStatic();
    }

    private final Rect contentPadding = new Rect();
    private boolean preventCornerOverlap;
    private boolean useCompatPadding;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, CardViewStyleable.CardView, defStyleAttr,
                CardViewStyles.CardView);
        int backgroundColor = a.getColor(CardViewStyleable.CardView_cardBackgroundColor, Color.WHITE);
        float radius = a.getDimension(CardViewStyleable.CardView_cardCornerRadius, 0.0f);
        float elevation = a.getDimension(CardViewStyleable.CardView_cardElevation, 0.0f);
        float maxElevation = a.getDimension(CardViewStyleable.CardView_cardMaxElevation, 0.0f);
        boolean topEnabled = a.getBoolean(CardViewStyleable.CardView_cardCornerRadiusTopEnabled, true);
        boolean bottomEnabled = a.getBoolean(CardViewStyleable.CardView_cardCornerRadiusBottomEnabled, true);
        useCompatPadding = a.getBoolean(CardViewStyleable.CardView_cardUseCompatPadding, false);
        preventCornerOverlap = a.getBoolean(CardViewStyleable.CardView_cardPreventCornerOverlap, true);
        int padding = a.getDimensionPixelSize(CardViewStyleable.CardView_contentPadding, 0);
        contentPadding.left = a.getDimensionPixelSize(CardViewStyleable.CardView_contentPaddingLeft, padding);
        contentPadding.top = a.getDimensionPixelSize(CardViewStyleable.CardView_contentPaddingTop, padding);
        contentPadding.right = a.getDimensionPixelSize(CardViewStyleable.CardView_contentPaddingRight, padding);
        contentPadding.bottom = a.getDimensionPixelSize(CardViewStyleable.CardView_contentPaddingBottom, padding);
        setMinimumWidth(a.getDimensionPixelSize(CardViewStyleable.CardView_android_minWidth, 0));
        setMinimumHeight(a.getDimensionPixelSize(CardViewStyleable.CardView_android_minHeight, 0));
        a.recycle();
        if (elevation > maxElevation) {
            maxElevation = elevation;
        }
        IMPL.initialize(this, context, backgroundColor, radius, elevation, maxElevation, topEnabled, bottomEnabled);
    }

    /**
     * Rounds (and pads for the shadow) the top and the bottom side only where enabled; a side
     * turned off is squared and drawn past the bounds, so it joins the card next to it.
     */
    public void setEnabledSides(boolean top, boolean bottom) {
        IMPL.updateFlags(this, top, bottom);
    }

    @Override
    public boolean getPreventCornerOverlap() {
        return preventCornerOverlap;
    }

    @Override
    public boolean getUseCompatPadding() {
        return useCompatPadding;
    }

    @Override
    public void setShadowPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        super.setPadding(paddingLeft + contentPadding.left, paddingTop + contentPadding.top,
                paddingRight + contentPadding.right, paddingBottom + contentPadding.bottom);
    }
}
