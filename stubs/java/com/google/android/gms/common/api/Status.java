// Stand-in for Play services' Status.
package com.google.android.gms.common.api;

public class Status {

    private final boolean success;

    /**
     * A success flag here; the library's Status takes a status code.
     */
    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
