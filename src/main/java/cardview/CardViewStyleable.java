package cardview;

import ru.norlavia.android.app.R;

public abstract class CardViewStyleable {
    /**
     * Each constant is an index into the CardView array below, so reordering either side breaks
     * attribute lookups.
     */
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardCornerRadiusBottomEnabled = 4;
    public static final int CardView_cardCornerRadiusTopEnabled = 5;
    public static final int CardView_cardElevation = 6;
    public static final int CardView_cardMaxElevation = 7;
    public static final int CardView_cardPreventCornerOverlap = 8;
    public static final int CardView_cardUseCompatPadding = 9;
    public static final int CardView_contentPadding = 10;
    public static final int CardView_contentPaddingBottom = 11;
    public static final int CardView_contentPaddingLeft = 12;
    public static final int CardView_contentPaddingRight = 13;
    public static final int CardView_contentPaddingTop = 14;
    /**
     * Order must match the index constants above: minWidth at 0, minHeight at 1, then the
     * remaining attributes in index order.
     */
    // The attrs by name: aapt v1 places attrs at type 0x01 only, so the former raw 0x7f03.... ids can't be kept.
    public static final int[] CardView = {android.R.attr.minWidth, android.R.attr.minHeight, R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardCornerRadiusBottomEnabled, R.attr.cardCornerRadiusTopEnabled, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding, R.attr.contentPadding, R.attr.contentPaddingBottom, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop};
}
