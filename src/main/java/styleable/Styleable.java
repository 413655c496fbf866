package styleable;

import ru.norlavia.android.app.R;

/**
 * Attribute arrays read by index: SeekBarPreference reads 0 = max, 1 = min, 2 = unit.
 */
public abstract class Styleable {
    public static final int[] SeekBarPreference = R.styleable.ScreensSeekBarPreference;
}
