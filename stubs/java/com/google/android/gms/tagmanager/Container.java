// Stand-in for Google Tag Manager's Container. Its values are the ones a test put with
// putValue; a key it does not hold, or a value that does not convert, reads as the empty value
// ("", 0, false).
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class Container {

    private static final Map<String, String> values = new HashMap<String, String>();

    /** Sets the value every container reads for key (test hook). */
    public static synchronized void putValue(String key, String value) {
        values.put(key, value);
    }

    private static synchronized String value(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        String value = value(key);
        return (null != value) ? value : "";
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(value(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key));
        } catch (NumberFormatException | NullPointerException e) {
            return 0.0;
        }
    }
}
