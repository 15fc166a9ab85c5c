/*
 * Turns incoming Firebase messages into system notifications. An optional url from the data
 * payload rides as an extra on the app's launch intent. Only messages with a notification payload
 * produce a visible notification, and it is titled with the app name when the sent title is empty.
 */
package com.dordavia.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordavia.R;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.i("测试", "onMessageReceived: ");
        String url = null;

        // Check if message contains a data payload.
        Map data = remoteMessage.getData();
        if (!data.isEmpty()) {
            Log.d(TAG, "Message data payload: " + data);
            // This stays null when the data payload is empty or has no url key, and the launch
            // intent then carries a null extra.
            url = (String) data.get("url");
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // The send timestamp, truncated to int, serves as the PendingIntent request code.
            int notificationId = (int) remoteMessage.getSentTime();
            Intent intent = getPackageManager().getLaunchIntentForPackage(
                    getPackageName());
            intent.putExtra("url", url);
            String title = notification.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name);
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // FLAG_UPDATE_CURRENT lets a matching PendingIntent take this message's url extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The platform allows the channel with id "id" to be created again on every message;
            // an existing channel keeps its importance.
            NotificationChannel notificationChannel = new NotificationChannel("id", "name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(),"id");
            builder.setSmallIcon(R.drawable.icon_notification).setContentTitle(title)
                    .setContentText(notification.getBody())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            builder.setContentIntent(pendingIntent);
            // Every notification is posted under id 2, so a newer one replaces any that is still
            // shown.
            notificationManager.notify( 2, builder.build()
            );
        }
    }


}
