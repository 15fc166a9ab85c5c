/*
 * Main tabbed screen that sets up the header buttons, loads the ad and news info in the
 * background, and opens the ID input form either on request or from an incoming view intent
 * carrying a seal ID. The info is fetched in onStart at most once every three hours and arrives
 * through onLoaded, which stores it and shows or hides the news button. The form is found by its
 * fragment tag, which both the search button and the back key use to close an open form instead of
 * adding a second one.
 */
package com.dordavia;

import app.config.AdInfo;
import app.config.PurigaIdFragment;
import app.config.ServerUrls;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import dialog.WebDialogFragment;

import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.Tracker;

import java.util.ArrayList;

/**
 * タブ形式のメイン画面
 */
public class MenuTabActivity extends FragmentActivity implements InfoLoader.InfoListener {
	
	/** ダウンロード情報監視間隔 */
	private static final long PERIOD_MILS = 3 * 3600 * 1000; // 3時間

	/** ヘッダー、フッターの制御クラス */
	private MenuTabControl toolBarCtrl;
	
	/** ダウンロード情報 */
	private AdInfo adInfo;
	
	/** 最終通信時刻（ダウンロード情報） */
	private long lastCheckTime = 0;
	
	/**
	 * 外部URLを開く
	 * @param url
	 */
	private void openUrl(String url) {
		// Dordavia URLs open in the embedded browser; all others go to an external app through
		// ACTION_VIEW.
		if (ServerUrls.isOwnServerUrl(url)) {
			/* 埋め込みWebBrowser（Activity:BrowserActivity）を起動する */
			Uri uri = Uri.parse(url);
			Intent i = new Intent(this, BrowserActivity.class);
			i.setData(uri);
			startActivity(i);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
	}
	
	public MenuTabControl getToolbarController() {
		return toolBarCtrl;
	}

	/**
	 * ダウンロード情報を取得する
	 * @return ダウンロード情報
	 */
	public AdInfo getAdInfo() {
		return adInfo;
	}
	
	/**
	 * ID入力画面を表示する（表示中の場合は閉じる）
	 */
	public void showPurigagetForm() {
		// The header button toggles the form: when a fragment with this tag exists it is asked to
		// close, otherwise a new one is added.
		PurigaIdFragment f = (PurigaIdFragment) getSupportFragmentManager().findFragmentByTag("PurigagetForm");
		if (f == null) {
			// Images stay null until a load has delivered info.
			ArrayList images = null;
			if (adInfo != null) {
				images = adInfo.getImages();
			}
			/* ID入力フラグメントのImagesは通信で得たデータを使用 */
			f = PurigaIdFragment.newInstance(null, images);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.form_container, f, "PurigagetForm");
			transaction.commit();

			Tracker.reportEvent("共通", "ボタン", "プリ検索", 0L);
		} else {
			f.exitScreen();
		}
	}
	
	@Override
	public void onLoaded(AdInfo info) {
		// A null result leaves the earlier info and lastCheckTime unchanged, so onStart tries
		// again while no info is loaded or once the period has passed.
		if (info == null) { return; }
		
		AppLog.log("MenuTabActivity", "onDownloadInfo:" + info.toString());
		adInfo = info;
		// The time is recorded only for a non-null result, and that starts the three-hour wait
		// checked in onStart.
		lastCheckTime = System.currentTimeMillis();

		if (info.hasInfo()) {
			/* お知らせ情報がある場合はヘッダーを表示する */
			toolBarCtrl.setHeaderRightButton(R.drawable.ic_new_app, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Reads adInfo at click time, so the newest loaded news is used.
					WebDialogFragment f = WebDialogFragment.newInstance(
							adInfo.getInfo(), 
							MenuTabActivity.this.getResources().getString(R.string.ad_dialog_title)
					);
					f.show(getSupportFragmentManager(), "WebDialogFragment");
					Tracker.reportAction("お知らせポップアップ");
				}
			});
		} else {
			/* お知らせ情報が無い場合は、ヘッダーを表示しない */
			toolBarCtrl.resetHeader();
		}
	}
	
	@Override
	public void onBackPressed() {
		/* BackキーではPurigetFormを非表示にする */
		PurigaIdFragment f = (PurigaIdFragment) getSupportFragmentManager().findFragmentByTag("PurigagetForm");
		if (f == null) {
			// Back handling runs in order: an open form closes first, then the toolbar controller
			// may consume the key, and only otherwise does the activity handle back as usual.
			boolean consumed = toolBarCtrl.handleBack();
			if (!consumed) {
				super.onBackPressed();
			}
		} else {
			f.exitScreen();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		AppLog.log("MenuTabActivity", "onCreate");
		
		setContentView(R.layout.activity_menu_tab);
		
		toolBarCtrl = new MenuTabControl(this);
		
		/* ヘッダーにアイコン（ぷり検索）を表示しハンドリングする */
		toolBarCtrl.setHeaderLeftButton(R.drawable.ic_header_search, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showPurigagetForm();
			}
		});
		
		/* ヘッダーにロゴを設定する */
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.header_logo);
		toolBarCtrl.setHeaderActionView(iv);
		
		// Intent actions are processed only on first creation, so a restored activity does not
		// reopen the form or the URL.
		if (savedInstanceState != null) {
			/* 再生成時はIntentを処理しない */
			return;
		}
		
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			String id = intent.getStringExtra("com.dordavia.seal_id");
			// Only a seal ID that passes isSixteenDigits opens the form prefilled; other IDs are
			// ignored.
			if (DeviceUtils.isSixteenDigits(id)) {
				// adInfo is only set in onLoaded, after the loader started in onStart, so on
				// first creation images is null here.
				ArrayList images = null;
				if (adInfo != null) {
					images = adInfo.getImages();
				}
				PurigaIdFragment f = PurigaIdFragment.newInstance(id, images);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.form_container, f, "PurigagetForm");
				transaction.commit();
			}
		} else {
			/* 外部Browserで開くべきURLを受け取った場合 */
			String url = intent.getStringExtra("com.dordavia.url");
			if (!TextUtils.isEmpty(url)) {
				/* 開く */
				openUrl(url);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		toolBarCtrl.register();
		AppLog.log("MenuTabActivity", "onDestroy");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppLog.log("MenuTabActivity", "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.log("MenuTabActivity", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.log("MenuTabActivity", "onStart");
		
		long now = System.currentTimeMillis();
		// Example: with the last load at time T, starting the screen at T plus two hours skips the
		// load, while T plus three hours and one millisecond, past the 10,800,000 ms period, loads
		// again; with no info yet it always loads.
		if (adInfo == null || PERIOD_MILS < (now - lastCheckTime)) {
			/* 情報を取得する */
			InfoLoader task = new InfoLoader(this);
			task.setListener(this);
			task.execute(0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLog.log("MenuTabActivity", "onStop");
	}
	
}
