/*
 * Wraps a TimeInterpolator and returns 1 minus its value, so 0.25 becomes 0.75. invertIfNeeded
 * wraps only when isDisappear is false and otherwise returns the interpolator unchanged.
 */
package ui.text;

import android.animation.TimeInterpolator;

public class InvertedInterpolator implements TimeInterpolator {
    public final TimeInterpolator interpolator;

    public InvertedInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public static TimeInterpolator invertIfNeeded(boolean isDisappear, TimeInterpolator interpolator) {
        return isDisappear ? interpolator : new InvertedInterpolator(interpolator);
    }

    @Override
    public float getInterpolation(float input) {
        return 1.0f - interpolator.getInterpolation(input);
    }
}
