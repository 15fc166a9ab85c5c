/*
 * Checks the app's notifications from two sources: pushed messages delivered to the messaging
 * service, and alarms scheduled for unpaid seals that fire a broadcast receiver. deliver resolves
 * the service from the manifest as the host would and starts it with the message bundle; the
 * Robolectric shadows of NotificationManager and AlarmManager then expose posted notifications and
 * scheduled alarms. One test follows a pushed URL from the notification through StartActivity and
 * MenuTabActivity to the external viewer. Another saves SealRecords directly and triggers a
 * reschedule through a boot broadcast.
 */
package com.dordavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import app.config.PrefsHelper;
import app.ticket.Ticket;

import com.dordavia.play.PlayHistoryNotification;
import com.dordavia.play.SealRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

public class PushAndExpiryTest extends AppTestBase {

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers as the host does: to the service that resolves for the messaging action in the app's package. */
    @SuppressWarnings("unchecked")
    private void deliver(Bundle message) throws Exception {
        // setPackage keeps resolution inside this app, so resolveService returns the app's own
        // handler for the messaging action.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtras(message);
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        // The service class is loaded by the name in ServiceInfo; the cast to a Service subclass
        // is unchecked, hence the annotation.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(resolved.serviceInfo.name);
        // create() then startCommand(flags 0, startId 1) hands the intent to the service's
        // onStartCommand.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static String sealIdOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Each alarm carries a PendingIntent; its saved intent's "sealId" extra names the seal the
        // alarm is for.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("sealId");
    }

    @Test
    public void pushedMessageNotifiesAndItsUrlIsOpened() throws Exception {
        String url = "https://example.com/news";
        Bundle message = new Bundle();
        // The "gcm.notification." keys form the notification part of the message; "url" is a plain
        // data key.
        message.putString("gcm.notification.title", "New frames");
        message.putString("gcm.notification.body", "Summer frames are out");
        message.putString("url", url);
        deliver(message);

        Notification notification = notifications().get(0);
        assertEquals("New frames", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Summer frames are out", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification starts StartActivity with the pushed URL in its "url" extra.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(url, launch.getStringExtra("url"));

        // With app_start set, StartActivity skips login and forwards the URL to the menu as
        // "com.dordavia.url".
        PrefsHelper.putBoolean(app, "app_start", true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        waitFor(start::isFinishing);
        Intent menu = shadowOf(start).getNextStartedActivity();
        assertEquals(url, menu.getStringExtra("com.dordavia.url"));

        // The URL is not under the test server's base URL, so the menu passes it to an implicit
        // ACTION_VIEW.
        MenuTabActivity tabs = Robolectric.buildActivity(MenuTabActivity.class, menu).setup().get();
        Intent viewer = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(url), viewer.getData());
    }

    @Test
    public void messageWithoutTitleUsesAppNameAndWithoutNotificationPartPostsNothing() throws Exception {
        Bundle dataOnly = new Bundle();
        dataOnly.putString("url", "https://example.com/");
        // A message with only data keys posts no notification.
        deliver(dataOnly);
        assertTrue(notifications().isEmpty());

        Bundle untitled = new Bundle();
        untitled.putString("gcm.notification.body", "Hello");
        deliver(untitled);
        // A body without a title falls back to the app name as the notification title.
        assertEquals(app.getString(R.string.app_name), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void lookedUpUnpaidSealSchedulesAlarmWhoseBroadcastPostsDeepLink() {
        // Looking up an unpaid seal is what schedules the alarm; exactly one is expected.
        Ticket loaded = lookUp("1000000000000002");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("1000000000000002", sealIdOf(alarm));
        // The alarm fires at the ticket's closed time, in epoch milliseconds.
        assertEquals(loaded.getClosed().getTime(), alarm.triggerAtTime);

        // fireAlarm sends the alarm's PendingIntent; idling lets the receiver run and post the
        // notification.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification notification = notifications().get(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel must already be registered with the NotificationManager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("dordavia://com.dordavia/id/1000000000000002"), open.getData());
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void reschedulingKeepsOneAlarmPerGroupAndDropsGroupWithInactiveSeal() {
        // One hour ahead, so every record's time is still in the future.
        Date later = new Date(System.currentTimeMillis() + 3600000L);
        // Trace: group A holds 011 and 012, both false; group B holds 021 false and 022 true, so B
        // is dropped and A keeps a single alarm for 011.
        SealRecord.save(app, "1000000000000011", "A", later, false);
        SealRecord.save(app, "1000000000000012", "A", later, false);
        SealRecord.save(app, "1000000000000021", "B", later, false);
        SealRecord.save(app, "1000000000000022", "B", later, true);

        // The receiver is called directly with a boot broadcast, which reschedules from the saved
        // records.
        new PlayHistoryNotification().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("1000000000000011", sealIdOf(scheduled.get(0)));
    }
}
