/*
 * TypeEvaluator for packed ARGB ints that blends colors through a gamma curve instead of averaging
 * raw channel bytes. A single shared instance is exposed through INSTANCE and getInstance.
 */
package app.animation;

import android.animation.TypeEvaluator;

public class GammaArgbEvaluator implements TypeEvaluator<Integer> {
    public static final GammaArgbEvaluator INSTANCE = new GammaArgbEvaluator();

    public static GammaArgbEvaluator getInstance() {
        return INSTANCE;
    }

    // Color channels are blended in linear space (gamma 2.2 decoded, then re-encoded); alpha is blended as is
    public Integer interpolateArgb(float fraction, Integer start, Integer end) {
        int startInt = start;
        float startAlpha = ((startInt >> 24) & 0xff) / 255.0f;
        int endInt = end;
        float startRed = (float) Math.pow(((startInt >> 16) & 0xff) / 255.0f, 2.2);
        float startGreen = (float) Math.pow(((startInt >> 8) & 0xff) / 255.0f, 2.2);
        float startBlue = (float) Math.pow((startInt & 0xff) / 255.0f, 2.2);
        float endRed = (float) Math.pow(((endInt >> 16) & 0xff) / 255.0f, 2.2);
        float endGreen = (float) Math.pow(((endInt >> 8) & 0xff) / 255.0f, 2.2);
        float endBlue = (float) Math.pow((endInt & 0xff) / 255.0f, 2.2);
        // Example at fraction 0.5 from red 0 to red 255: the linear values 0 and 1 average to 0.5,
        // and pow(0.5, 1/2.2) * 255 is about 186, where a plain byte average would give 128.
        float red = (float) Math.pow(startRed + (endRed - startRed) * fraction, 1.0 / 2.2) * 255.0f;
        float green = (float) Math.pow(startGreen + (endGreen - startGreen) * fraction, 1.0 / 2.2) * 255.0f;
        float blue = (float) Math.pow(startBlue + fraction * (endBlue - startBlue), 1.0 / 2.2) * 255.0f;
        // Alpha is interpolated in 0..1, scaled back to 0..255, rounded and moved into the top
        // byte; 255 << 24 gives a negative int, which is fine once the channels are OR-ed
        // together.
        int alpha = Math.round((startAlpha + (((endInt >> 24) & 0xff) / 255.0f - startAlpha) * fraction) * 255.0f) << 24;
        // The channels are joined with OR, so each rounded value must fit in 0..255, which holds
        // while fraction stays within 0..1.
        return Math.round(red) << 16 | alpha | Math.round(green) << 8 | Math.round(blue);
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        return interpolateArgb(fraction, startValue, endValue);
    }
}
