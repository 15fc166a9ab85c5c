// Stand-in for the Facebook SDK's initialiser (FacebookSdk): keeps the application context.
package com.facebook;

import android.content.Context;

public class H_2 {

    private static Context context;

    public static void M(Context applicationContext) {
        context = applicationContext;
    }

    public static Context l() {
        return context;
    }
}
