// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. There is no messaging service to
// register with, so the token request fails as the SDK's does without one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /** getInstance */
    public static FirebaseMessaging n() {
        if (null == instance) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** getToken */
    public Task q() {
        return new Task(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
