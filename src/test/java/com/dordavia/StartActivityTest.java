/*
 * Drives StartActivity, the app's entry screen, through its launch paths under Robolectric: the
 * first login, optional and forced update prompts, refused or failed registration and retry, and
 * the second launch that skips login. The server fixture's version list and the stored uuid and
 * app_start preference decide which path is taken. Most tests wait for asynchronous work through
 * waitFor and then read the resulting dialog or the next started activity. menuIntentFor wraps the
 * second-launch path and returns the intent that StartActivity sent on to MenuTabActivity.
 */
package com.dordavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import app.config.PrefsHelper;
import app.config.ServerUrls;

import httpsession.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class StartActivityTest extends AppTestBase {

    private static StartActivity launch(Intent intent) {
        // A null intent is allowed and is used by several tests below.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /**
     * Waits for a dialog other than previous; every caller here passes null, so any dialog will
     * do.
     */
    private static AlertDialog waitForDialog(AlertDialog previous) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts with app_start set and returns the intent the session's success sent to the menu screen. */
    private Intent menuIntentFor(Intent launchIntent) {
        // With app_start already set, the login screen is skipped and the activity finishes once
        // its session succeeds.
        PrefsHelper.putBoolean(app, "app_start", true);
        StartActivity activity = launch(launchIntent);
        waitFor(activity::isFinishing);
        // The register view was never inflated, which shows the login screen did not appear.
        assertNull(activity.findViewById(R.id.cluster_register));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsLoginAndStartWithoutRegisteringOpensMenu() {
        assertTrue(app instanceof DordaviaApplication);
        // Launched with the package's own launcher intent, as on a real first start.
        StartActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitFor(() -> activity.findViewById(R.id.cluster_register) != null);

        // The terms row shows a dialog whose message contains the login note.
        activity.findViewById(R.id.cluster_terms).performClick();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains(activity.getString(R.string.login_annot_note)));

        // Registering fetches a session; on success the activity finishes, opens the menu and sets
        // app_start.
        activity.findViewById(R.id.cluster_register).performClick();
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, SessionManager.getInstance().getSession().getAuth());
        assertTrue(PrefsHelper.getBoolean(app, "app_start"));
    }

    @Test
    public void forcedUpdateHasNoCancelAndUpdateOpensStore() throws Exception {
        // The server advertises version 99.0 with this message as a forced update.
        server.addVersion("99.0", "Please update now.", true);
        StartActivity activity = launch(null);
        AlertDialog dialog = waitForDialog(null);

        // The dialog shows the server's message followed by a newline.
        assertEquals("Please update now.\n", message(dialog));
        // A forced update leaves no visible cancel button.
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dordavia", store.getDataString());
        // After the store opens, another update dialog is shown and the login screen never
        // appears.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(activity.findViewById(R.id.cluster_register));
    }

    @Test
    public void optionalUpdateCancelGoesOnToLogin() throws Exception {
        // The same update but not forced, so cancelling it goes on to the login screen.
        server.addVersion("99.0", "A new version.", false);
        StartActivity activity = launch(null);
        AlertDialog dialog = waitForDialog(null);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.cluster_register));
    }

    @Test
    public void refusedLoginShowsServerMessageAndRetryOpensMenu() {
        String uuid = PrefsHelper.getString(app, "uuid");
        // An empty uuid makes the server refuse registration.
        PrefsHelper.putString(app, "uuid", "");
        StartActivity activity = launch(null);
        waitFor(() -> activity.findViewById(R.id.cluster_register) != null);

        activity.findViewById(R.id.cluster_register).performClick();
        AlertDialog dialog = waitForDialog(null);
        assertEquals("This device could not be registered. Please try again later.", message(dialog));
        // A refusal keeps the activity open behind the dialog.
        assertFalse(activity.isFinishing());

        // The uuid is restored before the retry, so the second attempt succeeds and the activity
        // finishes.
        PrefsHelper.putString(app, "uuid", uuid);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(0, SessionManager.getInstance().getSession().getAuth());
    }

    @Test
    public void aStoredSessionCookieWithNoValueLeavesTheLoginFailed() {
        // A "dordavia" cookie with no value for the login URL, together with an empty uuid, makes
        // fetchSession return a session whose auth is -2.
        CookieManager.getInstance().setCookie(ServerUrls.loginUrl, "dordavia=");
        PrefsHelper.putString(app, "uuid", "");
        assertEquals(-2, SessionManager.getInstance().fetchSession().getAuth());
    }

    @Test
    public void unreachableServerShowsGenericMessage() {
        StartActivity activity = launch(null);
        waitFor(() -> activity.findViewById(R.id.cluster_register) != null);
        // The server stops only after the login screen is up, so the startup checks have already
        // passed and only registration fails.
        server.stop();

        activity.findViewById(R.id.cluster_register).performClick();
        AlertDialog dialog = waitForDialog(null);
        // An unreachable server gives the generic auth-failed message with a retry button, and no
        // session is kept.
        assertEquals(activity.getString(R.string.alert_msg_auth_failed), message(dialog));
        assertEquals(activity.getString(R.string.alert_button_retry),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(SessionManager.getInstance().getSession());
    }

    @Test
    public void secondLaunchSkipsLoginAndForwardsDeepLinkOrUrl() {
        // A deep link becomes a VIEW intent to the menu with the seal id from the path as
        // "com.dordavia.seal_id".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dordavia://com.dordavia/id/1000000000000001"));
        Intent menu = menuIntentFor(link);
        assertEquals(MenuTabActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, menu.getAction());
        assertEquals("1000000000000001", menu.getStringExtra("com.dordavia.seal_id"));

        // A push "url" extra is forwarded as "com.dordavia.url", with no seal id added.
        Intent push = new Intent().putExtra("url", "http://127.0.0.1/pages/terms");
        menu = menuIntentFor(push);
        assertEquals("http://127.0.0.1/pages/terms", menu.getStringExtra("com.dordavia.url"));
        assertNull(menu.getStringExtra("com.dordavia.seal_id"));
    }
}
