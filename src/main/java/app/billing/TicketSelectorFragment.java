/*
 * Shows a dialog with a web page where the user picks a product, and passes the chosen id back to
 * Java. onCreateView builds the WebView, attaches a page client that drives the progress bar and
 * closes the dialog on load errors, and registers a PurchaseBridge that page scripts call. The
 * bridge hands the first non-empty id to the SelectionListener on the UI thread. The WebView's
 * state is saved into and restored from the fragment's instance bundle, and the view is destroyed
 * in onDestroy.
 */
package app.billing;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import app.config.ServerUrls;
import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.Tracker;
import com.dordavia.R;

public class TicketSelectorFragment extends DialogFragment {

    /**
     * Receives the product id chosen on the page, on the UI thread and at most once per bridge
     * instance.
     */
    public interface SelectionListener {
        void onProductSelected(TicketSelectorFragment sender, String productId);
    }

    /**
     * Exposed to page scripts under the name "dordavia"; its methods run on a WebView background
     * thread, not the UI thread.
     */
    public class PurchaseBridge {

        /**
         * Latched by the first accepted id and never cleared, so later calls from the page do
         * nothing for this bridge.
         */
        private String productId;

        @JavascriptInterface
        public void setProductId(String id) {
            AppLog.log("TicketSelector", "setProduct id:" + id);
            // A null or empty id, or any call after one id was accepted, is only logged.
            if (productId == null && id != null && id.length() > 0) {
                productId = id;
                // Hands off to the UI thread because the bridge method runs on a WebView
                // background thread; the field is read there, not captured.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no listener set at this moment, nothing is delivered or tracked,
                        // yet the id stays latched.
                        if (listener != null) {
                            listener.onProductSelected(TicketSelectorFragment.this, productId);
                            Tracker.reportEvent("コイン購入ポップアップ", "ボタン", productId, 0L);
                        }
                    }
                });
            }
        }
    }

    private SelectionListener listener;
    private WebView webView;
    private ProgressBar progressBar;
    private PurchaseBridge bridge;

    // creates the view holding the ticket selection web page
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log("TicketSelector", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_tiket_selector, container, false);
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // size the layout to the display
        int width = display.getWidth();
        int height = display.getHeight();
        // Minimum size equals the full display width and height, so the inflated root is laid out
        // at least that large.
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);

        // setup the close button
        Button btn = (Button) view.findViewById(R.id.close_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Starts hidden; onPageStarted shows it and onPageFinished hides it for each load.
        progressBar.setVisibility(View.INVISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setUserAgentString(DeviceUtils.buildUserAgent(requireContext()));

        webView.setVerticalScrollbarOverlay(true);
        webView.setBackgroundColor(0xff222222);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {
                // Any load error shows a short toast and closes the dialog.
                Toast.makeText(getActivity(), R.string.err_unable_to_load_page, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // in debug mode proceed despite SSL errors
                if (ServerUrls.isDebugMode()) {
                    handler.proceed();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
        // A new bridge is made for each created view, so a recreated dialog starts with no id
        // latched.
        bridge = new PurchaseBridge();
        webView.addJavascriptInterface(bridge, "dordavia");

        // either setup the web page to the state we previously left it or load the page
        if (savedInstanceState != null) {
            // Restores the page and history stored by onSaveInstanceState instead of loading the
            // start URL again.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(ServerUrls.ticketSelectUrl);
        }

        return view;
    }

    // releases the web view
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log("TicketSelector", "onDestroy");
        // webView is assigned only in onCreateView, so this relies on the view having been created
        // first.
        webView.destroy();
    }

    // stores the web view state in the bundle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreateView, which runs whenever a saved bundle is passed
        // in.
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.log("TicketSelector", "onStart");
    }

    /**
     * Must be set before the page reports a choice, because the bridge reads it only once, when it
     * fires.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }
}
