// Stand-in for Google Analytics' HitBuilders.ScreenViewBuilder: builds a screen view hit.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class AppEvent {

    public Map<String, String> build() {
        Map<String, String> event = new HashMap<String, String>();
        event.put("type", "screenview");
        return event;
    }
}
