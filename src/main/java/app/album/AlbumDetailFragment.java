/*
 * Shows a swipeable full-screen pager over a list of album files, starting at a chosen index, with
 * an optional ad banner and a toolbar share button. The host's toolbar controller is taken in
 * onAttach, the share button is installed in onStart and the header is reset in onStop, so the
 * button exists only while the screen is visible. Sharing reads the pager's current position back
 * into the same path list that the adapter pages through, so both must keep the same order.
 */
package app.album;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.config.AdInfo;
import app.config.PrefsHelper;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.Tracker;

import dialog.ShareExplainDialog;

import com.facebook.FacebookSdk;
import com.dordavia.MenuTabActivity;
import com.dordavia.MenuTabControl;
import com.dordavia.R;
import com.dordavia.view.BannerView;

import java.io.File;
import java.util.ArrayList;

public class AlbumDetailFragment extends Fragment {

    private ViewPager viewPager;

    private MenuTabControl navController;

    /**
     * Raw list of file path strings, shared with the pager adapter; a page position is an index
     * into it.
     */
    private ArrayList imagePaths;
    /**
     * Page shown first; it comes from the "index" entry and stays 0 when no bundle is found.
     */
    private int startIndex;


    /**
     * Only file paths are stored, because a Bundle can carry a string list but not File objects;
     * for example, files a, b and c with index 1 open on b.
     */
    public static AlbumDetailFragment newInstance(File[] imageFiles, int index) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();

        ArrayList<String> imagePaths = new ArrayList<String>();
        for (File file : imageFiles) {
            imagePaths.add(file.getPath());
        }

        Bundle args = new Bundle();
        args.putStringArrayList("images", imagePaths);
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is used only when it holds the image list; this fragment itself never writes
        // into the saved state, so a recreated fragment reads its creation arguments.
        Bundle arguments = savedInstanceState;
        if (arguments == null || !arguments.containsKey("images")) {
            arguments = getArguments();
        }
        if (arguments != null) {
            imagePaths = arguments.getStringArrayList("images");
            startIndex = arguments.getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_album_detail, container, false);

        /*
         * Ad Banner
         */
        BannerView bannerView = (BannerView) view.findViewById(R.id.ad_banner_view);
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuTabActivity) {
            MenuTabActivity tabActivity = (MenuTabActivity) activity;
            AdInfo adInfo = tabActivity.getAdInfo();
            if (adInfo != null && adInfo.hasBanner()) {
                // The banner address gets a display=detail query parameter appended, so an address
                // that already has a query keeps it and gains one more pair.
                Uri.Builder builder = Uri.parse(adInfo.getBanner()).buildUpon();
                builder.appendQueryParameter("display", "detail");
                bannerView.loadUrl(builder.toString());
            } else {
                // When there is no ad info with a banner, or the host is another activity, the
                // banner is set to GONE and takes no space.
                bannerView.setVisibility(View.GONE);
            }
        } else {
            bannerView.setVisibility(View.GONE);
        }

        this.viewPager = (ViewPager) view.findViewById(R.id.album_viewpager);

        // 画面サイズを取得
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The screen's pixel size is passed to the adapter as the target size for downsampling
        // decoded images.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        ImagePagerAdapter adapter = new ImagePagerAdapter(requireContext(), imagePaths, outMetrics.widthPixels, outMetrics.heightPixels);

        this.viewPager.setAdapter(adapter);
        // This must follow setAdapter, because the pager ignores a selection while it has no
        // adapter.
        this.viewPager.setCurrentItem(startIndex);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MenuTabActivity) {
            // Under any other host the controller stays null, and then onStart and onStop skip the
            // header changes.
            this.navController = ((MenuTabActivity)activity).getToolbarController();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker.reportAction("アルバム画像拡大画面");

        if (this.navController != null) {
            this.navController.setHeaderRightButton(R.drawable.btn_share, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareCurrentImage(view);
                }
            });
        }
    }

    private void shareCurrentImage(final View view) {
        // On the first share the explanation dialog is shown and the flag is stored before the
        // dialog closes. Its dismiss listener then calls this method again, which now passes this
        // check, so one tap yields the dialog and then the share.
        if (!PrefsHelper.getBoolean(requireContext(), "exp_share")) {
            ShareExplainDialog dialog = ShareExplainDialog.newInstance();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    shareCurrentImage(view);
                }
            });
            dialog.show(getParentFragmentManager(), "ShareExplainDialog");
            PrefsHelper.putBoolean(requireContext(), "exp_share", true);
            return;
        }

        // The current page position indexes straight into imagePaths, because the adapter pages
        // over the same list.
        int position = this.viewPager.getCurrentItem();

        String imagePath = (String) this.imagePaths.get(position);
        File file = new File(imagePath);
        // The file is exposed as a FileProvider content URI under this authority, which must match
        // a provider declared for the app, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(FacebookSdk.getApplicationContext(),
                "com.dordavia.fileprovider",
                file);

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (FileUtils.isMp4(file)) {
                intent.setType("video/*");
                Tracker.reportEvent("アルバム画像拡大画面", "ボタン", "動画シェア", 0L);
            } else {
                intent.setType("image/*");
                Tracker.reportEvent("アルバム画像拡大画面", "ボタン", "画像シェア", 0L);
            }
            intent.putExtra(Intent.EXTRA_TEXT, "#DORDAVIA");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);

            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.Action_Panel_Share));
            startActivity(chooserIntent);

            // This is reached only when startActivity did not throw, so the property records that
            // a chooser actually opened.
            Tracker.setProperty("content_shared", "done");

        } catch (ActivityNotFoundException e) {
            // When no chooser target resolves, the failure is only logged and the tap has no
            // visible effect.
            AppLog.error("AlbumDetailFragment", "onClickShare:" + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.navController != null) {
            // Removes the share button set in onStart, so other screens do not inherit it.
            this.navController.resetHeader();
        }
    }


}
