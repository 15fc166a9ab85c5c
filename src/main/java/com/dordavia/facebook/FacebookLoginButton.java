/*
 * Makes the Facebook SDK login button ask for confirmation before it logs out. The button supplies
 * its own LogoutClickListener, and the SDK routes a logout click to its performLogout. That method
 * shows a dialog naming the current profile. Only the dialog's positive button logs out, restarts
 * the application from its start screen and reports a tracking event.
 */
package com.dordavia.facebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;

import app.util.Tracker;

import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.dordavia.DordaviaApplication;
import com.dordavia.R;

/**
 * ログアウト時に確認ダイアログを表示するFacebookログインボタン
 */

public class FacebookLoginButton extends LoginButton {

	public FacebookLoginButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected LoginClickListener getNewLoginClickListener() {
		// The SDK button calls this to get its click handler; returning the subclass is what sends
		// logout clicks to the confirmation dialog below.
		return new LogoutClickListener();
	}

	protected class LogoutClickListener extends LoginClickListener {

		protected LogoutClickListener() {
			super();
		}

		@Override
		protected void performLogout(Context context) {
			final Resources resources = FacebookLoginButton.this.getResources();
			final String positive = resources.getString(R.string.facebook_logout_ok);
			final String negative = resources.getString(R.string.facebook_logout_cancel);
			// With no token, or a profile whose name is null, a fixed fallback message is shown
			// instead of a formatted one.
			final Profile token = Profile.getCurrentProfile();
			String name;
			if (token == null || token.getName() == null) {
				name = resources.getString(R.string.facebook_alternative_token);
			} else {
				name = String.format(resources.getString(R.string.facebook_token_format), token.getName());
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(name).setCancelable(true).setPositiveButton(positive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// The session is cleared first and the app restarts after it; the negative
					// button or a cancel leaves the session as it was.
					LogoutClickListener.this.getLoginManager().logOut();
					((DordaviaApplication) FacebookLoginButton.this.getContext().getApplicationContext()).restartFromStart();
					Tracker.reportEvent("メニュー画面", "ボタン", "Facebookログアウト", 0);
				}
			}).setNegativeButton(negative, null);
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
