/*
 * A single-method hook that receives a StaticLayout.Builder for an implementation to adjust.
 */
package ui.text;

import android.text.StaticLayout;

public interface TextLayoutConfigurer {
    void configure(StaticLayout.Builder builder);
}
