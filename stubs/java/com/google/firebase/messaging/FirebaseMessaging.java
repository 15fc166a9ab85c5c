// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. There is no messaging service to
// register with, so the token request fails as the SDK's does without one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static FirebaseMessaging getInstance() {
        if (null == instance) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task getToken() {
        return new Task(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
