/*
 * Opens MenuTabActivity under Robolectric, with a session already fetched, and checks its tabs,
 * header buttons, fragment stack, back handling and the intent extras that open the ID form or an
 * external page. Helpers reach into the header and TabHost, and settle advances the looper clock
 * so fragment and header animations finish before assertions. Locale qualifiers switch between the
 * how-to tab layout of the default locale and the Japanese home tab. Extras on the launch intent
 * ("com.dordavia.seal_id", "com.dordavia.url") decide which activity the screen starts next.
 */
package com.dordavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.HomeFragment;
import app.config.HowToFragment;
import app.config.ServerUrls;
import app.config.TitledWebFragment;
import app.config.PurigaIdFragment;

import com.dordavia.play.PurigaListActivity;
import com.dordavia.view.HeaderView;
import com.dordavia.view.TabBadgeView;

import dialog.WebDialogFragment;

import httpsession.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class MenuTabActivityTest extends AppTestBase {

    @Before
    public void login() {
        // Runs before each test, so every activity opened here already has a session.
        SessionManager.getInstance().fetchSession();
    }

    private MenuTabActivity open(Intent intent) {
        MenuTabActivity activity = Robolectric.buildActivity(MenuTabActivity.class, intent).setup().get();
        // Idled after setup so the fragments of the starting tab are committed before any lookup.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private MenuTabActivity open() {
        return open(new Intent(app, MenuTabActivity.class));
    }

    private static View button(MenuTabActivity a, int id) {
        // Buttons are looked up inside the header view only, so a view elsewhere with the same id
        // cannot be returned.
        return a.findViewById(R.id.header).findViewById(id);
    }

    /** The tab's indicator (Robolectric's TabHost keeps the indicators itself). */
    private static View tab(MenuTabActivity a, String tag) {
        TabHost host = a.findViewById(android.R.id.tabhost);
        // getSpecByTag returns the TabSpec for the tag, and the spec's shadow gives the indicator
        // view it was built with.
        return shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
    }

    private static Fragment form(MenuTabActivity a) {
        // The ID form is added under the tag "PurigagetForm"; null here means the form is closed.
        return a.getSupportFragmentManager().findFragmentByTag("PurigagetForm");
    }

    /** Lets the fragment and header animations run to their end. */
    private static void settle() {
        // Advances the main looper's clock by two seconds, running posted and delayed work such as
        // the end of transitions.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void menuOpensWithTabsFormAndNews() {
        MenuTabActivity a = open();
        // Robolectric's locale is en-US: a restricted device, so the how-to tab comes first.
        for (String tag : new String[]{"HOW_TO_PURIGAGET", "ALBUM", "MENU"}) {
            // All three tab indicators are TabBadgeView instances.
            assertTrue(tab(a, tag) instanceof TabBadgeView);
        }
        Fragment howTo = a.getSupportFragmentManager().findFragmentByTag("HOW_TO_PURIGAGET");
        assertTrue(howTo instanceof HowToFragment);
        // The how-to fragment's web view has loaded ServerUrls.processesUrl.
        assertEquals(ServerUrls.processesUrl, shadowOf((WebView) howTo.getView().findViewById(R.id.webView)).getLastLoadedUrl());

        button(a, R.id.first_action_button).performClick();
        settle();
        // The first header button opens the ID form as a PurigaIdFragment.
        assertTrue(form(a) instanceof PurigaIdFragment);

        // Ad info arrives asynchronously; noNewsLeavesNoRightButton shows the second button does
        // nothing when no news is present.
        waitFor(() -> a.getAdInfo() != null);
        button(a, R.id.second_action_button).performClick();
        ShadowLooper.idleMainLooper();
        WebDialogFragment dialog = (WebDialogFragment) a.getSupportFragmentManager().findFragmentByTag("WebDialogFragment");
        // The news dialog opens the server's "pages/news" page and is showing.
        assertEquals(server.getBaseUrl() + "pages/news", dialog.getArguments().getString("url"));
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void backClosesFormBeforeLeaving() {
        MenuTabActivity a = open();
        button(a, R.id.first_action_button).performClick();
        settle();
        // The first back only removes the form and the activity keeps running; the second back
        // finishes it.
        a.onBackPressed();
        settle();
        assertNull(form(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pushThenBackRestoresHeaderAndTabTapPopsToRoot() {
        MenuTabActivity a = open();
        HeaderView header = a.findViewById(R.id.header);
        MenuTabControl control = a.getToolbarController();
        // PUSH gives the header the BACK style; POPUP below gives the CLOSE style and hides the
        // footer.
        control.pushFragment(TitledWebFragment.newInstanceWithData(ServerUrls.termsUrl, null, null), "terms", MenuTabControl.TransitionType.PUSH);
        settle();
        control.setHeaderTitle("Terms");
        assertEquals(HeaderView.HeaderStyle.BACK, header.getStyle());

        control.pushFragment(TitledWebFragment.newInstanceWithData(ServerUrls.manualUrl, null, null), "manual", MenuTabControl.TransitionType.POPUP);
        settle();
        control.setHeaderTitle("Manual");
        assertEquals(HeaderView.HeaderStyle.CLOSE, header.getStyle());
        assertFalse(control.isFooterVisible());

        // Closing the popup pops back to the terms page: BACK style, the "Terms" title and the
        // footer all return, and the "manual" fragment is gone.
        header.findViewById(R.id.close_button).performClick();
        settle();
        assertEquals(HeaderView.HeaderStyle.BACK, header.getStyle());
        assertEquals("Terms", header.getTitle().toString());
        assertTrue(control.isFooterVisible());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("manual"));

        // An ACTION_UP on the current tab's indicator pops the whole stack: no back stack entries,
        // no "terms" fragment, and the NORMAL header.
        tab(a, "HOW_TO_PURIGAGET").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("terms"));
        assertEquals(HeaderView.HeaderStyle.NORMAL, header.getStyle());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseDeviceGetsHomeTabWithSocialsRefreshAndFollow() throws Exception {
        MenuTabActivity a = open();
        Fragment home = a.getSupportFragmentManager().findFragmentByTag("SOCIAL_IN");
        assertTrue(home instanceof HomeFragment);
        WebView web = home.getView().findViewById(R.id.webView);
        assertEquals(ServerUrls.socialsUrl, shadowOf(web).getLastLoadedUrl());

        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swipe_refresh);
        // A pull ends in the spinner's view animation calling the listener, which Robolectric does not draw.
        swipe.setRefreshing(true);
        // The listener is read from SwipeRefreshLayout's private field "mListener" by reflection
        // and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One refresh reloads the web view exactly once and turns the spinner off.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(swipe.isRefreshing());

        home.getView().findViewById(R.id.instagramFollow).performClick();
        // The follow button starts an implicit ACTION_VIEW for the hashtag page.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.instagram.com/explore/tags/sampleapp/", next.getDataString());
    }

    @Test
    public void sealIdDeepLinkOpensFormAndLooksItUp() {
        // A VIEW intent with a seal id opens the ID form at once and looks the id up; a successful
        // lookup starts PurigaListActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, MenuTabActivity.class)
                .putExtra("com.dordavia.seal_id", "1000000000000001");
        MenuTabActivity a = open(intent);
        assertTrue(form(a) instanceof PurigaIdFragment);
        waitFor(() -> {
            // peek leaves the intent in the queue, so polling does not consume it.
            Intent next = shadowOf(a).peekNextStartedActivity();
            return next != null && PurigaListActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void urlExtraOpensOwnPagesInBrowserAndOthersOutside() {
        // A URL under the test server's base URL opens in BrowserActivity with the URL as its
        // data.
        String own = server.getBaseUrl() + "pages/terms";
        MenuTabActivity a = open(new Intent(app, MenuTabActivity.class).putExtra("com.dordavia.url", own));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(own, next.getDataString());

        String outside = "https://example.org/page";
        // A URL from another host goes to an implicit ACTION_VIEW with no component, so the system
        // picks the viewer.
        a = open(new Intent(app, MenuTabActivity.class).putExtra("com.dordavia.url", outside));
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertNull(next.getComponent());
        assertEquals(Uri.parse(outside), next.getData());
    }

    @Test
    public void noNewsLeavesNoRightButton() {
        // ServerUrls.newsUrl is a static field; pointing it at "news/none/" on the test server
        // yields ad info that reports no news.
        ServerUrls.newsUrl = server.getBaseUrl() + "news/none/";
        MenuTabActivity a = open();
        waitFor(() -> a.getAdInfo() != null);
        // With hasInfo false, a tap on the second button shows no WebDialogFragment.
        assertFalse(a.getAdInfo().hasInfo());
        button(a, R.id.second_action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("WebDialogFragment"));
    }
}
