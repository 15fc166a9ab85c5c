// Stand-in for the analytics tracker's sending side (Google Analytics' Tracker.setScreenName /
// send): keeps every hit it is sent, with the screen name set at the time, for a run to read.
package analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {

    private final List<Map<String, String>> sentEvents = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void track(Map<String, String> event) {
        Map<String, String> sent = new HashMap<String, String>(event);
        sent.put("screen", screenName);
        sentEvents.add(sent);
    }

    /** The hits sent so far, oldest first (test hook). */
    public List<Map<String, String>> getSentEvents() {
        return sentEvents;
    }
}
