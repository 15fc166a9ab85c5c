/*
 * Shows the page at ServerUrls.socialsUrl in a WebView that has JavaScript on and a custom user
 * agent. Pull-to-refresh reloads that page, and a button opens a fixed Instagram tag page in
 * another app. The inflated view is kept in rootView and returned on later onCreateView calls, so
 * the WebView, its listeners and the first page load are set up once per fragment instance.
 */
package app.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.DeviceUtils;
import app.util.Tracker;

import com.dordavia.R;
import com.dordavia.view.LoadingDialog;

public class HomeFragment extends Fragment {
    private boolean needsReload;
    private Button instagramButton;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every onCreateView call, including those that return the cached view.
        Tracker.reportAction("ホーム画面");

        new LoadingDialog(getContext());
        needsReload = false;

        // Returns here skip all setup below, so a recreated view shows the already loaded page
        // without reloading it.
        if (rootView != null) {
            return rootView;
        }
        // With a null parent, the root's XML layout parameters are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.home, null);

        final WebView webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(DeviceUtils.buildUserAgent(getContext()));

        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();

                // reload() is asynchronous, so the spinner is cleared at once rather than when the
                // page finishes.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        final Button buttonTest = (Button) rootView.findViewById(R.id.test);
        instagramButton = (Button) rootView.findViewById(R.id.instagramFollow);
        // Hands the fixed tag URL to whichever installed app accepts browsable VIEW intents.
        instagramButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse("https://www.instagram.com/explore/tags/sampleapp/");
                intent.setData(uri);
                startActivity(intent);
            }
        });

        // The test button starts hidden, so its reload listener runs only if the button is made
        // visible elsewhere.
        buttonTest.setVisibility(View.GONE);
        buttonTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needsReload = false;
                webView.reload();
            }
        });

        // socialsUrl is read once, here, and must already be set by ServerUrls.refreshUrls; later
        // refreshes do not reach this already-built view.
        webView.loadUrl(ServerUrls.socialsUrl);

        return rootView;
    }
}
