package com.dordavia;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.config.PrefsHelper;
import app.config.ServerUrls;
import app.ticket.Ticket;

import com.android.billingclient.api.BillingClient;
import com.dordavia.gtm.AppContainerHolder;
import com.dordavia.play.PurigaInfoTask;
import com.facebook.AccessToken;
import com.facebook.Profile;

import httpsession.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the server stand-in for each test, points the app at it through the server_url setting,
 * and clears the app's process-wide singletons afterwards so that every test starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // ServerUrls reads server_url when refreshed, so every URL the app builds points at this
        // test's server.
        PrefsHelper.putString(app, "server_url", server.getBaseUrl());
        ServerUrls.refreshUrls(app);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // These field names must match the declared fields, or getDeclaredField throws and the
        // test fails in teardown.
        clearStatic(PrefsHelper.class, "preferences");
        clearStatic(SessionManager.class, "instance");
        clearStatic(AppContainerHolder.class, "mInstance");
        BillingClient.reset();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // FileProvider keeps the paths it resolved, but each test has its own storage directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Looks a seal up on the server with the app's own PurigaInfoTask, as the ID form does. */
    protected Ticket lookUp(String sealId) {
        // An array because the listener, a lambda-like inner class, cannot assign a local
        // variable.
        Ticket[] found = new Ticket[1];
        PurigaInfoTask task = new PurigaInfoTask(app, 0);
        task.setListener(new PurigaInfoTask.PurigaInfoListener() {
            public void onInfoLoaded(Ticket info) { found[0] = info; }
            // A redirect never fills found, so a seal that redirects makes this call time out.
            public void onRedirect(Uri uri) { }
        });
        task.execute(sealId);
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /** Runs the main looper until the condition holds, while the app's worker threads talk to the server. */
    protected static void waitFor(BooleanSupplier condition) {
        // 15 s in all. Past that the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs what workers posted to the main thread, then sleeps 20 ms so their network
            // calls can move on.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs anything posted after the condition first held.
        ShadowLooper.idleMainLooper();
    }
}
