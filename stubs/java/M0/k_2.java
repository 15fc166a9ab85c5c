// Stand-in for Google Analytics' Tracker: an analytics.EventManager that keeps what it is sent.
package M0;

import analytics.EventManager;

public class k_2 extends EventManager {

    /** enableExceptionReporting: the stand-in reports nothing anywhere, so there is nothing to turn on. */
    public void i(boolean enabled) {
    }

    /** enableAutoActivityTracking: as i(), nothing to turn on; the app reports its screens itself. */
    public void f(boolean enabled) {
    }
}
