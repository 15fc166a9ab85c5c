/*
 * Builds the menu screen. It shows the current profile name and the session's point count, opens
 * guide, manual, terms and privacy pages inside the host tab activity, offers a login button, and
 * opens a diagnosis dialog after rapid taps on the version label. onCreate prepares the callback
 * manager and loading dialog, which onCreateView and the lifecycle methods rely on. onResume and a
 * successful login both request a session through SessionManager, and the answer arrives in
 * onSessionReady. A broadcast receiver, registered in onCreateView and removed in onDestroyView,
 * refreshes the summary whenever the session update action is broadcast.
 */
package com.dordavia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.config.ServerUrls;
import app.config.TitledWebFragment;
import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.Tracker;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.dordavia.facebook.FacebookPermissions;
import com.dordavia.view.LoadingDialog;

import diagnosis.DeviceDiagnosisDialogFragment;

import httpsession.SessionInfo;
import httpsession.SessionManager;

import com.facebook.login.LoginResult;

public class MenuFragment extends Fragment implements SessionManager.SessionListener {

    /**
     * Created in onCreate. It is shown while a session request is running and dismissed in
     * onSessionReady.
     */
    private LoadingDialog loadingDialog;

    private TextView userNameView;
    private TextView pointsView;

    /**
     * Receives the login result that onActivityResult forwards and passes it to the callback
     * registered on the login button.
     */
    private CallbackManager callbackManager;

    /**
     * Tap state for the version label. tapCount counts the taps in the current series, and
     * lastTapTime marks when that series began.
     */
    private int tapCount;
    private long lastTapTime;

    /**
     * Registered at the end of onCreateView and unregistered in onDestroyView, which matches the
     * lifetime of the text views that refreshSummary writes to.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dordavia.net.update_session".equals(intent.getAction())) {
                refreshSummary();
            }
        }
    };

    /**
     * 概要データを更新する。
     */
    private void refreshSummary() {
        //名前
        Profile fbprofile = Profile.getCurrentProfile();
        // Without a loaded profile, a placeholder name is shown. If an access token exists, the
        // profile is fetched so that a later refresh can show the name.
        if (null != fbprofile) {
            userNameView.setText(fbprofile.getName());
        } else {
            userNameView.setText("----------");
            //プロフィールを再取得する
            if (null != AccessToken.getCurrentAccessToken()) {
                Profile.fetchProfileForCurrentAccessToken();
            }
        }

        //利用ポイント
        SessionInfo session = SessionManager.getInstance().getSession();
        // With no session yet, the label shows zero points rather than keeping an earlier value.
        if (null != session) {
            pointsView.setText(String.valueOf(session.getTicket()));
        } else {
            pointsView.setText("0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        userNameView = (TextView) view.findViewById(R.id.fb_user_name);

        pointsView = (TextView) view.findViewById(R.id.points);

        //注意事項ダイアログ
        view.findViewById(R.id.cluster_terms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder;
                dialogBuilder = new AlertDialog.Builder(requireContext());
                Resources res = getResources();
                // Builds a small HTML text with two bold headings, each followed by its message
                // and extra line; Html.fromHtml turns it into styled text for the dialog.
                StringBuilder builder = new StringBuilder();
                builder.append("<b>").append(res.getString(R.string.login_annot_note)).append("</b>");
                builder.append("<br>").append(res.getString(R.string.login_annot_note_msg));
                builder.append("<br>").append(res.getString(R.string.login_annot_note_ext)).append("<br>");
                builder.append("<br><b>").append(res.getString(R.string.login_annot_warranty)).append("</b>");
                builder.append("<br>").append(res.getString(R.string.login_annot_warranty_msg));
                builder.append("<br>").append(res.getString(R.string.login_annot_warranty_ext));

                dialogBuilder.setMessage(Html.fromHtml(builder.toString()));
                // A null listener on the OK button just closes the dialog.
                dialogBuilder.setPositiveButton(res.getString(android.R.string.ok), null);

                dialogBuilder.create().show();
            }
        });

        //ガイドボタンの表示制御
        View helpButton = view.findViewById(R.id.help_howto);
        // On a Japanese-language device, the how-to button and its separator are taken out of the
        // layout and the click listener is cleared. Otherwise both are shown, and the button opens
        // the processes page.
        if (DeviceUtils.isJapanese(getActivity())) {
            //国内では無効。ボタンと区切りを非表示とする。
            helpButton.setVisibility(View.GONE);
            helpButton.setOnClickListener(null);

            view.findViewById(R.id.help_howto_sep).setVisibility(View.GONE);
        } else {
            //撮り方
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FragmentActivity parentActivity = getActivity();
                    // Navigation works only inside MenuTabActivity, whose toolbar controller
                    // pushes the web fragment. In any other host the tap does nothing, and no
                    // tracking event is sent either.
                    if (parentActivity instanceof MenuTabActivity) {
                        ((MenuTabActivity) parentActivity)
                                .getToolbarController()
                                .pushFragment(TitledWebFragment.newInstanceWithPageTitle(ServerUrls.processesUrl),
                                        "WebContentFragment",
                                        MenuTabControl.TransitionType.PUSH);

                        //トラッキング
                        Tracker.reportEvent("\u30e1\u30cb\u30e5\u30fc\u753b\u9762",
                                "\u30dc\u30bf\u30f3",
                                "\u64ae\u308a\u65b9", 0L);
                    }
                }
            });

            view.findViewById(R.id.help_howto_sep).setVisibility(View.VISIBLE);
        }

        //使い方
        view.findViewById(R.id.help_howto_general).setOnClickListener(
                new View.OnClickListener() {
            // Follows the same pattern as the how-to button, with the manual URL. The terms and
            // privacy policy listeners below differ only in URL and tracking label.
            public void onClick(View v) {
                FragmentActivity parentActivity = getActivity();
                if (parentActivity instanceof MenuTabActivity) {
                    ((MenuTabActivity) parentActivity)
                            .getToolbarController()
                            .pushFragment(TitledWebFragment.newInstanceWithPageTitle(ServerUrls.manualUrl),
                                    "WebContentFragment",
                                    MenuTabControl.TransitionType.PUSH);

                    //トラッキング
                    Tracker.reportEvent("\u30e1\u30cb\u30e5\u30fc\u753b\u9762",
                            "\u30dc\u30bf\u30f3",
                            "\u4f7f\u3044\u65b9", 0L);
                }
            }
        });

        //規約
        view.findViewById(R.id.help_terms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentActivity parentActivity = getActivity();
                if (parentActivity instanceof MenuTabActivity) {
                    ((MenuTabActivity) parentActivity)
                            .getToolbarController()
                            .pushFragment(TitledWebFragment.newInstanceWithPageTitle(ServerUrls.termsUrl),
                                    "WebContentFragment",
                                    MenuTabControl.TransitionType.PUSH);

                    //トラッキング
                    Tracker.reportEvent("\u30e1\u30cb\u30e5\u30fc\u753b\u9762",
                            "\u30dc\u30bf\u30f3",
                            "\u898f\u7d04", 0L);
                }
            }
        });

        //プライバシーポリシー
        view.findViewById(R.id.help_privacy_policy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentActivity parentActivity = getActivity();
                if (parentActivity instanceof MenuTabActivity) {
                    ((MenuTabActivity) parentActivity)
                            .getToolbarController()
                            .pushFragment(TitledWebFragment.newInstanceWithPageTitle(ServerUrls.privacyPolicyUrl),
                                    "WebContentFragment",
                                    MenuTabControl.TransitionType.PUSH);

                    //トラッキング
                    Tracker.reportEvent("\u30e1\u30cb\u30e5\u30fc\u753b\u9762",
                            "\u30dc\u30bf\u30f3",
                            "\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc\u30dd\u30ea\u30b7\u30fc", 0L);
                }
            }
        });

        //ログイン/ログアウト
        LoginButton facebookButton;
        // Read permissions come from FacebookPermissions. setFragment makes the login flow deliver
        // its result to this fragment's onActivityResult, which forwards it to callbackManager.
        facebookButton = (LoginButton) view.findViewById(R.id.login_button);
        facebookButton.setReadPermissions(FacebookPermissions.getReadPermissions());
        facebookButton.setFragment(this);
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // After a login, the session is requested again with this fragment as the listener.
            // The loading dialog stays up until onSessionReady dismisses it.
            public void handleLogin(LoginResult result) {
                //ダイアログを表示
                loadingDialog.show();
                //Facebookログイン後は認証を再実行する
                SessionManager.getInstance().requestSessionAsync(MenuFragment.this);

                //トラッキング
                Tracker.reportEvent("\u30e1\u30cb\u30e5\u30fc\u753b\u9762",
                        "\u30dc\u30bf\u30f3",
                        "Facebook\u30ed\u30b0\u30a4\u30f3", 0L);
            }

            public void onCancel() {
                // no implementation
            }

            // Success is handed to handleLogin; the LoginResult itself is not read.
            public void onSuccess(LoginResult result) {
                handleLogin(result);
            }

            // Login errors are only logged; no dialog is shown.
            public void onError(FacebookException error) {
                AppLog.error("MenuFragment", error.getMessage());
            }
        });

        //バージョン情報
        String appVerName = DeviceUtils.getAppVersion(requireContext());
        // In debug mode, DEV is placed directly in front of the version name before it is
        // formatted into the label text.
        if (ServerUrls.isDebugMode()) {
            appVerName = "DEV" + appVerName;
        }
        TextView appVersionView = (TextView) view.findViewById(R.id.app_version);
        appVersionView.setText(String.format(getString(R.string.settings_app_version), appVerName));
        appVersionView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        final long TAP_INTERVAL = 2000L;
                        // More than 2000 ms since lastTapTime starts a new series: the count
                        // resets and lastTapTime moves to now. Later taps do not update
                        // lastTapTime, so all ten must land within two seconds of the series'
                        // first tap. Taps at 0, 200 and so on up to 1800 ms reach 10 on the tenth
                        // tap, while a tap at 2100 ms restarts the count at 1. Since lastTapTime
                        // starts at 0, the very first tap always starts a series.
                        if (TAP_INTERVAL < (System.currentTimeMillis() - lastTapTime)) {
                            //一定時間以上空いたとき、カウントをクリアする
                            tapCount = 0;
                            lastTapTime = System.currentTimeMillis();
                        }
                        tapCount++;

                        if (10 <= tapCount) {

                            //診断情報の表示
                            DeviceDiagnosisDialogFragment diagnosis;
                            diagnosis = new DeviceDiagnosisDialogFragment();
                            diagnosis.show(getParentFragmentManager(),
                                    DeviceDiagnosisDialogFragment.class.getSimpleName());

                            // The count resets once the dialog opens but lastTapTime does not, so
                            // ten more taps inside the same two-second window would open it again.
                            tapCount = 0;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        //セッション受信
        IntentFilter sessionFilter;
        sessionFilter = new IntentFilter();
        sessionFilter.addAction("com.dordavia.net.update_session");
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        requireContext().registerReceiver(sessionReceiver, sessionFilter,
                Context.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView. Each view creation registers once, so each
        // destruction unregisters once.
        requireContext().unregisterReceiver(sessionReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // On every resume, an existing session only refreshes the summary. Without one, the
        // loading dialog is shown and a session is requested, and the result arrives in
        // onSessionReady.
        super.onResume();

        //画面表示時にセッションが無いとき、認証して表示を更新する
        if (null != SessionManager.getInstance().getSession()) {
            refreshSummary();
        } else {
            loadingDialog.show();
            SessionManager.getInstance().requestSessionAsync(this);
        }
    }

    @Override
    public void onStart() {
        // Reports the screen action to Tracker each time the fragment starts.
        super.onStart();

        //トラッキング
        Tracker.reportAction("\u30e1\u30cb\u30e5\u30fc\u753b\u9762");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSessionReady(SessionInfo session) {
        //ダイアログを消す
        loadingDialog.dismiss();

        // An auth value of 0 counts as success. A null session or any other value shows a
        // non-cancelable dialog whose only button retries the request, so the user stays in this
        // loop until authentication succeeds.
        if ((null != session) && (0 == session.getAuth())) {
            //認証完了
            refreshSummary();
        } else {
            String msg = (null != session) ? session.getMessage() : null;

            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(requireContext());
            dialogBuilder.setTitle(R.string.alert_title_info);
            // The session's own message is used when present; a null or empty message falls back
            // to the generic auth-failure text.
            if ((null == msg) || msg.isEmpty()) {
                dialogBuilder.setMessage(R.string.alert_msg_auth_failed);
            } else {
                dialogBuilder.setMessage(msg);
            }
            dialogBuilder.setPositiveButton(R.string.alert_button_retry,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            loadingDialog.show();
                            SessionManager.getInstance().requestSessionAsync(MenuFragment.this);
                        }
                    });
            dialogBuilder.setCancelable(false);

            dialogBuilder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.debug("MenuFragment", "onActivityResult requestCode:" + requestCode
                                 + " resultCode:" + resultCode + " data:" + data);

        // Without this forwarding, the callback registered on the login button is never called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so callbackManager and loadingDialog already exist when the
        // login callback is registered and when onResume shows the dialog.
        super.onCreate(savedInstanceState);

        //Facebook SDK
        callbackManager = CallbackManager.Factory.create();

        //インジケータ
        loadingDialog = new LoadingDialog(getActivity());
    }
}
