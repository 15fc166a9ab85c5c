// Stand-in for Play services' PendingResult: a result already at hand, given to the callback on
// the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult {

    private final Result result;

    public PendingResult(Result result) {
        this.result = result;
    }

    /** The result is at hand, so the wait limit is never reached. */
    public void setResultCallback(final ResultCallback callback, long time, TimeUnit unit) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
