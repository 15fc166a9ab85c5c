// Stand-in for Google Analytics' Tracker: keeps every hit it is sent, with the screen name set at
// the time, for a run to read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> sentEvents = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> event) {
        Map<String, String> sent = new HashMap<String, String>(event);
        sent.put("screen", screenName);
        sentEvents.add(sent);
    }

    /** The stand-in reports nothing anywhere, so there is nothing to turn on. */
    public void enableExceptionReporting(boolean enabled) {
    }

    /** As enableExceptionReporting, nothing to turn on; the app reports its screens itself. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /** The hits sent so far, oldest first (test hook). */
    public List<Map<String, String>> getSentEvents() {
        return sentEvents;
    }
}
