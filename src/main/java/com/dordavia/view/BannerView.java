/*
 * Hosts a single WebView in a FrameLayout to show a banner page, keeping the WebView centered at a
 * 4:1 width-to-height ratio that fits inside this view. JavaScript is enabled and the user agent
 * comes from DeviceUtils. Every navigation the page starts is handed to an external VIEW intent
 * instead of loading in the WebView, and load errors reported with a request replace the page with
 * about:blank. onLayout recomputes the WebView size through computeBounds on each layout pass.
 */
package com.dordavia.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.util.AppLog;
import app.util.DeviceUtils;

/**
 * ウェブサイトの表示を行うWebViewを元にしたカスタムビュー
 *
 * 外部ブラウザへ処理を委譲するためのWebViewClientを実装している
 * 属性に合わせてWebViewのサイズを変更するようにしている
 */
public class BannerView extends FrameLayout {

    private WebView webView;
    /**
     * Reused on every layout pass; Gravity.CENTER keeps the resized WebView centered in the frame.
     */
    private FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);

    public BannerView(Context context) {
        super(context);
        this.setupWebView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupWebView();
    }

    /**
     * 表示する広告に合わせて、WebViewのサイズを決定する
     * @param ratio WebViewの表示比
     */
    private Rect computeBounds(float ratio) {
        // A zero or negative ratio gives no bounds, and onLayout then leaves the WebView size
        // unchanged.
        if(0.0f >= ratio) {
            return null;
        }

        // 縦幅の決定
        int height = this.getHeight();
        float h = height;

        // 横幅の決定
        float w = this.getWidth() / ratio;
        h = Math.min(w, h);

        return new Rect(0, 0, (int) (h * ratio), (int) (h));
    }

    /**
     *
     * WebViewの設定
     *
     * アクセス先URLは外部ブラウザで開く
     * ユーザーエージェントの設定を行う
     * ロード時のエラーでは空のページを表示する
     *
     */
    private void setupWebView() {
        this.webView = new WebView(this.getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(DeviceUtils.buildUserAgent(this.getContext()));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            /**
             *
             * 指定したURLの広告を取得できない場合も、画面上にエラーを表示せず、
             * 空のページを表示するように実装している
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Replaces the failed page with a blank one so that no error page is shown.
                view.loadUrl("about:blank");
            }

            /**
             *
             * 指定したURLの広告を外部ブラウザで開くように実装している
             *
             * @param view
             * @param url
             * @return
             */
            @Override public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Because this method returns true, the WebView never navigates by itself. If no
                // app can handle the intent, the error is only logged.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    BannerView.this.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLog.e("BannerView", "shouldOverrideUrlLoading:" + e.getMessage());
                }
                return true;
            }
        });
        this.addView(webView);
    }

    // URLを指定して、表示したいページを読み込む
    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Webページが縦横比 4:1 になるように表示サイズを決定する

        Rect bounds = this.computeBounds(4.0f);
        if (null == bounds)
            return;

        this.webLayoutParams.width = bounds.width();
        this.webLayoutParams.height = bounds.height();
        this.webView.setLayoutParams(this.webLayoutParams);
    }
}
