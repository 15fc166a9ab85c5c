/*
 * Loads a URL into a WebView, as a GET or as a POST of form data. A loading overlay is shown while
 * a page loads, and an error view appears on a load error or after 30 seconds without finishing;
 * tapping the error view retries. onCreate reads url and postData from the arguments, and
 * onCreateView builds the WebView and then either restores saved state or loads. WebViewClient
 * callbacks drive the overlay and timeout and call protected hooks that subclasses override. Every
 * link click is kept out of the WebView: shouldOverrideLoad may claim it, mailto links open
 * InquiryForm, and all others go to an ACTION_VIEW intent.
 */
package app.config;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.Tracker;

import com.dordavia.InquiryForm;
import com.dordavia.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebFragment extends Fragment implements Handler.Callback {

    /**
     * Raw HashMap whose entries loadUrl turns into a POST body; it is null when the arguments
     * carry none.
     */
    protected HashMap postData;
    protected String url;
    protected WebView webView;
    /**
     * Bound to the looper of the thread that builds the fragment. Message what 0 is the page-load
     * timeout that handleMessage acts on.
     */
    private Handler timeoutHandler = new Handler(this);
    private View errorView;
    private View loadingView;

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("com.dordavia.url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("WebFragment", "onCreateView");

        View rootView = inflater.inflate(R.layout.webview, null);

        // A view recreated from the back stack replaces the previous WebView, which is released.
        if (webView != null) {
            webView.destroy();
        }
        webView = (WebView) rootView.findViewById(R.id.webView);

        // errorView holds the view with id swipe_refresh. It stays hidden until showErrorView, and
        // a tap hides it and retries the current url and postData.
        errorView = rootView.findViewById(R.id.swipe_refresh);
        errorView.setVisibility(View.INVISIBLE);
        errorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                errorView.setVisibility(View.INVISIBLE);
                loadUrl(url, postData);
            }
        });
        // The loading overlay is added as a child of the WebView and fills it, so it covers the
        // page while loading.
        loadingView = inflater.inflate(R.layout.loading, null);
        loadingView.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.addView(loadingView, layout);

        WebSettings settings = webView.getSettings();
        // Cached copies are used whenever present, regardless of expiry, and the network is used
        // only on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(DeviceUtils.buildUserAgent(getActivity()));
        webView.setVerticalScrollbarOverlay(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                loadingView.setVisibility(View.INVISIBLE);
                // Cancels the pending timeout, so a finished page never triggers the error view.
                timeoutHandler.removeMessages(0);

                onPageLoaded(view, pageUrl);

                // Compares against the fragment's starting url, not the page argument. When they
                // match, history is cleared, so goBackIfPossible cannot step back past the
                // starting page.
                if(!TextUtils.isEmpty(url) && url.equals(pageUrl)) {
                    webView.clearHistory();
                }
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);

                // Removing before sending keeps at most one timeout pending. Each page start
                // restarts the 30000 ms window, and if no finish arrives in time, handleMessage
                // stops loading and shows the error view.
                timeoutHandler.removeMessages(0);
                timeoutHandler.sendEmptyMessageDelayed(0, 30000L);

                onPageStartedHook(view, pageUrl, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorView();
                onReceivedErrorHook(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean overrideFlag = false;

                overrideFlag = shouldOverrideLoad(webView, url);

                // true from shouldOverrideLoad means a subclass already handled the link, so
                // nothing else happens here.
                if (overrideFlag) {
                    // すでに処理済み
                } else if (MailTo.isMailTo(url)) {
                    // mailto に対しては内部処理
                    Intent intent = new Intent(getContext(), InquiryForm.class);
                    // The whole mailto URL string is passed as the extra, not just the address
                    // part.
                    intent.putExtra("com.dordavia.mail_address", url);
                    startActivity(intent);
                } else {
                    Uri mUri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles the link; the page stays as it is.
                    }
                }

                // Always returning true means the WebView never follows a clicked link itself;
                // only loadUrl, postUrl, reload and history moves change its page.
                return true;
            }

        });

        if (savedInstanceState != null) {
            // Restoring brings back the saved back-forward list instead of loading again, so
            // postData is not posted a second time.
            webView.restoreState(savedInstanceState);
        }  else {
            // With an empty url, nothing is loaded and the WebView stays blank.
            if (!TextUtils.isEmpty(this.url)) {
                loadUrl(this.url, postData);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the pending timeout keeps handleMessage from running against a destroyed
        // WebView.
        timeoutHandler.removeMessages(0);
        if (webView != null) {
            ViewParent parent = webView.getParent();
            // The WebView is detached from its parent before it is destroyed; a WebView that has
            // no parent is not destroyed here.
            if (parent != null) {
                ((ViewGroup)parent).removeView(webView);
                webView.destroy();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back-forward list in outState, which onCreateView later passes to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("WebFragment", "onStart");

        Tracker.reportAction("Web表示画面");
    }

    /**
     * Returns false when there is no history, so the caller can handle the back press itself.
     */
    public boolean goBackIfPossible() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Returns false when no view has been created yet, and true once a GET or POST has been
     * issued.
     */
    public boolean loadUrl(String url, HashMap postData) {
        if (webView == null) {
            return false;
        }
        if (postData == null || postData.isEmpty()) {
            webView.loadUrl(url);
        } else {
            // Entries are joined as key=value with "&", in HashMap iteration order, using toString
            // text without encoding; for example, {a=1, b=x} gives "a=1&b=x" or "b=x&a=1". A null
            // value is written as "null". The bytes use the platform default charset.
            StringBuilder postDataString = new StringBuilder();

            for (Map.Entry entry : (Set<Map.Entry>)postData.entrySet()) {
                if (postDataString.length() != 0) {
                    postDataString.append("&");
                }
                postDataString.append(entry.getKey());
                postDataString.append("=");
                postDataString.append(entry.getValue());
            }

            webView.postUrl(url, postDataString.toString().getBytes());
        }
        return true;
    }

    /**
     * Called after each page finishes, once the overlay is hidden and before any history clearing.
     * Empty by default; TitledWebFragment overrides it.
     */
    protected void onPageLoaded(WebView view, String url) {

    }

    /**
     * Returning true tells the WebViewClient that the link was handled, which skips the mailto and
     * ACTION_VIEW handling.
     */
    protected boolean shouldOverrideLoad(WebView webview, String url) {
        return false;
    }

    /**
     * Called after the overlay is shown and the timeout is restarted.
     */
    protected void onPageStartedHook(WebView view, String url, Bitmap favicon) {

    }

    /**
     * Called after the error view has been made visible.
     */
    protected void onReceivedErrorHook(WebView view, int errorCode, String description, String failingUrl) {

    }

    /**
     * Used both by onReceivedError and by the timeout in handleMessage.
     */
    protected void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages other than what 0 return false, so Handler falls through to its own
        // handleMessage.
        if (msg.what == 0) {
            webView.stopLoading();
            showErrorView();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("WebFragment", "onCreate");

        // The arguments come from newInstance or from the subclass factories. postData is null
        // when a factory did not store it.
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("com.dordavia.url");
            postData = (HashMap) args.getSerializable("com.dordavia.postData");
        }
    }
}
