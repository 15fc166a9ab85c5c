/*
 * Robolectric tests of the album tab and its detail pager. Each test writes small files into the
 * pictures directory with set modification times and grants or denies media permissions. It then
 * opens the album and checks the grid, the pager, the share and play intents, the permission flow
 * or a lifecycle edge case. Grid positions are offset by three because the adapter's first three
 * items are not saved files.
 */
package app.album;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import app.util.BitmapUtils;
import app.util.SaveUtils;

import com.dordavia.AppTestBase;
import com.dordavia.MediaStoreProvider;
import com.dordavia.MenuTabActivity;
import com.dordavia.R;
import com.dordavia.view.BannerView;

import httpsession.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class AlbumTest extends AppTestBase {

    /** Saves files in Pictures/DordaVia, each a minute newer than the one before. */
    private static void save(String... names) throws IOException {
        // Starts an hour back and adds a minute per file. For a, b and c the times are now minus
        // 59, 58 and 57 minutes, so the last name given is the newest.
        long time = System.currentTimeMillis() - 3600_000;
        for (String name : names) {
            File file = new File(SaveUtils.getPicturesDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Three bytes are enough, since these tests check listing and intents, not file
                // content.
                out.write(new byte[] {1, 2, 3});
            }
            file.setLastModified(time += 60_000);
        }
    }

    /**
     * Runs before every test, so each one starts with the media store provider installed.
     */
    @Before
    public void installMediaStore() {
        MediaStoreProvider.install();
    }

    private MenuTabActivity openAlbum() {
        // The session is fetched before the activity starts, and the tab is selected only once the
        // ad info has arrived.
        SessionManager.getInstance().fetchSession();
        MenuTabActivity activity = Robolectric.buildActivity(MenuTabActivity.class).setup().get();
        waitFor(() -> activity.getAdInfo() != null);
        activity.getToolbarController().selectTab("ALBUM");
        // Advances the main looper's clock by one second and runs whatever falls due, so the tab
        // switch takes effect.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static GridView grid(MenuTabActivity activity) {
        return activity.findViewById(R.id.album_grid);
    }

    private static String name(GridView grid, int index) {
        // Adapter positions 0 to 2 hold other items, so file index 0 is position 3. For example,
        // name(grid, 1) reads position 4.
        return ((File) grid.getAdapter().getItem(3 + index)).getName();
    }

    @Test
    public void savedFilesShowNewestFirstAndATapOpensTheDetailPager() throws IOException {
        save("a.jpg", "b.png", "c.mp4");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MenuTabActivity activity = openAlbum();
        waitFor(() -> grid(activity).getAdapter() != null);
        GridView grid = grid(activity);

        assertEquals(3, grid.getNumColumns());
        // Three leading items plus three files. The order c, b, a follows the save times, newest
        // first.
        assertEquals(3 + 3, grid.getAdapter().getCount());
        assertEquals("c.mp4", name(grid, 0));
        assertEquals("b.png", name(grid, 1));
        assertEquals("a.jpg", name(grid, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        // Child 3 is the cell for c.mp4, the first file. It gets the default thumbnail drawable
        // and a visible type badge, while the image b.png at child 4 keeps its badge invisible.
        ImageView thumbnail = grid.getChildAt(3).findViewById(R.id.thumbnail);
        waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.thumbnail_default,
                shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.type_badge).getVisibility());
        waitFor(() -> grid.getChildAt(4).findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, grid.getChildAt(4).findViewById(R.id.type_badge).getVisibility());

        // Clicking position 4, which is file index 1 (b.png), opens the pager on page 1 of 3.
        grid.performItemClick(grid.getChildAt(4), 3 + 1, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewPager pager = activity.findViewById(R.id.album_viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        BannerView banner = activity.findViewById(R.id.ad_banner_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The detail screen's banner web view loads the banner page with display=detail.
        assertTrue(shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl().endsWith("pages/banner?display=detail"));

        // The pager keeps its neighbouring pages as children. Only the movie page's select overlay
        // is visible, so exactly one click lands, on c.mp4.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View movie = pager.getChildAt(i).findViewById(R.id.movie_select_alpha);
            if (movie.getVisibility() == View.VISIBLE) movie.performClick();
        }
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(play.getData().getPath().endsWith("/c.mp4"));
    }

    @Test
    public void refusedPermissionOrNothingSavedShowsTheEmptyView() throws IOException {
        save("a.jpg");
        // Both media permissions are denied, so opening the album asks for them. The test then
        // answers that request itself with two denials.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MenuTabActivity activity = openAlbum();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertNull(grid(activity).getAdapter());

        // Deletes the only file, grants the permission, then leaves and re-enters the tab to
        // trigger a fresh load.
        new File(SaveUtils.getPicturesDir(), "a.jpg").delete();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.getToolbarController().selectTab("MENU");
        activity.getToolbarController().selectTab("ALBUM");
        waitFor(() -> grid(activity).getAdapter() != null);
        // Only the three leading items remain, so with no files the empty view still shows.
        assertEquals(3, grid(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void filesOfOtherKindsAreLeftOut() throws IOException {
        // Text files and names without an extension are dropped. jpg, gif and jpeg stay, newest
        // first.
        save("notes.txt", "a.jpg", "noext", "b.gif", "c.jpeg");
        // Only the video permission is granted, yet the images are still listed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        MenuTabActivity activity = openAlbum();
        waitFor(() -> grid(activity).getAdapter() != null);

        assertEquals(3 + 3, grid(activity).getAdapter().getCount());
        assertEquals("c.jpeg", name(grid(activity), 0));
        assertEquals("b.gif", name(grid(activity), 1));
        assertEquals("a.jpg", name(grid(activity), 2));
    }

    @Test
    public void shareShowsItsExplanationOnceThenSendsTheFile() throws IOException {
        save("a.jpg", "b.mp4");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MenuTabActivity activity = openAlbum();
        waitFor(() -> grid(activity).getAdapter() != null);
        // Position 3 is the newest file, b.mp4, so the detail pager opens on it.
        grid(activity).performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View share = activity.findViewById(R.id.header).findViewById(R.id.second_action_button);

        share.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment explain = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareExplainDialog");
        // On the first share only the explanation dialog appears. No activity starts until it is
        // dismissed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        explain.dismiss();
        ShadowLooper.idleMainLooper();
        // The started intent is a chooser. Its EXTRA_INTENT holds the send intent with the movie's
        // type, the hashtag text and a file provider URI.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals("#DORDAVIA", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dordavia.fileprovider/pictures/b.mp4", uri.toString());

        // The second share skips the explanation and sends the same URI at once.
        share.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(uri, shadowOf(activity).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theMoviePlayerGetsAContentUriItMayRead() throws IOException {
        save("c.mp4");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MenuTabActivity activity = openAlbum();
        waitFor(() -> grid(activity).getAdapter() != null);
        // c.mp4 is the only file, at position 3, and its page shows the movie overlay that starts
        // playback.
        grid(activity).performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.movie_select_alpha).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.dordavia.fileprovider/pictures/c.mp4", play.getData().toString());
        // The player gets a file provider content URI plus the read-grant flag, so it may open the
        // file.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theDetailPagerKeepsItsImagesWhenRecreated() throws IOException {
        save("a.jpg", "b.png");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Builds the detail fragment directly on a plain activity with both files and page 1, then
        // recreates the activity. The pager still holding two pages shows that the file list
        // survived.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                AlbumDetailFragment.newInstance(SaveUtils.getPicturesDir().listFiles(), 1)).commitNow();
        ViewPager pager = controller.recreate().get().findViewById(R.id.album_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void leavingTheGridBeforeItsLoadEndsIsQuiet() throws Exception {
        save("a.jpg");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AlbumGridFragment fragment = new AlbumGridFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Waits for the loader to hand its result to the main thread, then leaves before it runs.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) Thread.sleep(5);
        // Removing the fragment first means the queued result runs after it is detached. The test
        // passes when that raises no error and the fragment has no activity.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        ShadowLooper.idleMainLooper();
        assertNull(fragment.getActivity());
    }

    @Test
    public void aFinalRefusalIsNotAskedForAgainWhenTheScreenComesBack() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MenuTabActivity activity = openAlbum();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Stopping and starting the activity must raise no new request, so the last recorded
        // request is still the same object.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void readingTheFilePathOfAContentUriClosesItsCursor() {
        Uri uri = Uri.parse("content://com.dordavia.test/images/1");
        // The shadow resolver returns this one-row cursor with the DATA column for the URI. The
        // test checks both the path read from it and that the cursor was closed afterwards.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{"/sdcard/a.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(uri, cursor);
        assertEquals("/sdcard/a.jpg", BitmapUtils.getFilePath(app, uri));
        assertTrue(cursor.getCloseWasCalled());
    }
}
