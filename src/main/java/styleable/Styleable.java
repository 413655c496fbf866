package styleable;

import ru.norlavia.android.app.R;

/**
 * Attribute array of SeekBarPreference (max, min and unit).
 */
public abstract class Styleable {
    public static final int[] SeekBarPreference = R.styleable.ScreensSeekBarPreference;
}
