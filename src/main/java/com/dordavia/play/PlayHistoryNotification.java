/*
 * Schedules at most one wake-up alarm per seal group key and, when an alarm fires, posts a
 * notification that opens the app on that seal. Cancelling and scheduling both build their
 * broadcast PendingIntent through createExpirePendingIntent, so the same request code and intent
 * are used and AlarmManager.cancel matches the alarm set earlier. onReceive sends the expire
 * action to showExpiredNotification and any other non-empty action to rescheduleAllAlarms.
 */
package com.dordavia.play;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.AppLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayHistoryNotification extends BroadcastReceiver
{
    private static void cancelAlarm(Context context, SealRecord seal)
    {
        PendingIntent intent = createExpirePendingIntent(context, seal);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);
    }

    private static PendingIntent createExpirePendingIntent(Context context, SealRecord seal)
    {
        // The request code comes from the seal id's hash, so cancel and schedule calls for the
        // same seal produce matching PendingIntents.
        int requestCode = seal.getId().hashCode();

        Intent intent = new Intent(context, PlayHistoryNotification.class);
        intent.setAction("com.dordavia.play.expire_notification");
        intent.putExtra("sealId", seal.getId());

        // FLAG_UPDATE_CURRENT refreshes the sealId extra on an existing matching PendingIntent,
        // and FLAG_IMMUTABLE stops the receiving side from altering the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private void showExpiredNotification(Context context, String sealId)
    {
        // Construct the pending intent

        Uri uri = Uri.parse("dordavia://com.dordavia/id/" + sealId);

        // The launcher intent is switched to ACTION_VIEW with the deep-link uri, so the launch
        // activity receives the seal id in its data.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(uri);

        // The same hash is also the notification id below, so a later expiry for the same seal
        // replaces its earlier notification instead of adding another.
        int requestCode = sealId.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent launchIntentPending = PendingIntent.getActivity(context, requestCode, launchIntent, flags);

        // Construct the notification object

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.history_notification_title);
        String text = context.getString(R.string.history_notification_text);

        // The same channel MessagingService posts to; a notification without one is not shown on O+.
        notificationManager.createNotificationChannel(new NotificationChannel("id", "name", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new NotificationCompat.Builder(context, "id")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(launchIntentPending)
            .setAutoCancel(true)
            .build();

        // Notifications are identified by this tag together with the request code.
        String tag = "PlayHistoryNotification";
        notificationManager.notify(tag, requestCode, notification);
    }

    static void rescheduleAllAlarms(Context context)
    {
        List<SealRecord> sealList = SealRecord.getAll();

        Map<String, SealRecord> alarmMap = new HashMap<String, SealRecord>();

        // Cancel every alarm, then keep at most one seal per group key to reschedule
        for(SealRecord seal : sealList)
        {
            // Cancelling comes first for every seal, so seals that are not rescheduled lose any
            // pending alarm.
            cancelAlarm(context, seal);

            String groupKey = seal.getGroupKey();
            // Walking seals of one key in order: active s1 is put, inactive s2 removes it, and
            // active s3 is put again, leaving s3; with two active seals in a row, the first one
            // stays.
            if (alarmMap.containsKey(groupKey))
            {
                if (!seal.isActive())
                {
                    alarmMap.remove(groupKey);
                }
            }
            else
            {
                if (seal.isActive())
                {
                    alarmMap.put(groupKey, seal);
                }
            }
        }

        for(SealRecord seal : alarmMap.values())
        {
            scheduleAlarm(context, seal);
        }
    }

    private static void scheduleAlarm(Context context, SealRecord seal)
    {
        PendingIntent intent = createExpirePendingIntent(context, seal);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes the expire date as wall-clock milliseconds and wakes the device when it
        // fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, seal.getExpireDate().getTime(), intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.log("PlayHistoryNotification", "onReceive:" + intent);

        String action = intent.getAction();
        // A null or empty action is ignored, so neither a notification nor a reschedule happens.
        if (TextUtils.isEmpty(action))
        {
            return;
        }

        switch(action) {
            case "com.dordavia.play.expire_notification":
                showExpiredNotification(context, intent.getStringExtra("sealId"));
                break;
            default:
                // Every action other than the expire action rebuilds all alarms from the stored
                // seal records.
                rescheduleAllAlarms(context);
                break;
        }
    }
}
