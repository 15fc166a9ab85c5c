// Stand-in for Firebase Analytics: keeps the user properties it is given, for a run to read.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<String, String>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (null == instance) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        // A null value is stored here; the SDK's removes the property instead.
        userProperties.put(name, value);
    }

    /** The properties set so far (test hook). */
    public Map<String, String> getUserProperties() {
        return userProperties;
    }
}
