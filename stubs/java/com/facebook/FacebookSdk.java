// Stand-in for the Facebook SDK's initialiser: keeps the application context.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    private static Context context;

    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getApplicationContext() {
        return context;
    }
}
