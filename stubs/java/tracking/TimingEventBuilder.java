/*
 * Stand-in for the analytics service's timing hit builder (Google Analytics v4 is not served here).
 */
package tracking;

import java.util.HashMap;
import java.util.Map;

public class TimingEventBuilder {
    public final Map<String, String> hit = new HashMap<>();

    public TimingEventBuilder(String category, String variable, long value) {
        hit.put("type", "timing");
        hit.put("category", category);
        hit.put("variable", variable);
        hit.put("value", String.valueOf(value));
    }

    public TimingEventBuilder setLabel(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
