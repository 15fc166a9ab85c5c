/*
 * Exercises BrowserActivity, which shows server pages in a WebView inside a fragment tagged
 * WebFragment, and InquiryForm, which builds a support mail from what the user entered. The
 * browser's WebViewClient sends mailto links to the form and other links to outside apps. The form
 * prefills the account id from SessionManager, checks the body and seal id, and hands a SENDTO
 * intent to a mail app. It falls back to any mail app when the preferred one cannot take it.
 * Robolectric's checkActivities switch decides whether started intents must resolve, which is how
 * these tests model having or lacking a mail app. Date and time pickers, leave confirmation, back
 * navigation and a load timeout are driven through looper time.
 */
package com.dordavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import app.config.ServerUrls;

import httpsession.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

public class BrowserAndInquiryTest extends AppTestBase {

    /**
     * Idling lets the fragment attach and begin its first load before the test looks at the
     * WebView.
     */
    private BrowserActivity browse(String url) {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).setData(Uri.parse(url))).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView web(BrowserActivity a) {
        // The WebView lives in the fragment's view rather than the activity's own layout, so it is
        // reached through the fragment tag.
        return a.getSupportFragmentManager().findFragmentByTag("WebFragment").getView().findViewById(R.id.webView);
    }

    private InquiryForm form(Intent intent) {
        // setClass keeps the test's extras and data while pointing the intent at InquiryForm.
        return Robolectric.buildActivity(InquiryForm.class, intent.setClass(app, InquiryForm.class)).setup().get();
    }

    private static String text(InquiryForm f, int id) {
        return ((EditText) f.findViewById(id)).getText().toString();
    }

    @Test
    public void mailtoLinkOpensFormAndSendStartsMailOtherLinksGoOutside() {
        // Fetching a session first gives the form a non-empty account id to prefill later.
        SessionManager.getInstance().fetchSession();
        BrowserActivity browser = browse(ServerUrls.manualUrl);
        WebView web = web(browser);
        assertEquals(ServerUrls.manualUrl, shadowOf(web).getLastLoadedUrl());
        // A true result means the client took the link instead of letting the WebView load it; the
        // mailto address reaches InquiryForm as the mail_address extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@dordavia.example"));
        Intent toForm = shadowOf(browser).getNextStartedActivity();
        assertEquals(InquiryForm.class.getName(), toForm.getComponent().getClassName());
        assertEquals("mailto:support@dordavia.example", toForm.getStringExtra("com.dordavia.mail_address"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
        // With activity checking on, nothing resolves the outside link, yet the client must still
        // return true rather than fail; checking is switched off again right after.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        shadowOf(app).checkActivities(false);

        InquiryForm f = form(toForm);
        String account = SessionManager.getInstance().getSession().getAccountId();
        assertFalse(account.isEmpty());
        assertEquals(account, text(f, R.id.b_name_field));
        ((EditText) f.findViewById(R.id.content_field)).setText("Images are missing");
        // onSend is called directly with a null view, as a button click would call it.
        f.onSend(null);

        Intent mail = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@dordavia.example", mail.getDataString());
        // The mail is aimed at one fixed mail app package. Its body starts with the account, an
        // empty seal-id line and the prefilled date, and ends with the user's text, the device
        // model and US.
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(f.getString(R.string.inquiry_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Account ID: " + account + "\nSeal ID: \nDate and time: " + text(f, R.id.date_field)));
        assertTrue(body.endsWith("\n\nImages are missing\n\nfrom " + Build.MODEL + " US"));
        // A successful send closes the form.
        assertTrue(f.isFinishing());
    }

    @Test
    public void sendRefusesEmptyBodyAndBadSealId() {
        InquiryForm f = form(new Intent());
        f.onSend(null);
        // An empty body is refused with a toast.
        assertEquals(f.getString(R.string.inquiry_empty_body), ShadowToast.getTextOfLatestToast());

        ((EditText) f.findViewById(R.id.content_field)).setText("Hello");
        ((EditText) f.findViewById(R.id.seal_id_field)).setText("100000000000000");
        // A 15-digit seal id is one short of valid, so sending is refused again: no intent is
        // started and the form stays open.
        f.onSend(null);
        assertEquals(f.getString(R.string.inquiry_invalid_seal_id), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(f).getNextStartedActivity());
        assertFalse(f.isFinishing());
    }

    @Test
    public void defaultAddressFallsBackToAnyMailApp() {
        // Registering a SENDTO mailto filter for another app while activity checking is on leaves
        // that app as the only one able to take the mail.
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, filter);
        shadowOf(app).checkActivities(true);

        InquiryForm f = form(new Intent());
        ((EditText) f.findViewById(R.id.content_field)).setText("Hello");
        f.onSend(null);
        Intent mail = shadowOf(f).getNextStartedActivity();
        assertEquals(f.getString(R.string.inquiry_mail_address), mail.getDataString());
        // With no address passed in, the form uses its default address, and the intent carries no
        // package, so any mail app may take it.
        assertNull(mail.getPackage());
    }

    @Test
    public void sendWithNoMailAppSaysSoAndCloses() {
        // With checking on and no mail app registered, the send intent cannot resolve; the form
        // shows a toast and still finishes.
        shadowOf(app).checkActivities(true);
        InquiryForm f = form(new Intent());
        ((EditText) f.findViewById(R.id.content_field)).setText("Hello");
        f.onSend(null);
        assertEquals(f.getString(R.string.inquiry_no_mail_app), ShadowToast.getTextOfLatestToast());
        assertTrue(f.isFinishing());
    }

    @Test
    public void sealIdFromExtraOrUrlAndTooLongDropped() {
        // A seal id can come from the seal_id extra or from the id parameter of an inquiry URL; a
        // 17-digit value is dropped, leaving the field empty.
        assertEquals("1000000000000002", text(form(new Intent().putExtra("com.dordavia.seal_id", "1000000000000002")), R.id.seal_id_field));
        assertEquals("1000000000000003", text(form(new Intent().setData(Uri.parse(server.getBaseUrl() + "inquiry?id=1000000000000003"))), R.id.seal_id_field));
        assertEquals("", text(form(new Intent().setData(Uri.parse(server.getBaseUrl() + "inquiry?id=10000000000000031"))), R.id.seal_id_field));
    }

    @Test
    public void pickersUpdateDateField() {
        InquiryForm f = form(new Intent());
        // The date field opens its picker on a touch down, not on a click.
        f.findViewById(R.id.date_field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 0, 15);
        // Confirming the date fills the date part and opens a time picker, which then becomes the
        // latest dialog.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(f, R.id.date_field).startsWith("2024-01-15 "));

        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Hour and minute are zero-padded, so 9 and 5 become 09:05.
        assertEquals("2024-01-15 09:05", text(f, R.id.date_field));
    }

    @Test
    public void cancelAndBackAskBeforeLeaving() {
        InquiryForm f = form(new Intent());
        // Back asks before leaving, and the negative button keeps the form open.
        f.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(f.isFinishing());

        // Cancel shows the same leave confirmation; its positive button finishes the form.
        f.onCancel(null);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(f.getString(R.string.inquiry_leave_confirm), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(f.isFinishing());
    }

    @Test
    public void browserBackWalksHistoryThenCloses() {
        BrowserActivity a = browse(ServerUrls.termsUrl);
        ShadowWebView web = shadowOf(web(a));
        // Two entries give one step of history. The first back returns to the terms page; the
        // second, with no history left, finishes the activity.
        web.pushEntryToHistory(ServerUrls.termsUrl);
        web.pushEntryToHistory(ServerUrls.privacyPolicyUrl);
        View back = a.findViewById(R.id.header_component).findViewById(R.id.back_button);

        back.performClick();
        assertFalse(a.isFinishing());
        assertEquals(ServerUrls.termsUrl, web(a).getUrl());
        back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void timeoutShowsErrorViewAndTapReloads() {
        BrowserActivity a = browse(ServerUrls.termsUrl);
        WebView web = web(a);
        View error = a.findViewById(R.id.swipe_refresh);
        View loading = web.getChildAt(0);
        // Starting a page shows the loading view and starts a timeout: at 29 seconds the error
        // view is still hidden, and at 30 it shows.
        shadowOf(web).getWebViewClient().onPageStarted(web, ServerUrls.termsUrl, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, error.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Once the load is reported finished, tapping the error view hides it and reloads the
        // terms URL; 31 seconds later neither the error nor the loading view is visible.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        error.performClick();
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(ServerUrls.termsUrl, shadowOf(web).getLastLoadedUrl());
    }
}
