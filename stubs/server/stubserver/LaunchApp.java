// The start command's launcher (not a test of the app): starts the server stand-in, points the app
// at it through the server_url setting, launches the manifest's launcher activity in Robolectric
// (the Android host here), lets the start-up chain run and prints the screen it reaches.
// Run with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
package stubserver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.PrefsHelper;
import app.config.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer();
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PrefsHelper.putString(app, "server_url", server.getBaseUrl());
            ServerUrls.refreshUrls(app);
            System.out.println("server stand-in at " + server.getBaseUrl());

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            int layout = app.getResources().getIdentifier("cluster_register", "id", app.getPackageName());
            for (int i = 0; i < 500 && activity.findViewById(layout) == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            System.out.println("screen reached: " + type.getSimpleName()
                    + (activity.findViewById(layout) != null ? " (login screen)" : ""));
            printTexts(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
