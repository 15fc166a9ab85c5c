// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in account.
// Nobody is signed in until a test's own call sets a token (setCurrentAccessToken).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * There is no sign-in service to extend the token with, so the refresh fails; the answer
     * comes on the main thread, as the SDK's does.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.OnTokenRefreshFailed(new FacebookException("no sign-in service to refresh the token"));
            }
        });
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
