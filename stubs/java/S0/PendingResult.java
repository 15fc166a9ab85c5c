// Stand-in for Play services' PendingResult: a result already at hand, given to the callback on
// the main thread.
package S0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult {

    private final j_2 result;

    public PendingResult(j_2 result) {
        this.result = result;
    }

    /** The result is at hand, so the wait limit is never reached. */
    public void setResultCallback(final k_2 callback, long time, TimeUnit unit) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.a(result);
            }
        });
    }
}
