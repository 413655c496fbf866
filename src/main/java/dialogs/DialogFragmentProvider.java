package dialogs;

/**
 * A preference that brings its own dialog: SettingsFragment.onDisplayPreferenceDialog shows the
 * DialogFragment it hands out instead of the default preference dialog.
 */
public interface DialogFragmentProvider<T> {
    T get();
}
