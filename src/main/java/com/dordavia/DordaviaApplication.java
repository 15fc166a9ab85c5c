/*
 * Sets up logging, server URLs, analytics, messaging and the HTTP session once per process, when
 * the application is created. The two analytics objects are exposed through static getters that
 * return null until onCreate has run. It also keeps a per-install random ID in preferences. It
 * offers two ways to send the user back to the start screen with the task cleared, and one of them
 * also drops the session.
 */
package com.dordavia;

import app.config.PrefsHelper;
import app.config.ServerUrls;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dordavia.gtm.AppContainerHolder;

import httpsession.ContextHolder;
import httpsession.SessionManager;

import app.util.AppLog;

import java.util.UUID;

/**
 * アプリのApplicationクラス
 */
public class DordaviaApplication extends Application {

	/** トラッカー（アナリティクス）シングルトン */
	private static Tracker tracker;

	/** アナリティクス（Firebase） */
	private static FirebaseAnalytics analytics;

	/**
	 * アナリティクス（Firebase）を取得する
	 */
	public static synchronized FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	/**
	 * トラッカー（アナリティクス）を取得する
	 */
	public static synchronized Tracker getTracker() {
		return tracker;
	}
	
	/**
	 * ライブラリ初期化
	 */
	private void initServices() {
		AppLog.init(this);

		ServerUrls.refreshUrls(this);
		
		/* Trackerの初期化 */
		String trackingId = "UA-XXXXXXXX-X";
		tracker = GoogleAnalytics.getInstance(this).newTracker(trackingId);
		tracker.enableExceptionReporting(true);
		tracker.enableAutoActivityTracking(true);

		/* アナリティクス（Firebase）の初期化 */
		analytics = FirebaseAnalytics.getInstance(this);

		AppContainerHolder.getInstance().setContext(this);

		FacebookSdk.sdkInitialize(this);

		/* ContextHolder を初期化する */
		ContextHolder contextHolder = ContextHolder.getInstance();
		contextHolder.init(this);
		
		/* 端末の ID を取得する。無ければ生成して保存する */
		String uuid = PrefsHelper.getString(this, "uuid");
		// The ID is generated only when preferences hold none, so later launches reuse the stored
		// value.
		if (uuid == null) {
			/* UIDを生成する */
			uuid = UUID.randomUUID().toString();
			/* UIDを保存する */
			PrefsHelper.putString(this, "uuid", uuid);
		}

		/* SessionManagerを初期化する */
		SessionManager sessionManager = SessionManager.getInstance();
		sessionManager.init(this);

		/* アプリ起動時にシェアをOFFに戻す */
		PrefsHelper.putBoolean(this, "exp_share", false);
		
		AppLog.log("DordaviaApplication", "initialize uuid:" + uuid);
}
	
	/**
	 * セッションをクリアし、起動画面から始め直す。
	 */
	public void restartFromStart() {
		SessionManager manager = SessionManager.getInstance();
		manager.clearSession();

		// Clears the stored app_start flag besides the session, unlike goToStart, which leaves
		// both in place.
		PrefsHelper.putBoolean(this, "app_start", false);

		Intent i = new Intent(this, StartActivity.class);
		// NEW_TASK is needed because an Application context has no task of its own; CLEAR_TASK
		// drops the activities already in the task so StartActivity becomes its only screen.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	/**
	 * 起動画面に戻す。
	 */
	public void goToStart() {
		Intent i = new Intent(this, StartActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		initServices();
		FirebaseMessaging.getInstance()
				.getToken()
				.addOnCompleteListener(task -> {
					// A failed token fetch is only logged; on success the token itself is not
					// stored or sent anywhere here.
					if (!task.isSuccessful()) {
						AppLog.logError("DordaviaApplication", "Fetching FCM registration token failed" + task.getException());
						return;
					}
					Log.i("测试", "deviceToken received");
				});
	}
}
