/*
 * Robolectric tests drive PurigaViewActivity the way the list screen launches it, with a ticket
 * and a page index as intent extras, and check what pages show and what save, share, play and
 * failed loads produce. open installs the media store provider and grants image reading before
 * building the activity, page finds a page view by the id the tests pass as its image number, and
 * message reads an alert dialog's text by fragment tag. The failure test changes the shared image
 * URL and stops the server in turn, so its three cases must run in the shown order.
 */
package com.dordavia.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.config.ServerUrls;
import app.ticket.Ticket;
import app.util.SaveUtils;

import com.dordavia.AppTestBase;
import com.dordavia.MediaStoreProvider;
import com.dordavia.view.BannerView;

import org.junit.Test;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;

public class PurigaViewActivityTest extends AppTestBase {

    /** Opens the viewer with the intent PurigaListActivity.onItemClick builds. */
    private PurigaViewActivity open(Ticket info, int index) {
        // Both steps come before buildActivity, because setup() runs create, start and resume, and
        // the activity sees only what is in place by then.
        MediaStoreProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent intent = new Intent(app, PurigaViewActivity.class)
                .putExtra("com.dordavia.puriga_info", info).putExtra("com.dordavia.puriga_index", index);
        return Robolectric.buildActivity(PurigaViewActivity.class, intent).setup().get();
    }

    private static String message(PurigaViewActivity activity, String tag) {
        // findFragmentByTag gives null for an unknown tag, so a missing dialog fails the test on
        // the next line with a NullPointerException.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    private static ImageView page(PurigaViewActivity activity, int image) {
        return (ImageView) activity.findViewById(image);
    }

    @Test
    public void paidSealShowsTheFullImageAndSavesIt() {
        PurigaViewActivity activity = open(lookUp("1000000000000001"), 1);
        waitFor(() -> page(activity, 1).getDrawable() != null);

        assertEquals(640, ((BitmapDrawable) page(activity, 1).getDrawable()).getBitmap().getWidth());

        activity.onClickSave(null);
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.msg_file_save), message(activity, "AlertDialogFragment"));
        String[] saved = SaveUtils.getPicturesDir().list();
        assertEquals(1, saved.length);
        // Page index 1 is saved with suffix _02, and index 0 (in the share test) with _01. The
        // number follows the image, not the pager position (see the unpaid test).
        assertTrue(saved[0].endsWith("_s1_02.jpg"));
    }

    @Test
    public void aFileOfAnotherKindIsSavedToTheGalleryToo() throws IOException {
        // Installed here since this test does not call open.
        MediaStoreProvider.install();
        File file = new File(app.getCacheDir(), "s9_01.webp");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        File saved = SaveUtils.saveFileToGallery(app, file, "s9_01.webp", new Date());
        // Three bytes go in and three come out: only the copy is checked, not that the bytes form
        // an image.
        assertEquals(3, saved.length());
    }

    @Test
    public void unpaidSealPagesOnlyTheSelectedImages() {
        PurigaViewActivity activity = open(lookUp("1000000000000002"), 1);
        waitFor(() -> page(activity, 2).getDrawable() != null);

        // The assertions expect a pager of two pages with ids 0 and 2, so id 1 is absent. Selected
        // position 1 is therefore the page with id 2, saved as _s2_03.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(page(activity, 0));
        assertNull(page(activity, 1));
        activity.onClickSave(null);
        assertTrue(SaveUtils.getPicturesDir().list()[0].endsWith("_s2_03.png"));
    }

    @Test
    public void moviePageShowsTheReplacementFrameAndPlaysTheMovie() throws Exception {
        PurigaViewActivity activity = open(lookUp("1000000000000003"), 0);
        waitFor(() -> page(activity, 1).getDrawable() != null);

        Bitmap frame = ((BitmapDrawable) page(activity, 1).getDrawable()).getBitmap();
        // The frame shown is decoded from the replacement drawable, not from the movie.
        assertEquals(R.drawable.video_image_replacement, shadowOf(frame).getCreatedFromResId());
        View play = activity.findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("com.dordavia.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("_s3_02.mp4"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // read() gives -1 on an empty stream, so a result of 0 or more shows the URI opens a file
        // with at least one byte.
        assertTrue(app.getContentResolver().openInputStream(intent.getData()).read() >= 0);
    }

    @Test
    public void bannerLinkThatNoAppOpensIsIgnored() {
        PurigaViewActivity activity = open(lookUp("1000000000000001"), 0);
        WebView web = (WebView) ((BannerView) activity.findViewById(R.id.banner)).getChildAt(0);
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which the banner's client must absorb to return true.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler:ad"));
    }

    @Test
    public void shareShowsItsExplanationOnceThenSendsTheFileWithTheHashtags() {
        PurigaViewActivity activity = open(lookUp("1000000000000001"), 0);
        waitFor(() -> page(activity, 0).getDrawable() != null);
        View share = activity.findViewById(R.id.header).findViewById(R.id.second_action_button);

        share.performClick();
        waitFor(() -> true);
        DialogFragment explain = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareExplainDialog");
        // No activity starts while the explanation dialog is up.
        assertNull(shadowOf(activity).getNextStartedActivity());
        explain.dismiss();
        waitFor(() -> true);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("#DORDAVIA #summer #friends", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dordavia.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("_s1_01.jpg"));

        // The second click shows no explanation, sends the same URI and writes no second file.
        share.performClick();
        waitFor(() -> true);
        assertEquals(uri, shadowOf(activity).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, SaveUtils.getPicturesDir().list().length);
    }

    @Test
    public void failedLoadOnASinglePageShowsItsErrorAndCloses() throws Exception {
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            // A length of -1 makes HttpServer send no body, as a 204 answer needs.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        Ticket info = lookUp("1000000000000003");
        try {
            info.getImages().set(1, "missing.jpg");
            assertFailure(info, R.string.dialog_msg_not_found);

            info.getImages().set(1, "empty.jpg");
            ServerUrls.imageUrl = "http://127.0.0.1:" + noContent.getAddress().getPort() + "/1.3/image";
            assertFailure(info, R.string.dialog_msg_no_content);

            // refreshUrls comes after the stop. The expected network error shows the load must
            // then reach the stopped server rather than the 204 one.
            server.stop();
            info.getImages().set(1, "offline.jpg");
            ServerUrls.refreshUrls(app);
            assertFailure(info, R.string.dialog_msg_network);
        } finally {
            noContent.stop(0);
        }
    }

    /**
     * Opens at index 0, waits for the error dialog and checks its text, then presses the positive
     * button and expects the activity to be finishing.
     */
    private void assertFailure(Ticket info, int messageId) {
        PurigaViewActivity activity = open(info, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        waitFor(() -> true);
        assertEquals(activity.getString(messageId), message(activity, "error_dialog"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(activity.isFinishing());
    }
}
