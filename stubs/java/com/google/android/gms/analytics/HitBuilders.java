// Stand-in for Google Analytics' HitBuilders: builds the hits a tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Builds a screen view hit. */
    public static class ScreenViewBuilder {
        /**
         * Plain key names here, unlike the library's parameter keys.
         */
        public Map<String, String> build() {
            Map<String, String> event = new HashMap<String, String>();
            event.put("type", "screenview");
            return event;
        }
    }

    /** Builds an event hit. */
    public static class EventBuilder {

        private final Map<String, String> event = new HashMap<String, String>();

        public EventBuilder() {
            event.put("type", "event");
        }

        /**
         * Returns void here; the library's setters return the builder.
         */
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
}
