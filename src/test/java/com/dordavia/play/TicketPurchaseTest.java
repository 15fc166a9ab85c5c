/*
 * Robolectric tests buy tickets from PurigaListActivity against the billing stub's shared static
 * store and the test server. Each test opens the list for one seal, prepares the store through
 * BillingClient's hooks, and checks the tickets the server holds for uuid(), the ticket icon, the
 * consumed tokens and the messages shown. choose clicks the ticket icon, waits for the selector
 * and calls its JavaScript bridge directly in place of the page's button.
 */
package com.dordavia.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.billing.ApiError;
import app.billing.TicketSelectorFragment;
import app.config.PrefsHelper;
import app.config.ServerUrls;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class TicketPurchaseTest extends ListScreenTestBase {
    private static final String SEAL = "1000000000000008";

    @Before
    public void skipExplanation() {
        // Runs before each test so the icon click in choose reaches the selector, which the test
        // then waits for by tag.
        PrefsHelper.putBoolean(app, "exp_purchase", true);
    }

    /** Opens the selector with the ticket icon and picks a product as the page's button does. */
    private TicketSelectorFragment choose(PurigaListActivity activity, String productId) {
        activity.findViewById(R.id.ticket_image).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TicketSelector") != null);
        TicketSelectorFragment selector = (TicketSelectorFragment) activity.getSupportFragmentManager().findFragmentByTag("TicketSelector");
        WebView page = selector.getView().findViewById(R.id.webview);
        assertEquals(ServerUrls.ticketSelectUrl, shadowOf(page).getLastLoadedUrl());
        ((TicketSelectorFragment.PurchaseBridge) shadowOf(page).getJavascriptInterface("dordavia")).setProductId(productId);
        waitFor(() -> true);
        return selector;
    }

    @Test
    public void aPurchaseFromTheSelectorIsVerifiedCreditedAndConsumed() {
        PurigaListActivity activity = open(SEAL, 0);
        // Set before choose: the stub hands the purchase over only when a flow for its product is
        // launched, and clears it then.
        BillingClient.setPendingPurchase(new Purchase("seal_ticket_2", "token-2", "order-2"));
        // Without this registration the server refuses the token, as in
        // aPurchaseTheServerRefusesIsNotConsumed, and nothing is consumed.
        server.registerPaidToken("token-2", "seal_ticket_2");

        TicketSelectorFragment selector = choose(activity, "seal_ticket_2");
        waitFor(() -> messages(activity).contains(activity.getString(R.string.store_completed)));
        assertFalse(selector.isAdded());
        assertEquals(2, server.getTickets(uuid()));
        assertEquals(R.drawable.acn_ticket_b_2, ticketIcon(activity));
        assertEquals(Collections.singletonList("token-2"), BillingClient.getConsumedTokens());
    }

    @Test
    public void theStoresDefaultUnpaidAnswerCreditsNothing() {
        PurigaListActivity activity = open(SEAL, 0);
        // No purchase is pending, so the stub ends the seal_ticket_6 flow with code 1, cancelled:
        // no credit, no consumption and no message.
        TicketSelectorFragment selector = choose(activity, "seal_ticket_6");
        assertFalse(selector.isAdded());
        assertEquals(0, server.getTickets(uuid()));
        assertEquals(R.drawable.acn_ticket_b_blank, ticketIcon(activity));
        assertTrue(BillingClient.getConsumedTokens().isEmpty());
        assertTrue(messages(activity).isEmpty());
    }

    @Test
    public void aPurchaseTheServerRefusesIsNotConsumed() {
        PurigaListActivity activity = open(SEAL, 0);
        BillingClient.setPendingPurchase(new Purchase("seal_ticket", "token-unconfirmed", "order-1"));

        choose(activity, "seal_ticket");
        waitFor(() -> messages(activity).contains(activity.getString(R.string.store_verify_failed)));
        assertEquals(0, server.getTickets(uuid()));
        assertTrue(BillingClient.getConsumedTokens().isEmpty());
    }

    @Test
    public void aLeftOverPurchaseIsCreditedOnceAndConsumedAtStart() {
        BillingClient.addOwnedPurchase(new Purchase("seal_ticket_6", "token-6", "order-6"));
        server.registerPaidToken("token-6", "seal_ticket_6");

        // both the screen's own purchase query and the helper's inventory verify the token
        PurigaListActivity activity = open(SEAL, 0);
        waitFor(() -> BillingClient.getConsumedTokens().equals(Arrays.asList("token-6", "token-6")));
        waitFor(() -> messages(activity).contains(activity.getString(R.string.store_completed)));
        // Six tickets for seal_ticket_6 even though its token is consumed twice: it is credited
        // once.
        assertEquals(6, server.getTickets(uuid()));
        assertEquals(R.drawable.acn_ticket_b_6, ticketIcon(activity));
    }

    @Test
    public void storeResultsShowTheirMessages() {
        PurigaListActivity activity = open(SEAL, 0);
        // Codes map to messages: 0 gives completed, 3 and 4 a connection error, 6 a store error
        // and 7 already owned. Code 1, cancelled, adds none, so six results give five messages.
        activity.consumeListener.onConsumeFinished(Collections.emptyList(), Arrays.asList(
                new ApiError(0, "ok"), new ApiError(3, "unavailable"), new ApiError(4, "item unavailable"),
                new ApiError(6, "error"), new ApiError(7, "owned"), new ApiError(1, "cancelled")));
        waitFor(() -> true);
        assertEquals(Arrays.asList(activity.getString(R.string.store_completed), activity.getString(R.string.store_connection_error),
                activity.getString(R.string.store_connection_error), activity.getString(R.string.store_error),
                activity.getString(R.string.store_already_owned)), messages(activity));
    }

    @Test
    public void aFailedHelperSetupMakesALaterChoiceReportTheConnectionError() {
        // Set before open, so the connection started during setup answers 3. The later choice then
        // reports only the connection error and credits nothing.
        BillingClient.setConnectionResponse(3);
        BillingClient.setPendingPurchase(new Purchase("seal_ticket", "token-1", "order-1"));
        server.registerPaidToken("token-1", "seal_ticket");
        PurigaListActivity activity = open(SEAL, 0);

        choose(activity, "seal_ticket");
        assertEquals(Collections.singletonList(activity.getString(R.string.store_connection_error)), messages(activity));
        assertEquals(0, server.getTickets(uuid()));
    }
}
