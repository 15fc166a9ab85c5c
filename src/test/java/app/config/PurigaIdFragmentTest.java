/*
 * Drives the seal-ID keypad form, opened from MenuTabActivity, through Robolectric. It checks the
 * keypad's editing rules and how each answer from the StubServer reaches a dialog or a started
 * activity. openForm taps the first action button and waits for the keypad's text view. typeAndGo
 * clears the field, types an id, taps Go and blocks until the loading dialog closes. The dialog
 * helpers read either the fragment tagged error_dialog or the latest AlertDialog, so each
 * assertion must follow the lookup that raised it. Server state set before a lookup, such as
 * tickets or a stopped server, decides which path the app takes.
 */
package app.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ticket.Ticket;

import com.dordavia.AppTestBase;
import com.dordavia.BrowserActivity;
import com.dordavia.MenuTabActivity;
import com.dordavia.R;
import com.dordavia.play.PurigaListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class PurigaIdFragmentTest extends AppTestBase {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] in type maps a character '0' to '9' to its key;
     * any other character falls outside the array and throws.
     */
    private static final int[] DIGITS = {R.id.add_keys_btn_0, R.id.add_keys_btn_1, R.id.add_keys_btn_2,
            R.id.add_keys_btn_3, R.id.add_keys_btn_4, R.id.add_keys_btn_5, R.id.add_keys_btn_6,
            R.id.add_keys_btn_7, R.id.add_keys_btn_8, R.id.add_keys_btn_9};

    private ActivityController<MenuTabActivity> controller;
    private MenuTabActivity activity;

    @Before
    public void openForm() {
        // setup() takes the activity through create, start and resume; the controller is kept so a
        // test can later drive pause, stop and destroy itself.
        controller = Robolectric.buildActivity(MenuTabActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.first_action_button).performClick();
        // The form's view exists only after the click has been processed, so the looper is idled
        // until add_keys_text can be found.
        waitFor(() -> activity.findViewById(R.id.add_keys_text) != null);
    }

    private TextView text() {
        return activity.findViewById(R.id.add_keys_text);
    }

    /**
     * Taps one key per character in order, so each digit goes in at the current cursor position,
     * which is not necessarily the end of the text.
     */
    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    /** Clears the field, types the id, taps Go and waits until the lookup has answered. */
    private void typeAndGo(String sealId) {
        // A long click on delete empties the field, so digits left from an earlier lookup in the
        // same test do not join the new id.
        activity.findViewById(R.id.add_keys_btn_delete).performLongClick();
        type(sealId);
        activity.findViewById(R.id.add_keys_btn_go).performClick();
        // The loading dialog is captured right after Go, before the answer can replace it as the
        // latest dialog; waiting on this particular dialog avoids confusing it with a later one.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    private String errorDialogMessage() {
        // Dismissing after reading lets the next error be found under the same tag; if the answer
        // took another path, f is null and the test fails here.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_dialog");
        String message = shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
        f.dismiss();
        return message;
    }

    private String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void typedIdOpensListWithServersTicket() {
        // The ticket count is keyed by the uuid stored in preferences, so the lookup must send
        // that uuid for 3 to come back.
        server.setTickets(PrefsHelper.getString(app, "uuid"), 3);
        typeAndGo("1000000000000002");

        // Robolectric records started intents instead of launching them; the list screen receives
        // the Ticket as a parcelable extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurigaListActivity.class.getName(), started.getComponent().getClassName());
        Ticket ticket = started.getParcelableExtra("com.dordavia.puriga_info");
        assertEquals("1000000000000002", ticket.getSealId());
        assertEquals(3, ticket.getTicket());
    }

    @Test
    public void keypadEditsAtCursorAndEnablesGoAtSixteen() {
        Button go = activity.findViewById(R.id.add_keys_btn_go);
        type("12");
        // Trace: after 12 the cursor is after 2; one left puts it between 1 and 2, so 3 gives 132.
        // Two lefts and one right put it after 1, and delete then removes the 3, leaving 12.
        activity.findViewById(R.id.cursor_left_btn).performClick();
        type("3");
        assertEquals("132", text().getText().toString());
        activity.findViewById(R.id.cursor_left_btn).performClick();
        activity.findViewById(R.id.cursor_left_btn).performClick();
        activity.findViewById(R.id.cursor_right_btn).performClick();
        activity.findViewById(R.id.add_keys_btn_delete).performClick();
        assertEquals("12", text().getText().toString());

        // Thirteen zeros go in after the 1, giving 15 digits, one short of the 16 that enable Go.
        type("0000000000000");
        assertFalse(go.isEnabled());
        // The 9 lands before the trailing 2, making 16 digits; at that length Go is enabled, the
        // digit keys are disabled and the text turns pic_green.
        type("9");
        assertEquals("1000000000000092", text().getText().toString());
        assertTrue(go.isEnabled());
        assertFalse(activity.findViewById(R.id.add_keys_btn_9).isEnabled());
        assertEquals(activity.getResources().getColor(R.color.pic_green), text().getCurrentTextColor());
        type("7");
        assertEquals("1000000000000092", text().getText().toString());

        // Clearing takes the length below 16 again, so Go is disabled and the empty field shows in
        // light grey.
        activity.findViewById(R.id.add_keys_btn_delete).performLongClick();
        assertEquals("", text().getText().toString());
        assertFalse(go.isEnabled());
        assertEquals(Color.LTGRAY, text().getCurrentTextColor());
    }

    /**
     * Each 16-digit id below draws a different answer from the StubServer, and each dialog is
     * consumed before the next lookup.
     */
    @Test
    public void eachServerAnswerReachesItsDialogOrScreen() {
        typeAndGo("1000000000000099");
        assertEquals("No images were found for this ID. Please check the ID on your seal.", errorDialogMessage());

        typeAndGo("1000000000000004");
        // This answer appears as a plain AlertDialog rather than the tagged fragment, so it is
        // read with latestAlertMessage.
        assertEquals("This seal was made on a machine whose images cannot be delivered.", latestAlertMessage());

        typeAndGo("1000000000000007");
        assertEquals("Image delivery is paused for maintenance until 6:00.", errorDialogMessage());

        // This answer redirects: a BrowserActivity is started on the server's pages/event address.
        typeAndGo("1000000000000006");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "pages/event", browser.getDataString());

        // With the server stopped, the lookup cannot connect, so the app's generic network message
        // is expected.
        server.stop();
        typeAndGo("1000000000000002");
        assertEquals(activity.getString(R.string.dialog_msg_network), errorDialogMessage());
    }

    @Test
    public void deniedCheckReportsBothTypesWithTheirMessages() {
        // This id raises a check dialog; its positive button sends a type-2 report, and its
        // negative button sends a type-1 report only after a warning is confirmed.
        typeAndGo("1000000000000005");
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report runs off the main thread, so the looper is idled until a new dialog replaces
        // the check dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != check);
        assertEquals(activity.getString(R.string.deny_error), latestAlertMessage());

        check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No server call happens before the warning appears, so a single idle is enough.
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.denied_warning), latestAlertMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(activity.getString(R.string.deny_normal), latestAlertMessage());

        // The test expects the reports in the order they were sent: the error report first, then
        // the confirmed normal one.
        StubServer.DenyReport error = server.getDenyReports().get(0), normal = server.getDenyReports().get(1);
        assertEquals("1000000000000005", error.id);
        assertEquals(2, error.type);
        assertEquals("1000000000000005", normal.id);
        assertEquals(1, normal.type);

        // Stopping the server makes both kinds of report fail, each with its own message; the
        // dialogs captured above are clicked again to resend.
        server.stop();
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(activity.getString(R.string.deny_error_error), latestAlertMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
        assertEquals(activity.getString(R.string.deny_normal_error), latestAlertMessage());
    }

    @Test
    public void leavingWhileADenyReportRunsDropsItsAnswer() {
        typeAndGo("1000000000000005");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on worker threads would otherwise escape the test, so they are collected for
        // the final assertion, and the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor(() -> workerStacks().contains("HttpResponse.execute"));
                // The activity is torn down while a worker thread's stack shows
                // HttpResponse.execute, so the report is still in flight when the fragment goes
                // away.
                controller.pause().stop().destroy();
            }
            // Waiting until no thread stack mentions an inner class of PurigaIdFragment means the
            // late answer has been handled or dropped before crashes are checked.
            waitFor(() -> !workerStacks().contains("PurigaIdFragment$"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // An empty list means the answer that arrived after destroy threw on no thread.
        assertEquals(List.of(), crashes);
    }

    /**
     * Joins every live thread's stack into one string so the waits above can search it for class
     * or method names.
     */
    private static String workerStacks() {
        return Arrays.deepToString(Thread.getAllStackTraces().values().toArray());
    }
}
