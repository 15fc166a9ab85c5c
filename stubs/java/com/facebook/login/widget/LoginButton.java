// Stand-in for the Facebook SDK's LoginButton. Signed in, a click logs out (performLogout);
// signed out, no login screen can be shown, so the login ends cancelled through the callback
// manager the caller registered.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    /** The SDK's request code for a login result. */
    private static final int LOGIN_REQUEST_CODE = 64206;

    private CallbackManager callbackManager;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(getNewLoginClickListener());
    }

    /**
     * The permissions go to the login screen, which the stand-in does not have.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The fragment would receive the login screen's result; the stand-in has no login screen.
     */
    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, callback);
    }

    protected LoginClickListener getNewLoginClickListener() {
        return new LoginClickListener();
    }

    protected class LoginClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (null != AccessToken.getCurrentAccessToken()) {
                performLogout(getContext());
            } else if (null != callbackManager) {
                callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        }

        protected void performLogout(Context context) {
            getLoginManager().logOut();
        }

        protected LoginManager getLoginManager() {
            return LoginManager.getInstance();
        }
    }
}
