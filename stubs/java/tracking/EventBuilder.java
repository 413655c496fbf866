/*
 * Stand-in for the analytics service's event hit builder (Google Analytics v4 is not served here): builds the hit
 * that config.SettingsStore.track logs.
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

public class EventBuilder {
    public final Map<String, String> hit = new HashMap<>();

    public EventBuilder(String category, String action) {
        hit.put("type", "event");
        hit.put("category", category);
        hit.put("action", action);
    }

    public EventBuilder setLabel(String label) {
        hit.put("label", label);
        return this;
    }

    public EventBuilder setValue(long value) {
        hit.put("value", String.valueOf(value));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
