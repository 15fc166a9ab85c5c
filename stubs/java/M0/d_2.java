// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers.
package M0;

import android.content.Context;

public class d_2 {

    private static d_2 instance;

    /** getInstance */
    public static synchronized d_2 i(Context context) {
        if (null == instance) {
            instance = new d_2();
        }
        return instance;
    }

    /** newTracker */
    public k_2 k(String trackingId) {
        return new k_2();
    }
}
