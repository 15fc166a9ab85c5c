/*
 * Drives the menu tab of MenuTabActivity under Robolectric against the inherited test server,
 * checking the ticket count, the profile name, the version label, the terms link, logout and how a
 * failed session request is retried. Each test first sets up server, preference or login state,
 * then calls openMenuTab, which selects the MENU tab and stores the activity in a field that the
 * other helpers read. The main looper is idled after taps and clicks so that fragment transactions
 * and dialogs have run before the assertions look for them.
 */
package com.dordavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.PrefsHelper;
import app.config.ServerUrls;
import app.config.TitledWebFragment;

import com.facebook.AccessToken;
import com.facebook.Profile;

import httpsession.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MenuFragmentTest extends AppTestBase {

    /**
     * Set only by openMenuTab, so each test must call that before text, diagnosis or any
     * findViewById on it.
     */
    private MenuTabActivity activity;

    /** Opens the menu screen on its menu tab. */
    private void openMenuTab() {
        // setup() takes the activity through create, start and resume before the tab is selected.
        activity = Robolectric.buildActivity(MenuTabActivity.class).setup().get();
        activity.getToolbarController().selectTab("MENU");
        // Selecting the tab commits a fragment transaction; idling runs it so the tag lookup below
        // finds the MenuFragment.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MENU") instanceof MenuFragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the framework view that holds an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            // Only ACTION_DOWN events are sent, with down and event times of 0, so the events
            // carry no timing of their own.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        // Idled once after all the taps, so a dialog fragment opened by any of them is committed
        // before diagnosis() looks it up.
        ShadowLooper.idleMainLooper();
    }

    private Fragment diagnosis() {
        return activity.getSupportFragmentManager().findFragmentByTag("DeviceDiagnosisDialogFragment");
    }

    @Test
    public void menuTabShowsSessionTicketsAndTermsPushesTermsPage() {
        // The ticket count is stored on the server for this device's uuid before the session is
        // fetched, so the points label can show it.
        server.setTickets(PrefsHelper.getString(app, "uuid"), 3);
        SessionManager.getInstance().fetchSession();
        openMenuTab();

        assertEquals("3", text(R.id.points));
        // No Facebook profile is set in this test, so the name label keeps its placeholder of ten
        // dashes.
        assertEquals("----------", text(R.id.fb_user_name));
        assertEquals(activity.getString(R.string.settings_app_version, "1.0"), text(R.id.app_version));
        // Robolectric's default locale is not Japanese, so the how-to row stays visible;
        // howToHiddenOnJapaneseDevice checks the opposite case.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_howto).getVisibility());

        activity.findViewById(R.id.help_terms).performClick();
        ShadowLooper.idleMainLooper();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("WebContentFragment");
        assertTrue(page instanceof TitledWebFragment);
        // The terms row pushes a TitledWebFragment whose arguments hold the terms URL under the
        // "com.dordavia.url" key.
        assertEquals(ServerUrls.termsUrl, page.getArguments().getString("com.dordavia.url"));
    }

    @Test
    public void onlyTenQuickTapsOnVersionOpenDiagnosis() throws Exception {
        SessionManager.getInstance().fetchSession();
        openMenuTab();
        View version = activity.findViewById(R.id.app_version);

        // The label times taps by the wall clock: five, a pause over two seconds, then nine.
        tap(version, 5);
        // Slightly over two seconds, so the first five taps no longer count and the nine that
        // follow leave the run one short of ten.
        Thread.sleep(2100);
        tap(version, 9);
        assertNull(diagnosis());

        tap(version, 1);
        assertNotNull(diagnosis());
    }

    @Test
    public void logoutConfirmationRestartsAtStartAndCancelKeepsSession() {
        // A current token and profile make the menu show "Hanako" and turn the login button into a
        // logout that asks for confirmation.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-100002"));
        Profile.setCurrentProfile(new Profile("Hanako"));
        // Set to true so the end of the test can show that the confirmed logout clears it.
        PrefsHelper.putBoolean(app, "app_start", true);
        SessionManager.getInstance().fetchSession();
        openMenuTab();
        assertEquals("Hanako", text(R.id.fb_user_name));

        activity.findViewById(R.id.login_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.facebook_token_format, "Hanako"), message(dialog));
        // Cancelling must leave both the access token and the session in place.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertNotNull(SessionManager.getInstance().getSession());

        activity.findViewById(R.id.login_button).performClick();
        // Confirming logs out: StartActivity is started, the token and session are cleared, and
        // app_start reads false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The restart is read from the application's shadow, not the activity's, so the intent is
        // looked for there.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(SessionManager.getInstance().getSession());
        assertFalse(PrefsHelper.getBoolean(app, "app_start"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void howToHiddenOnJapaneseDevice() {
        SessionManager.getInstance().fetchSession();
        openMenuTab();
        assertEquals(View.GONE, activity.findViewById(R.id.help_howto).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.help_howto_sep).getVisibility());
    }

    @Test
    public void noSessionRequestsOneAndFailureOffersRetry() {
        // The real uuid is kept so it can be restored before the retry.
        String uuid = PrefsHelper.getString(app, "uuid");
        // Tickets are set for the real uuid, so "2" can only appear once the retry runs with that
        // uuid restored.
        server.setTickets(uuid, 2);
        // With an empty uuid the session request fails with the registration message checked
        // below.
        PrefsHelper.putString(app, "uuid", "");
        // No fetchSession call here, so the session request comes from the screen itself.
        openMenuTab();

        // The request runs asynchronously, so the test waits for the failure dialog instead of
        // reading it at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This device could not be registered. Please try again later.", message(dialog));

        PrefsHelper.putString(app, "uuid", uuid);
        // The positive button retries; this time the restored uuid lets the session succeed and
        // the points label fills in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2".equals(text(R.id.points)));
        // Auth 0 is what a successful session reports in these tests; StartActivityTest shows -2
        // for a failed one.
        assertEquals(0, SessionManager.getInstance().getSession().getAuth());
    }
}
