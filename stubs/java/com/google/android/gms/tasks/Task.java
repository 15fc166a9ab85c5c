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

    /** isSuccessful */
    public boolean m() {
        return null == exception;
    }

    /** getException */
    public Exception h() {
        return exception;
    }

    /** addOnCompleteListener */
    public void c(final OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.a(Task.this);
            }
        });
    }
}
