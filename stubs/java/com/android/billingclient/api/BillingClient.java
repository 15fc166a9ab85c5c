// Stand-in for the Play Billing Library's BillingClient, with the members PurigaListActivity and
// app.billing.BillingHelper call.
// There is no Play store here: every client shares one small store held in this class. It owns
// nothing and sells nothing (a launched purchase ends cancelled) unless a test's own call has put
// a purchase in it (setPendingPurchase, addOwnedPurchase). Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	static final int OK = 0;
	static final int USER_CANCELED = 1;

	// The store: the purchase the next matching purchase flow delivers, the purchases owned and
	// not yet consumed, and the tokens consumed so far.
	private static Purchase pendingPurchase;
	private static final List<Purchase> ownedPurchases = new ArrayList<>();
	private static final List<String> consumedTokens = new ArrayList<>();
	// What startConnection answers: OK unless a test's own call makes the store unreachable.
	private static int connectionResponse = OK;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;

	private BillingClient(Builder builder) {
		purchasesUpdatedListener = builder.listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/** The store holds no pending purchases, so this changes nothing. */
		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			if (listener == null) {
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			return new BillingClient(this);
		}
	}

	/** The store is reachable unless a test said otherwise. */
	public void startConnection(final BillingClientStateListener listener) {
		final int response;
		synchronized (BillingClient.class) {
			response = connectionResponse;
		}
		handler.post(() -> listener.onBillingSetupFinished(new BillingResult(response)));
	}

	/** Details for each product asked. */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		// Every product asked gets details here. The Play Billing Library returns details only for
		// products set up in the Play Console.
		final List<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.products) {
			details.add(new ProductDetails(product.productId, product.productType));
		}
		handler.post(() -> listener.onProductDetailsResponse(new BillingResult(OK), new QueryProductDetailsResult(details)));
	}

	/** The owned purchases, all of them in-app products. */
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final List<Purchase> purchases = new ArrayList<>();
		synchronized (BillingClient.class) {
			if ("inapp".equals(params.getProductType())) {
				purchases.addAll(ownedPurchases);
			}
		}
		handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK), purchases));
	}

	/**
	 * The flow starts (OK is returned) and its end goes to the purchases
	 * listener: the pending purchase, now owned, when it is for the product launched, else
	 * cancelled by the user.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		Purchase purchase = null;
		synchronized (BillingClient.class) {
			for (BillingFlowParams.ProductDetailsParams product : params.products) {
				if (pendingPurchase != null && pendingPurchase.getProducts().contains(product.productDetails.productId)) {
					purchase = pendingPurchase;
					pendingPurchase = null;
					ownedPurchases.add(purchase);
				}
			}
		}
		final List<Purchase> purchases = (purchase != null) ? Collections.singletonList(purchase) : null;
		handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(purchases != null ? OK : USER_CANCELED), purchases));
		return new BillingResult(OK);
	}

	/** The purchase is no longer owned and its token is recorded. */
	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
		final String token = params.getPurchaseToken();
		synchronized (BillingClient.class) {
			for (Purchase purchase : new ArrayList<>(ownedPurchases)) {
				if (purchase.getPurchaseToken().equals(token)) {
					ownedPurchases.remove(purchase);
				}
			}
			// Any token is recorded and answered OK here, even one not owned. The library answers
			// ITEM_NOT_OWNED for those.
			consumedTokens.add(token);
		}
		handler.post(() -> listener.onConsumeResponse(new BillingResult(OK), token));
	}

	/** Test hook: the next purchase flow launched for this purchase's product ends with it. */
	public static synchronized void setPendingPurchase(Purchase purchase) {
		pendingPurchase = purchase;
	}

	/** Test hook: a purchase owned and not consumed, as one left over from an earlier run. */
	public static synchronized void addOwnedPurchase(Purchase purchase) {
		ownedPurchases.add(purchase);
	}

	/** Test hook: the tokens consumed so far, in order. */
	public static synchronized List<String> getConsumedTokens() {
		return new ArrayList<>(consumedTokens);
	}

	/** Test hook: the response code startConnection answers from now on (e.g. 3, billing unavailable). */
	public static synchronized void setConnectionResponse(int response) {
		connectionResponse = response;
	}

	/** Test hook: empties the store and makes it reachable again. */
	public static synchronized void reset() {
		connectionResponse = OK;
		pendingPurchase = null;
		ownedPurchases.clear();
		consumedTokens.clear();
	}
}
