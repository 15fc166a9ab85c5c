/*
 * Shows one web page in a WebFragment under a header that has a back button. The page URL comes
 * from the launching intent's data, and an optional "title" extra sets the screen title. The
 * header's back button first steps back inside the web page history and closes the screen only
 * when there is no earlier page left.
 */
package com.dordavia;

import app.config.WebFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.view.HeaderView;

/**
 * Webを表示するだけのシンプルなブラウザ画面
 */
public class BrowserActivity extends FragmentActivity {

	/** Web表示用のフラグメント */
	private WebFragment webFragment;

	/** ヘッダー部 */
	private HeaderView header;
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The header field must already be assigned, so any title call has to come after onCreate
		// has looked up the header view, as the call at the end of onCreate does.
		header.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);
		
		/* 表示するURLを取得する */
		Intent intent = getIntent();
		String url = intent.getDataString();
		String title = intent.getStringExtra("title");
		
		/* WebFragmentを追加する */
		webFragment = WebFragment.newInstance(url);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.main_content, webFragment, "WebFragment");
		transaction.commit();

		/* Header で閉じるボタン（戻るボタンあり）を設定する */
		header = (HeaderView) findViewById(R.id.header_component);
		header.setStyle(HeaderView.HeaderStyle.BACK);
		header.setOnBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!webFragment.goBackIfPossible()) {
					finish();
				}
			}
		});
		
		if (title != null) {
			setTitle(title);
		}
	}
	
}
