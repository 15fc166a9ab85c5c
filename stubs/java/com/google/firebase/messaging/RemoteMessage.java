// Stand-in for Firebase Cloud Messaging's RemoteMessage, read from a delivered message's bundle:
// "from", "google.sent_time" (long), "gcm.notification.title" and "gcm.notification.body" (the
// notification part, present when either is set); every other key is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_SENT_TIME = "google.sent_time";
    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString(KEY_FROM);
    }

    public long getSentTime() {
        return bundle.getLong(KEY_SENT_TIME);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            // Only these four keys are dropped here; the library's getData also leaves out any
            // other google. or gcm. key, message_type and collapse_key.
            if (!KEY_FROM.equals(key) && !KEY_SENT_TIME.equals(key) && !KEY_TITLE.equals(key) && !KEY_BODY.equals(key)) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (!bundle.containsKey(KEY_TITLE) && !bundle.containsKey(KEY_BODY)) {
            return null;
        }
        return new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY));
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
