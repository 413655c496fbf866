/*
 * Defines a card backend: a one-time initStatic, a per-card initialize, then accessors for corner
 * radius, elevation, shadow size and the top/bottom padding flags. Every per-card method takes the
 * host delegate, so a backend need hold no per-card state itself.
 */
package cardview;

import android.content.Context;

public interface CardViewImplementation {
    void initStatic();

    void initialize(CardViewDelegate delegate, Context context, int backgroundColor, float radius, float elevation, float maxElevation, boolean isTopPadded, boolean isBottomPadded);

    void setShadowSize(CardViewDelegate delegate, float shadowSize);

    float getShadowSize(CardViewDelegate delegate);

    void updateFlags(CardViewDelegate delegate, boolean isTopPadded, boolean isBottomPadded);

    void setCornerRadius(CardViewDelegate delegate, float radius);

    void updateShadowPadding(CardViewDelegate delegate);

    void recalculateShadow(CardViewDelegate delegate);

    float getRadius(CardViewDelegate delegate);

    void setElevation(CardViewDelegate delegate, float elevation);

    float getElevation(CardViewDelegate delegate);

    void refreshShadow(CardViewDelegate delegate);

    float getMinWidth(CardViewDelegate delegate);

    float getMinHeight(CardViewDelegate delegate);
}
