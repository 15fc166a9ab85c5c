/*
 * Exercises the seal list screen: using tickets to pay a seal and then saving its images, the
 * ticket-count icon, the shortage dialogs that lead to the ticket selector, thumbnail taps that
 * open the viewer, the result message of a save, and a pull-to-refresh cancelled by stopping. Each
 * test opens the screen through ListScreenTestBase with a seal id and a ticket count, then checks
 * the server's paid and ticket state and the dialogs or intents that follow. Most tests set
 * "exp_purchase" in advance so the purchase explanation dialog stays away; the first test
 * dismisses it instead. Two tests call into the activity or a view directly, for the save result
 * and the thumbnail focus crop.
 */
package com.dordavia.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.PrefsHelper;

import com.dordavia.view.ThumbnailView;

import dialog.PurchaseExplainDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PurigaListActivityTest extends ListScreenTestBase {
    /**
     * Seal ids the test server knows: one already paid, one unpaid, and one that costs two
     * tickets.
     */
    private static final String PAID = "1000000000000001";
    private static final String UNPAID = "1000000000000002";
    private static final String NEEDS_TWO = "1000000000000008";

    @Test
    public void aTicketUsedAfterConfirmingPaysTheSealAndItsCompletedDialogSavesEveryImage() {
        // exp_purchase is not set here, so the purchase explanation dialog is shown on open.
        PurigaListActivity activity = open(UNPAID, 2);
        PurchaseExplainDialog explain = (PurchaseExplainDialog) activity.getSupportFragmentManager().findFragmentByTag("PurchaseExplainDialog");
        ((CheckBox) explain.getDialog().findViewById(R.id.dialog_purchase_explain_check)).setChecked(true);
        explain.dismiss();
        waitFor(() -> PrefsHelper.getBoolean(app, "exp_purchase"));

        // The action button asks for confirmation; the positive button uses the ticket.
        activity.findViewById(R.id.action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String used = String.format(activity.getString(R.string.purigalist_ticket_success), UNPAID);
        // The success message names the seal; after it, the server marks the seal paid and the
        // tickets drop from 2 to 1.
        waitFor(() -> used.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(server.isPaid(UNPAID));
        assertEquals(1, server.getTickets(uuid()));

        // Accepting the success dialog starts saving the images; the completed message then
        // appears among the AlertDialogFragments.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String saved = String.format(activity.getString(R.string.download_alert_completed), UNPAID);
        waitFor(() -> messages(activity).contains(saved));
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/DordaVia").listFiles();
        // All four images of this seal are saved as non-empty files, the icon shows one ticket
        // left, and the action becomes save-all.
        assertEquals(4, files.length);
        for (File file : files) assertTrue(file.getName(), file.length() > 0);
        assertEquals(R.drawable.acn_ticket_b_1, ticketIcon(activity));
        assertEquals(activity.getString(R.string.purigalist_all_save), ((Button) activity.findViewById(R.id.action)).getText().toString());
    }

    @Test
    public void stoppingDuringAPullToRefreshDropsTheCancelledLoad() throws Exception {
        PrefsHelper.putBoolean(app, "exp_purchase", true);
        PurigaListActivity activity = open(UNPAID, 0);
        // Calling the private "mListener" directly stands in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
        // The reload shows a progress dialog while it runs.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        // Pausing and stopping cancels the load, and the progress dialog is then dismissed.
        controller.pause().stop();
        waitFor(() -> !spinner.isShowing());
    }

    @Test
    public void ticketIconShowsTheCountUpToNineThenPlus() {
        PrefsHelper.putBoolean(app, "exp_purchase", true);
        // Checked counts: 0 gives the blank icon, 1 and 9 their digit, and 10 the plus icon.
        assertEquals(R.drawable.acn_ticket_b_blank, ticketIcon(open(NEEDS_TWO, 0)));
        assertEquals(R.drawable.acn_ticket_b_1, ticketIcon(open(NEEDS_TWO, 1)));
        assertEquals(R.drawable.acn_ticket_b_9, ticketIcon(open(NEEDS_TWO, 9)));
        assertEquals(R.drawable.acn_ticket_b_plus, ticketIcon(open(NEEDS_TWO, 10)));
    }

    @Test
    public void tooFewOrNoTicketsOpenTheSelectorAfterTheirDialog() {
        PrefsHelper.putBoolean(app, "exp_purchase", true);
        PurigaListActivity shortOne = open(NEEDS_TWO, 1);
        // One ticket against a seal that needs two gives the shortage dialog formatted with 2;
        // accepting it opens the TicketSelector.
        assertEquals(String.format(shortOne.getString(R.string.purigalist_coin_shortage), 2), tapActionAndAccept(shortOne, "coin_shortage"));
        assertNotNull(shortOne.getSupportFragmentManager().findFragmentByTag("TicketSelector"));

        PurigaListActivity none = open(NEEDS_TWO, 0);
        // With no tickets the zero-ticket dialog is shown instead, and it too leads to the
        // selector; neither case pays the seal.
        assertEquals(none.getString(R.string.purigalist_zero_coin), tapActionAndAccept(none, "no_coin"));
        assertNotNull(none.getSupportFragmentManager().findFragmentByTag("TicketSelector"));
        assertFalse(server.isPaid(NEEDS_TWO));
    }

    private String tapActionAndAccept(PurigaListActivity activity, String tag) {
        activity.findViewById(R.id.action).performClick();
        // The dialog appears asynchronously under the given tag, so the helper waits before
        // pressing its positive button.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return dialog.getArguments().getString("message");
    }

    @Test
    public void thumbnailTapOpensTheViewerAtItsImage() {
        PrefsHelper.putBoolean(app, "exp_purchase", true);
        // For a paid seal, s1_04.jpg opens the viewer at index 3.
        Intent paid = tap(open(PAID, 0), "s1_04.jpg");
        assertEquals(PurigaViewActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals(3, paid.getIntExtra("com.dordavia.puriga_index", -1));

        // unpaid: only the selected images [0, 2] open, at their slot among the selected
        PurigaListActivity unpaid = open(UNPAID, 0);
        // Among the selected images [0, 2], s2_03.png is the second, so its index is 1; s2_02.jpg
        // is not selected and opens nothing.
        assertEquals(1, tap(unpaid, "s2_03.png").getIntExtra("com.dordavia.puriga_index", -1));
        assertNull(tap(unpaid, "s2_02.jpg"));
    }

    private Intent tap(PurigaListActivity activity, String image) {
        GridView grid = activity.findViewById(R.id.puriga_item_list);
        ListAdapter adapter = grid.getAdapter();
        // Grid items that are not ThumbnailItems are skipped; each item whose id matches is
        // clicked with a null view.
        for (int position = 0; position < adapter.getCount(); position++) {
            Object item = adapter.getItem(position);
            if (item instanceof ThumbnailAdapter.ThumbnailItem && image.equals(((ThumbnailAdapter.ThumbnailItem) item).getId())) {
                grid.performItemClick(null, position, position);
            }
        }
        // Returns null when no tap started an activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void focusCropKeepsTheThumbnailCovered() {
        // A 300x400 portrait image in a 100x100 view; if it is scaled to fill the width, its
        // height becomes about 133, so the vertical offset must stay between about -33 and 0.
        Bitmap portrait = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        ThumbnailView view = new ThumbnailView(app, null);
        view.setImageBitmap(portrait);
        view.layout(0, 0, 100, 100);
        for (float focus : new float[] {0.4f, 0.2f}) {
            view.applyFocusCrop(portrait, 100, 0.5f, focus);
            RectF drawn = new RectF(0, 0, 300, 400);
            view.getImageMatrix().mapRect(drawn);
            // Rounding absorbs float error: the mapped image must reach from at most 0 to at least
            // 100 vertically.
            assertTrue(focus + " " + drawn, Math.round(drawn.top) <= 0 && Math.round(drawn.bottom) >= 100);
        }
    }

    @Test
    public void saveResultNamesTheWorstStatus() {
        PrefsHelper.putBoolean(app, "exp_purchase", true);
        PurigaListActivity activity = open(PAID, 0);
        // In each case the message matches the highest status present: {0,1,0,0} not found,
        // {1,2,0,1} server failure, {3,2,1,0} storage failure.
        assertEquals(activity.getString(R.string.download_alert_notfound), finishSave(activity, 0, 1, 0, 0));
        assertEquals(activity.getString(R.string.download_alert_server_fail), finishSave(activity, 1, 2, 0, 1));
        assertEquals(activity.getString(R.string.download_alert_storage_fail), finishSave(activity, 3, 2, 1, 0));
        // Four results that are all 0 give the completed message with the seal id; two give the
        // congratulations message.
        assertEquals(String.format(activity.getString(R.string.download_alert_completed), PAID), finishSave(activity, 0, 0, 0, 0));
        assertEquals(activity.getString(R.string.download_alert_congrats), finishSave(activity, 0, 0));
    }

    private String finishSave(PurigaListActivity activity, int... statuses) {
        // The task is never run; it only serves as the enclosing instance that the inner
        // DownloadResult class requires.
        ImageDownloadTask task = new ImageDownloadTask(activity, PAID, null);
        ArrayList<ImageDownloadTask.DownloadResult> results = new ArrayList<>();
        for (int status : statuses) {
            ImageDownloadTask.DownloadResult result = task.new DownloadResult();
            result.status = status;
            results.add(result);
        }
        // Called directly with hand-made results; the newest AlertDialogFragment message is taken
        // as the result.
        activity.onTaskFinished(results);
        waitFor(() -> true);
        List<String> messages = messages(activity);
        return messages.get(messages.size() - 1);
    }

    @Test
    public void failedTicketUseKeepsTheSealUnpaid() {
        PrefsHelper.putBoolean(app, "exp_purchase", true);
        PurigaListActivity activity = open(UNPAID, 1);
        // The server drops to zero tickets after the screen has opened with one, so the ticket use
        // fails on the server side.
        server.setTickets(uuid(), 0);

        activity.findViewById(R.id.action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> messages(activity).contains(activity.getString(R.string.purigathumb_purchase_failed)));
        assertFalse(server.isPaid(UNPAID));
        // The seal stays unpaid and the button keeps its get label.
        assertEquals(activity.getString(R.string.purigathumb_get), ((Button) activity.findViewById(R.id.action)).getText().toString());
    }
}
