/*
 * Shows the saved album as a three-column thumbnail grid, asks for media read permission before
 * loading, and opens the detail pager on tap. onStart checks permission and, when it is held,
 * loads on a background thread; otherwise onRequestPermissionsResult either loads or shows the
 * empty view. Loaded files go into imageFiles, which both the thumbnail adapter and the tap
 * handler index, so tap positions map onto the same sorted array. onDestroyView records the scroll
 * position and the next load restores it, while onStop stops the adapter's workers and drops the
 * adapter until the next load.
 */
package app.album;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.SaveUtils;
import app.util.Tracker;

import com.dordavia.MenuTabActivity;
import com.dordavia.MenuTabControl;
import com.dordavia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.recruit_mp.android.headerfootergridview.HeaderFooterGridView;

public class AlbumGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    private HeaderFooterGridView gridView;
    private View emptyView;
    private ThumbnailAdapter adapter;
    /**
     * Thumbnail column width in pixels, computed in onCreateView and passed to the adapter.
     */
    private int columnWidth;

    /**
     * The first visible position and its top offset are saved in onDestroyView; both start at 0,
     * so the first load starts at the top.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    private File imageFiles[];
    /**
     * Set once a denial is final; after that, checkStoragePermission stops requesting and this
     * fragment instance keeps showing the empty view.
     */
    private boolean permissionRefused = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_grid, container, false);

        this.gridView = (HeaderFooterGridView) view.findViewById(R.id.album_grid);

        Resources resources = requireContext().getResources();

        // 横幅を3列で均等になるよう幅を調整
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int halfWidth = (int)resources.getDimension(R.dimen.default_half_margin);
        // Four half margins are taken out of the width before dividing by three; for a 1080 px
        // screen with a 12 px half margin, (1080 - 48) / 3 = 344 px per column.
        columnWidth = (outMetrics.widthPixels - halfWidth*4) / 3;
        this.gridView.setColumnWidth(this.columnWidth);
        this.gridView.setVerticalSpacing(halfWidth);
        this.gridView.setHorizontalSpacing(halfWidth);

        this.gridView.setOnItemClickListener(this);

        // ヘッダを追加
        View headerView = inflater.inflate(R.layout.fragment_album_grid_header, null, false);
        // The header is a blank row one double margin tall, added as not selectable so that taps
        // on it are not treated as items.
        int margin = (int)resources.getDimension(R.dimen.default_double_margin);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin));
        this.gridView.addHeaderView(headerView, null, false);

        emptyView = view.findViewById(R.id.empty_view);
        // The empty view stays hidden until a load or a permission result decides whether the grid
        // is empty.
        emptyView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // An empty result array arrives when the request is interrupted, and that case falls
        // through to showing the empty view.
        if (grantResults.length > 0) {
            // Every requested permission must be granted; a single denial shows the empty view
            // without loading.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // With no rationale to show the refusal is final, so onStart stops asking.
                    this.permissionRefused = !shouldShowRequestPermissionRationale(permissions[0]);
                    this.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Loading happens here rather than in onStart, because onStart found no permission and
            // skipped it.
            loadImages();
            return;
        }
        this.emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker.reportAction("アルバム画面");

        // This runs on every start, so returning from the detail screen reloads the folder.
        if (checkStoragePermission()) {
            loadImages();
        }
    }

    private boolean checkStoragePermission() {
        boolean hasPermission = true;
        // From API 33, read access is split into image and video permissions. Either one is enough
        // to proceed; only when both are denied are both requested together.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            if (PackageManager.PERMISSION_DENIED == requireContext().checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                && PackageManager.PERMISSION_DENIED == requireContext().checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)) {
                hasPermission = false;
                // If the request is granted, loading happens in onRequestPermissionsResult; otherwise the empty view is
                // shown there.
                if (!this.permissionRefused) {
                    this.requestPermissions(
                            new String[]{
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO
                            },
                            0
                    );
                }
            }
        } else {
            // Older releases gate the folder behind the storage write permission instead.
            if (PackageManager.PERMISSION_DENIED == requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                hasPermission = false;
                if (!this.permissionRefused) {
                    this.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0
                    );
                }
            }
        }
        // The result is false both while a request is pending and after a final refusal, and in
        // both cases onStart skips loading.
        return hasPermission;
    }

    private void loadImages() {
        Thread loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 画像ファイルの読み込み
                final File imagesDir = SaveUtils.getPicturesDir();
                // Listing, format checks and sorting all touch the file system, so they run on
                // this worker thread and not on the UI thread.
                final File[] files = imagesDir.listFiles();
                final List<File> list = new ArrayList<File>();
                for (File file : files) {
                    // Files for which getImageFormat returns -1 are left out of the list.
                    if (-1 != SaveUtils.getImageFormat(file)) {
                        list.add(file);
                    }
                }
                // The order set by FileDateComparator is both the order shown in the grid and the
                // order the detail pager swipes through.
                Collections.sort(list, new FileDateComparator());

                // The user may have left the screen meanwhile, and then there is nothing to show.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because the fragment can be detached
                        // between posting this runnable and running it.
                        if (!isAdded()) {
                            return;
                        }
                        // Assigned on the UI thread, which is the same thread that runs
                        // onItemClick.
                        imageFiles = list.toArray(new File[]{});

                        adapter = new ThumbnailAdapter(requireContext(), imageFiles, columnWidth);
                        gridView.setAdapter(adapter);
                        // Restores the spot saved in onDestroyView with a zero duration, so the
                        // grid jumps there without animating.
                        gridView.smoothScrollToPositionFromTop(scrollPosition, scrollOffset, 0);

                        // The empty view shows exactly when the filtered list has no files.
                        int visibility = (0 < imageFiles.length) ? View.GONE : View.VISIBLE;
                        emptyView.setVisibility(visibility);
                        // アニメーションを開始
                        Animation animation= AnimationUtils.loadAnimation(requireContext(), R.anim.grid_in);
                        gridView.startAnimation(animation);
                    }
                });

            }
        });
        loaderThread.start();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuTabActivity) {
            MenuTabActivity tabActivity = (MenuTabActivity) activity;
            MenuTabControl navController = tabActivity.getToolbarController();

            // Each header takes up one full row, which is three positions with three columns; with
            // one header, position 5 maps to index 2.
            int index = position - gridView.getHeaderViewCount() * 3;
            AlbumDetailFragment fragment = AlbumDetailFragment.newInstance(imageFiles, index);
            String tag = "AlbumDetailFragment";
            // The detail fragment receives the whole array and the tapped index, so it opens on
            // that file and can swipe to the others.
            navController.pushFragment(fragment, tag, MenuTabControl.TransitionType.PUSH);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.adapter != null) {
            // Stops the adapter's background work while the screen is hidden; the next load in
            // onStart builds a new adapter.
            this.adapter.stopWorkers();
            this.adapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Child 0 is the first visible child, and its top gives the pixel offset of the first
        // visible position; with no children, both values fall back to 0.
        View view = this.gridView.getChildAt(0);
        if (view != null) {
            this.scrollPosition = this.gridView.getFirstVisiblePosition();
            this.scrollOffset = view.getTop();
        } else {
            this.scrollPosition = 0;
            this.scrollOffset = 0;
        }
    }

}
