/*
 * Drives app launch. onCreate shows a splash layout, trims the image, thumbnail and movie caches,
 * and then reads a news_ids value, which starts a version check. Next comes either an update
 * dialog or checkLaunchState, which refreshes an existing login token, goes straight to loading
 * when the app has reached the menu before, or otherwise shows the login screen. showLoading
 * requests a session, and onSessionReady then either opens the menu activity and finishes or
 * offers a retry. The loadingDialog field also acts as the guard that stops a second session
 * request from starting while one is pending.
 */
package com.dordavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import app.config.MediaCache;
import app.config.PrefsHelper;
import app.util.AppLog;
import app.util.Tracker;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.dordavia.facebook.FacebookPermissions;
import com.dordavia.gtm.AppContainerHolder;
import com.dordavia.view.LoadingDialog;

import httpsession.SessionInfo;
import httpsession.SessionManager;

import com.facebook.login.LoginResult;

public class StartActivity extends Activity implements SessionManager.SessionListener {

    /**
     * Non-null exactly while a session request started by showLoading is pending; onSessionReady
     * sets it back to null.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created in onCreate, before any login button is registered; onActivityResult forwards login
     * results to it.
     */
    private CallbackManager callbackManager;

    /**
     * Facebookログイン状態の確認を行う。
     *
     * Facebookのアクセストークンがあれば更新する。
     */
    private void checkLaunchState() {
        // An existing token is refreshed first, and both outcomes move on to showLoading; on
        // failure the profile is also fetched again. The app_start flag, written by openMenu,
        // means the menu was reached on an earlier run, so the login screen is skipped.
        if (null != AccessToken.getCurrentAccessToken()) {
            //トークンの有効期限を伸ばす
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {

                public void OnTokenRefreshFailed(FacebookException exception) {
                    Profile.fetchProfileForCurrentAccessToken();
                    showLoading();
                }

                public void OnTokenRefreshed(AccessToken currentAccessToken) {
                    showLoading();
                }
            });
        } else if (PrefsHelper.getBoolean(this, "app_start")) {
            //未ログイン
            showLoading();
        } else {
            //ログイン画面
            showLoginScreen();
        }
    }

    /**
     * ローディング画面を表示し、処理を進める
     *
     * @return {@code true} 処理を開始した。
     *          {@code false} 処理を開始しない。（ローディング中）
     */
    private boolean showLoading() {
        // The null check stops a second request while one is pending. For example, with a double
        // tap on the register button, the first tap creates the dialog and the second returns
        // false.
        boolean cont = false;
        if (null == loadingDialog) {
            SessionManager.getInstance().requestSessionAsync(this);

            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();

            cont = true;
        }
        return cont;
    }

    /**
     * ログイン画面を表示し、ログイン操作に対応する。
     */
    private void showLoginScreen() {
        // Replaces the splash layout with the login layout, then wires the register option, the
        // login button and the terms notice.
        setContentView(R.layout.activity_start);

        //登録なしのログイン
        findViewById(R.id.cluster_register).setOnClickListener(new View.OnClickListener() {
            // Continuing without an account goes straight to the session request.
            public void onClick(View v) {
                showLoading();
            }
        });

        //Facebookログイン
        LoginButton facebookButton;
        facebookButton = (LoginButton) findViewById(R.id.login_button);
        // No setFragment call is made here, because the activity itself receives onActivityResult
        // and forwards it to callbackManager.
        facebookButton.setReadPermissions(FacebookPermissions.getReadPermissions());
        facebookButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
            public void handleLogin(LoginResult result) {
                // The LoginResult is not read; a successful login simply moves on to the session
                // request.
                showLoading();
            }

            public void onCancel() {
                // no implementation
            }

            public void onSuccess(LoginResult result) {
                handleLogin(result);
            }

            // A login error shows a non-cancelable notice with the token-expired message and then
            // logs the error. The login screen stays, so the user can try again.
            public void onError(FacebookException error) {
                AlertDialog.Builder dialogBuilder;
                dialogBuilder = new AlertDialog.Builder(StartActivity.this);
                dialogBuilder.setTitle(R.string.alert_title_info);
                dialogBuilder.setMessage(R.string.alert_msg_fb_token_expired);
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.setCancelable(false);

                dialogBuilder.create().show();
                AppLog.error("StartActivity", error.getMessage());
            }
        }
                );

        //注意事項
        findViewById(R.id.cluster_terms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder;
                dialogBuilder = new AlertDialog.Builder(StartActivity.this);

                Resources res = getResources();
                StringBuilder builder = new StringBuilder();
                // Builds the same bold-heading HTML notice as the menu screen's terms dialog.
                builder.append("<b>").append(res.getString(R.string.login_annot_note)).append("</b>");
                builder.append("<br>").append(res.getString(R.string.login_annot_note_msg));
                builder.append("<br>").append(res.getString(R.string.login_annot_note_ext)).append("<br>");
                builder.append("<br><b>").append(res.getString(R.string.login_annot_warranty)).append("</b>");
                builder.append("<br>").append(res.getString(R.string.login_annot_warranty_msg));
                builder.append("<br>").append(res.getString(R.string.login_annot_warranty_ext));

                dialogBuilder.setMessage(Html.fromHtml(builder.toString()));
                dialogBuilder.setPositiveButton(res.getString(android.R.string.ok), null);

                dialogBuilder.create().show();
            }
        });
    }

    /**
     * アップデートの確認ダイアログを表示する。
     *
     * @param info バージョンの情報
     */
    private void showUpdateDialog(final VersionInfo info) {
        // The title comes from resources, and the body text comes from info.getExplainText().
        String title = getString(R.string.version_title);
        String msg = info.getExplainText();

        //ダイアログの生成
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);

        //アップデートボタン
        dialogBuilder.setPositiveButton(R.string.version_button_update,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing the button closes the dialog, so it is built and shown again
                        // right away. When hasUpdate() is true there is no cancel button and the
                        // dialog cannot be cancelled, so launch does not continue past this point.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
                        startActivity(intent);

                        //削除禁止で再度表示
                        showUpdateDialog(info);
                    }
                }
                );

        //キャンセルボタン
        if (!info.hasUpdate()) {
            // Only when hasUpdate() returns false can the user close the dialog and move on to
            // checkLaunchState.
            dialogBuilder.setNegativeButton(R.string.version_button_cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            //次の処理へ
                            checkLaunchState();
                        }
                    }
                    );
        }

        //ダイアログを表示
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    /**
     * メニュー画面を表示するため、アクティビティを終了する。
     *
     * @return {@code true} メニュー画面を表示した。
     *          {@code false} 表示しない。（すでに終了処理中）
     */
    private boolean openMenu() {
        boolean cont = false;
        // isFinishing keeps the menu from opening twice if another session result arrives after
        // finish has been called.
        if (!isFinishing()) {
            Intent intent = new Intent(this, MenuTabActivity.class);
            // These flags clear the existing task, so the menu becomes its root and pressing back
            // does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //Intentからの引き継ぎ
            Intent source = getIntent();
            // The launching intent's action is copied over. A data URI's last path segment is
            // passed as the seal id extra; for example, a URI ending in /abc gives abc. Without a
            // data URI, a non-empty url extra is passed on instead.
            if (null != source) {
                intent.setAction(source.getAction());
                Uri data = source.getData();
                if (null != data) {
                    intent.putExtra("com.dordavia.seal_id", data.getLastPathSegment());
                } else {
                    String url = source.getStringExtra("url");
                    if (!TextUtils.isEmpty(url)) {
                        intent.putExtra("com.dordavia.url", url);
                    }
                }
            }

            startActivity(intent);
            overridePendingTransition(R.anim.activity_show_enter,
                    R.anim.activity_noshow_exit);

            //トラッキング
            Tracker.reportEvent("\u672a\u30ed\u30b0\u30a4\u30f3\u753b\u9762",
                    "\u30a2\u30d7\u30ea\u8d77\u52d5",
                    (null != AccessToken.getCurrentAccessToken())
                            ? "Facebook\u30ed\u30b0\u30a4\u30f3\u6e08\u307f"
                            : "Facebook\u672a\u30ed\u30b0\u30a4\u30f3",
                    0L);

            cont = true;

            // Saved so that later launches without a token skip the login screen and go straight
            // to loading.
            PrefsHelper.putBoolean(this, "app_start", true);

            // Finishing after startActivity removes this start screen.
            finish();
        }
        return cont;
    }

    /**
     * お知らせ対象のID一覧を読み込む。
     *
     * 完了に伴い、アップデート確認およびログイン状態の参照を行う。
     */
    private void loadNewsIds() {
        // Launch waits for the news_ids value before the version check starts. The value is cast
        // to String, so the holder has to deliver a string or null.
        AppContainerHolder containerHolder = AppContainerHolder.getInstance();
        containerHolder.getStringValue("news_ids",
                new AppContainerHolder.ValueCallback() {
            @Override
            public void onValue(Object value) {
                onNewsIds((String) value);
            }

            public void onNewsIds(String newsIds) {
                //アップデート確認
                VersionChecker checker = new VersionChecker();
                checker.fetchVersionInfo(StartActivity.this,
                        new VersionChecker.VersionCallback() {
                    @Override
                    public void onResult(VersionInfo info) {
                        // A null VersionInfo means no dialog is needed, and launch continues with
                        // the login check.
                        if (null != info) {
                            showUpdateDialog(info);
                        } else {
                            //次の処理へ
                            checkLaunchState();
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onSessionReady(SessionInfo session) {
        //ダイアログを消す
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // An auth value of 0 opens the menu. Anything else, including a null session, shows a
        // non-cancelable dialog whose retry button calls showLoading.
        if ((null != session) && (0 == session.getAuth())) {
            //認証完了
            openMenu();
        } else {
            String msg = (null != session) ? session.getMessage() : null;

            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.alert_title_info);
            if ((null == msg) || msg.isEmpty()) {
                dialogBuilder.setMessage(R.string.alert_msg_auth_failed);
            } else {
                dialogBuilder.setMessage(msg);
            }
            dialogBuilder.setPositiveButton(R.string.alert_button_retry,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            showLoading();
                        }
                    });
            dialogBuilder.setCancelable(false);

            dialogBuilder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the login button's callback receive the result of the login flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.debug("StartActivity", "onCreate");

        // The splash layout stays until showLoginScreen replaces it or openMenu finishes the
        // activity.
        setContentView(R.layout.activity_splash);

        //キャッシュの整理
        MediaCache.getInstance(this, "image").trimCache();
        MediaCache.getInstance(this, "thumb").trimCache();
        MediaCache.getInstance(this, "movie").trimCache();

        //Facebook SDK
        callbackManager = CallbackManager.Factory.create();

        //次の処理へ
        loadNewsIds();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLog.debug("StartActivity", "onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppLog.debug("StartActivity", "onStart");

        //トラッキング
        Tracker.reportAction("\u672a\u30ed\u30b0\u30a4\u30f3\u753b\u9762");
    }
}
