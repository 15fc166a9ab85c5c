/*
 * Full-screen pager over the images and videos of one Ticket, which arrives through the Intent or
 * is restored from saved state, with save, share and movie-play actions on the current page.
 * Unpaid tickets show only their selected images, so getPageIndex maps each page position to a
 * ticket image index before any ticket lookup. Save, share and play all resolve the current item
 * to a file through the seal-keyed media caches and SaveUtils, copying it to the gallery when
 * needed. Shared or played files go to other apps as FileProvider content URIs. onCreate wires up
 * a notification banner and the header's back and share buttons.
 */
package com.dordavia.play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.config.MediaCache;
import app.config.PrefsHelper;
import dialog.AlertDialogFragment;
import dialog.ShareExplainDialog;
import app.ticket.Ticket;
import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.MediaSyncThread;
import app.util.SaveUtils;
import app.util.Tracker;

import com.dordavia.R;
import com.dordavia.view.BannerView;
import com.dordavia.view.HeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * プリ画視聴画面
 * インテントにはGetプリガ情報が含まれていなければならない
 */
public class PurigaViewActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "PurigaViewActivity";

    private ViewPager viewPager;

    /**
     * The ticket being shown; onCreate finishes the activity when it is missing, so the other
     * methods treat it as non-null.
     */
    private Ticket info;
    /**
     * Pager position, not a ticket image index; convert it with getPageIndex before querying info.
     */
    private int currentIndex;

    /**
     * Per-kind caches obtained by name in onCreate; files are looked up by seal id and image key.
     */
    private MediaCache thumbCache;
    private MediaCache imageCache;
    private MediaCache movieCache;

    public class PurigaPagerAdapter extends FragmentStatePagerAdapter {

        public PurigaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A paid ticket pages through every image; otherwise only the selected indexes count.
            // For example, imagecount 4 with selected [1,3] gives 2 pages, and a null selection
            // gives 0.
            int count;
            if (info.isPaid()) {
                count = info.getImageCount();
            } else {
                count = info.getSelected() != null ? info.getSelected().length : 0;
            }
            return count;
        }

        @Override
        public Fragment getItem(int pos) {
            AppLog.d("PurigaAdapter", "getItem:" + pos);

            // results:[0-3] imagecount:4 selected:[1,3]
            // position:[0-1] ticket:[1-3]
            boolean unique = 1 == getCount();
            return ImageFragment.newInstance(info, getPageIndex(pos), unique);
        }
    }

    @Override
    public void onPageScrolled(int pos, float offset, int offsetPixel) {
        AppLog.d(TAG, "onPageScrolled position:" + pos + " offset:" + offset + " offsetpixel:" + offsetPixel);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        AppLog.d(TAG, "onPageScrollStateChanged:" + state);

    }

    @Override
    public void onPageSelected(int position) {
        AppLog.d(TAG, "onPageSelected:" + position);
        // Kept so the action buttons and the saved state refer to the page now visible.
        currentIndex = position;
    }

    public void onClickSave(View v) {
        File file = null;
        int pos = getPageIndex(currentIndex);
        String key = info.getImage(pos);
        // isVideoAt returns an int; only 1 selects the movie cache, and any other value selects
        // the image cache.
        if (1 == info.isVideoAt(pos)) {
            file = movieCache.getFileWithKey(info.getSealId(), key);
        } else {
            file = imageCache.getFileWithKey(info.getSealId(), key);
        }
        // Saving goes ahead only when the cache already holds the file; otherwise the tap does
        // nothing, with no dialog and no tracking event.
        if (file != null) {
            String message;
            // prepareFile repeats the cache lookup and copies the file to the gallery; a null
            // result from it picks the error message.
            file = prepareFile(pos);
            if (file != null) {
                message = getString(R.string.msg_file_save);
            } else {
                message = getString(R.string.msg_file_save_error);
            }

            AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, message,
                    getString(android.R.string.ok), null);
            dialog.show(getSupportFragmentManager(), "AlertDialogFragment");

            Tracker.reportEvent("プリ画Get拡大画面", "ボタン", "プリ保存", 0);
        }
    }

    // プリ画共有ボタン押下
    public void onClickShare(final View view) {
        // On first use the explanation dialog is shown and the flag is stored at once, so the
        // onDismiss callback re-enters this method and takes the share branch.
        if (PrefsHelper.getBoolean(this, "exp_share") == false) {
            final ShareExplainDialog dialog = ShareExplainDialog.newInstance();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    onClickShare(view);
                }
            });
            dialog.show(getSupportFragmentManager(), "ShareExplainDialog");

            PrefsHelper.putBoolean(this, "exp_share", true);
        } else {
            // 外部APPから参照可能なキャッシュを生成してIntentを作る
            File file;
            int pos = getPageIndex(currentIndex);
            // A copy already saved for this image and play is reused; the file is copied to the
            // gallery again only when none exists.
            file = SaveUtils.findExistingFile(info.getImage(pos), info.getPlayed());
            if (file == null) {
                file = prepareFile(pos);
            }

            if (file != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws; onMoviePlay uses the same authority.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.dordavia.fileprovider", file);
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The MIME type follows FileUtils.isMp4 on the resolved file, not the ticket's
                    // isVideoAt flag.
                    if (FileUtils.isMp4(file)) {
                        intent.setType("video/*");
                        Tracker.reportEvent("プリ画Get拡大画面", "ボタン", "動画シェア", 0);
                    } else {
                        intent.setType("image/*");
                        Tracker.reportEvent("プリ画Get拡大画面", "ボタン", "画像シェア", 0);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
                    // If starting the chooser throws, the catch below skips the content_shared
                    // property.
                    startActivity(Intent.createChooser(intent, getString(R.string.msg_general_share)));

                    Tracker.setProperty("content_shared", "done");
                } catch (ActivityNotFoundException e) {
                    AppLog.e(TAG, "onClickShare:" + e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_view);

        imageCache = MediaCache.getInstance(this, "image");
        thumbCache = MediaCache.getInstance(this, "thumb");
        movieCache = MediaCache.getInstance(this, "movie");

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);

        HeaderView header = (HeaderView) findViewById(R.id.header);
        header.setStyle(HeaderView.HeaderStyle.BACK);
        header.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header.setSecondAction(R.drawable.icon_head_share, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickShare(v);
            }
        });

        // Saved state takes precedence over the Intent, so a recreated activity keeps its ticket
        // and page; a fresh start defaults to page 0.
        if (savedInstanceState != null) {
            info = savedInstanceState.getParcelable("com.dordavia.puriga_info");
            currentIndex = savedInstanceState.getInt("com.dordavia.puriga_index");
        } else {
            Intent intent = getIntent();
            info = intent.getParcelableExtra("com.dordavia.puriga_info");
            currentIndex = intent.getIntExtra("com.dordavia.puriga_index", 0);
        }

        if (info != null) {
            // With no images the pager gets no adapter and a notice dialog appears instead, but
            // the banner below is still set up.
            if (info.getImageCount() > 0) {
                PurigaPagerAdapter adapter = new PurigaPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(currentIndex);
                AppLog.d(TAG, "onCreate info:" + info.toString() + " CurrentPage:" + currentIndex);
            } else {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(null,
                        getString(R.string.msg_get_purigazoom_onedrive),
                        getString(android.R.string.ok), null);
                dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
            }

            BannerView banner = (BannerView) findViewById(R.id.banner);
            if (info.getNotificationBannerUrl() == null) {
                banner.setVisibility(View.GONE);
            } else {
                // The banner URL gets display=detail appended as a query parameter, e.g. a URL
                // ending in ?a=1 becomes ?a=1&display=detail.
                Uri.Builder builder = Uri.parse(info.getNotificationBannerUrl()).buildUpon();
                builder.appendQueryParameter("display", "detail");
                banner.loadUrl(builder.toString());
            }
        } else {
            AppLog.e(TAG, "onCreate:Intent is invalid");
            // Every page and button reads info, so without a ticket the activity closes right
            // away.
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // Id 0 is a blocking error dialog: it cannot be cancelled, and its OK button closes
            // the activity.
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.ui_view_error));
                // Both dialog ids read their message from args under "com.dordavia.message", so
                // args must not be null.
                builder.setMessage(args.getString("com.dordavia.message"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            break;
            // Id 1 is an informational dialog titled with the app name; its OK button only
            // dismisses it.
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(args.getString("com.dordavia.message"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = builder.create();
            }
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.d(TAG, "onDestroy");
    }

    public void onMoviePlay(View v) {
        File file;
        int pos = getPageIndex(currentIndex);
        file = SaveUtils.findExistingFile(info.getImage(pos), info.getPlayed());
        if (file == null) {
            file = prepareFile(pos);
        }

        if (file != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Like the share path, the player gets a FileProvider content URI with read access.
            intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.dordavia.fileprovider", file), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.msg_get_view_movie_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLog.d(TAG, "onPause");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Managed dialogs are created once and reused, so the message is reset from args each time
        // either id is shown.
        switch (id) {
            case 0:
            case 1: {
                AlertDialog d = (AlertDialog) dialog;
                d.setMessage(args.getString("com.dordavia.message"));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the same keys that onSaveInstanceState writes; onCreate has already restored them
        // from the same bundle.
        info = savedInstanceState.getParcelable("com.dordavia.puriga_info");
        currentIndex = savedInstanceState.getInt("com.dordavia.puriga_index");

        AppLog.d(TAG, "onRestoreInstanceState info:" + info.toString() + " index:" + currentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.d(TAG, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putParcelable("com.dordavia.puriga_info", info);
        outState.putInt("com.dordavia.puriga_index", currentIndex);

        AppLog.d(TAG, "onSaveInstanceState info:" + info.toString() + " CurrentPage:" + currentIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppLog.d(TAG, "onStart");

        Tracker.reportAction("プリ画Get拡大画面");
        // Called on every start rather than once in onCreate.
        DeviceUtils.ensureStoragePermission(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLog.d(TAG, "onStop");
    }

    // results:[0-3] imagecount:4 selected:[1,3]
    // position:[0-1] ticket:[1-3]
    private int getPageIndex(int pos) {
        // Paid tickets use page positions directly, while unpaid ones map through the selected
        // array, e.g. with selected [1,3] page 1 becomes image 3. A position past the end of
        // selected, or a null array, comes back unchanged.
        if (!info.isPaid()) {
            int[] selected = info.getSelected();
            if (selected != null && pos < selected.length) {
                pos = selected[pos];
            }
        }
        return pos;
    }

    /**
     * Looks up the cached file by seal id and image key, copies it to the gallery through
     * SaveUtils and hands the copy to a MediaSyncThread. Returns the gallery copy, or null when
     * the cache has no file or saving fails.
     */
    private File prepareFile(int pos) {
        File file = null;
        String key = info.getImage(pos);
        if (1 == info.isVideoAt(pos)) {
            file = movieCache.getFileWithKey(info.getSealId(), key);
        } else {
            file = imageCache.getFileWithKey(info.getSealId(), key);
        }
        if (file != null) {
            file = SaveUtils.saveFileToGallery(this, file, key, info.getPlayed());

            if (file != null) {
                ArrayList<File> list = new ArrayList<File>();
                list.add(file);
                new MediaSyncThread(this, list).start();
            }
        }

        return file;
    }

    private String buildShareText() {
        StringBuilder builder = new StringBuilder();
        // The text always begins with "#DORDAVIA"; each item is then added as " #item".
        builder.append("#DORDAVIA");
        List<String> items = info.getItems();
        // An empty item list leaves only the leading tag; items [a, b] append " #a #b".
        if (!items.isEmpty()) {
            for (String item : items) {
                builder.append(" #").append(item);
            }
        }
        return builder.toString();
    }
}
