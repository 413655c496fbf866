package cardview;

public abstract class CardViewStyles {
    /**
     * Three fixed integer constants named for a base card style and its dark and light variants.
     */
    public static final int CardView = 2131886379;
    public static final int CardView_Dark = 2131886380;
    public static final int CardView_Light = 2131886381;
}
