/*
 * Measures a string's width and ascent with a TextPaint set up from a material TextAppearance, and
 * caches both until the dirty flag is set again. Font loading reports back through fontCallback,
 * which marks the cache dirty and asks the weakly held Callback to invalidate. setTextAppearance
 * applies measure state, then the callback's drawable state, then draw state, before notifying the
 * callback.
 */
package ui.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextMeasurer {
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A successful font load leaves the cache as it is. A failed retrieval, or a retrieval with
     * isFontLoaded false, marks it dirty and invalidates.
     */
    public final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            dirty = true;
            TextMeasurer.Callback callback = (TextMeasurer.Callback) callbackRef.get();
            if (callback != null) callback.invalidate();
        }

        @Override
        public void onFontRetrieved(android.graphics.Typeface typeface, boolean isFontLoaded) {
            if (!isFontLoaded) {
                dirty = true;
                TextMeasurer.Callback callback = (TextMeasurer.Callback) callbackRef.get();
                if (callback != null) callback.invalidate();
            }
        }
    };

    public TextAppearance textAppearance;
    public float width;
    public float ascent;
    /**
     * Starts true, so the first getWidth or getAscent call measures.
     */
    public boolean dirty = true;
    /**
     * Weakly held, so the callback can be collected. Every use checks get() for null.
     */
    public WeakReference callbackRef = new WeakReference(null);

    public TextMeasurer(Callback callback) {
        setCallback(callback);
    }

    private float measureAscent(String text) {
        if (text == null) return 0.0f;
        // Font metrics give ascent as a negative offset above the baseline; abs turns it into a
        // positive height. The text is only checked for null.
        return Math.abs(paint.getFontMetrics().ascent);
    }

    private float measureWidth(CharSequence text) {
        if (text == null) return 0.0f;
        return paint.measureText(text, 0, text.length());
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    /**
     * The cache ignores the text argument. getWidth("abc") measures, and a later
     * getWidth("abcdef") returns the "abc" width until dirty is set again.
     */
    public float getAscent(String text) {
        if (!this.dirty) return this.ascent;
        measure(text);
        return this.ascent;
    }

    public TextPaint getPaint() {
        return this.paint;
    }

    public float getWidth(String text) {
        if (!this.dirty) return this.width;
        measure(text);
        return this.width;
    }

    /**
     * Width and ascent are always refreshed together, then the dirty flag is cleared.
     */
    private void measure(String text) {
        this.width = measureWidth(text);
        this.ascent = measureAscent(text);
        this.dirty = false;
    }

    public void setCallback(Callback callback) {
        this.callbackRef = new WeakReference(callback);
    }

    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        // Compares by reference, so passing the same appearance again does nothing.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, this.paint, this.fontCallback);
                Callback callback = (Callback) this.callbackRef.get();
                if (callback != null) {
                    // The drawable state is copied onto the paint between the measure-state and
                    // draw-state updates.
                    this.paint.drawableState = callback.getState();
                }
                textAppearance.updateDrawState(context, this.paint, this.fontCallback);
                this.dirty = true;
            }
            // Runs for a null appearance too. The paint keeps its old settings and dirty is not
            // changed.
            Callback callback = (Callback) this.callbackRef.get();
            if (callback != null) {
                callback.invalidate();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Writes the same dirty flag as setDirty, so setCached(true) forces a re-measure.
     */
    public void setCached(boolean cached) {
        this.dirty = cached;
    }

    public interface Callback {
        void invalidate();
        int[] getState();
        boolean onStateChange(int[] state);
    }

    public void refreshFont(Context context) {
        // Needs a text appearance to have been set; with a null textAppearance this throws
        // NullPointerException.
        this.textAppearance.updateDrawState(context, this.paint, this.fontCallback);
    }
}
