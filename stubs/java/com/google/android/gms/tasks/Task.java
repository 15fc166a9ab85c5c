// Stand-in for Play services' Task: a finished piece of work, told to its listeners on the main
// thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task {

    private final Exception exception;

    /** A finished task; it failed when exception is not null. */
    public Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return null == exception;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * This returns nothing here; the SDK's returns the task.
     */
    public void addOnCompleteListener(final OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
