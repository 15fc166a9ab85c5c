// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a service that is handed a
// delivered message (an intent with action com.google.firebase.MESSAGING_EVENT whose extras are
// the message, see RemoteMessage) and a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                && null != intent.getExtras()) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
