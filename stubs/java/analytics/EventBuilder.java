// Stand-in for Google Analytics' HitBuilders.EventBuilder: builds an event hit.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class EventBuilder {

    private final Map<String, String> event = new HashMap<String, String>();

    public EventBuilder() {
        event.put("type", "event");
    }

    public void setCategory(String category) {
        event.put("category", category);
    }

    public void setAction(String action) {
        event.put("action", action);
    }

    public void setLabel(String label) {
        event.put("label", label);
    }

    public void setValue(long value) {
        event.put("value", String.valueOf(value));
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(event);
    }
}
