// Stand-in for the Play Billing Library's BillingClient (com.android.billingclient.api.a_2 in the
// obfuscated build), with the members PurigaListActivity and app.billing.BillingHelper call.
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

public class a_2 {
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
	private final S.f_2 purchasesUpdatedListener;

	private a_2(b_2 builder) {
		purchasesUpdatedListener = builder.listener;
	}

	/** newBuilder */
	public static b_2 c(Context context) {
		return new b_2();
	}

	/** BillingClient.Builder */
	public static class b_2 {
		private S.f_2 listener;

		/** setListener */
		public b_2 c(S.f_2 listener) {
			this.listener = listener;
			return this;
		}

		/** enablePendingPurchases: the store holds no pending purchases, so this changes nothing. */
		public b_2 b(e_2 params) {
			return this;
		}

		/** build */
		public a_2 a() {
			if (listener == null) {
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			return new a_2(this);
		}
	}

	/** startConnection: the store is reachable unless a test said otherwise. */
	public void f(final S.a_2 listener) {
		final int response;
		synchronized (a_2.class) {
			response = connectionResponse;
		}
		handler.post(() -> listener.b(new d_2(response)));
	}

	/** queryProductDetailsAsync: details for each product asked. */
	public void d(g_2 params, final S.d_2 listener) {
		final List<f_2> details = new ArrayList<>();
		for (g_2.b_2 product : params.products) {
			details.add(new f_2(product.productId, product.productType));
		}
		handler.post(() -> listener.a(new d_2(OK), new h_2(details)));
	}

	/** queryPurchasesAsync: the owned purchases, all of them in-app products. */
	public void e(S.g_2 params, final S.e_2 listener) {
		final List<Purchase> purchases = new ArrayList<>();
		synchronized (a_2.class) {
			if ("inapp".equals(params.getProductType())) {
				purchases.addAll(ownedPurchases);
			}
		}
		handler.post(() -> listener.a(new d_2(OK), purchases));
	}

	/**
	 * launchBillingFlow: the flow starts (OK is returned) and its end goes to the purchases
	 * listener: the pending purchase, now owned, when it is for the product launched, else
	 * cancelled by the user.
	 */
	public d_2 b(Activity activity, c_2 params) {
		Purchase purchase = null;
		synchronized (a_2.class) {
			for (c_2.b_2 product : params.products) {
				if (pendingPurchase != null && pendingPurchase.getProducts().contains(product.productDetails.productId)) {
					purchase = pendingPurchase;
					pendingPurchase = null;
					ownedPurchases.add(purchase);
				}
			}
		}
		final List<Purchase> purchases = (purchase != null) ? Collections.singletonList(purchase) : null;
		handler.post(() -> purchasesUpdatedListener.a(new d_2(purchases != null ? OK : USER_CANCELED), purchases));
		return new d_2(OK);
	}

	/** consumeAsync: the purchase is no longer owned and its token is recorded. */
	public void a(S.b_2 params, final S.c_2 listener) {
		final String token = params.getPurchaseToken();
		synchronized (a_2.class) {
			for (Purchase purchase : new ArrayList<>(ownedPurchases)) {
				if (purchase.d().equals(token)) {
					ownedPurchases.remove(purchase);
				}
			}
			consumedTokens.add(token);
		}
		handler.post(() -> listener.a(new d_2(OK), token));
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
