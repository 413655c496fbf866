/*
 * Stand-in for the analytics service's screen-view hit builder (Google Analytics v4 is not served here); the screen
 * name comes from config.SettingsStore.setScreenName.
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

public class ScreenEventBuilder {
    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", "screenview");
        return hit;
    }
}
