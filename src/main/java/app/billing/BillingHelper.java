package app.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setup, inventory and consumption of in-app purchases over the billing client. Listeners are
 * called on the main thread.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";

	public interface SetupListener {
		void onSetupFinished(ApiError result);
	}

	public interface InventoryListener {
		void onQueryFinished(ApiError result, Inventory inventory);
	}

	public interface ConsumeListener {
		void onConsumeFinished(List<PurchaseRecord> purchases, List<ApiError> results);
	}

	private Context context;
	// Kept as given. Purchases are checked by the server (PurchaseVerifier), not with this key.
	private String publicKey;
	private boolean debugLogging = false;
	private BillingClient billingClient;

	public BillingHelper(Context ctx, String key) {
		// Keeps the application context rather than the caller's, so the helper holds no reference
		// to an activity.
		context = ctx.getApplicationContext();
		publicKey = key;
	}

	public void setDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void logDebug(String message) {
		if (debugLogging) Log.d(TAG, message);
	}

	public void startSetup(final SetupListener listener) {
		// Purchases are launched by the activity's own client, so this one gets no updates.
		billingClient = BillingClient.newBuilder(context).setListener((billingResult, purchases) -> {})
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();

		// The setup listener hears every result, failures included. A later disconnect is only
		// logged and never reaches it.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				logDebug("Billing service disconnected.");
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				logDebug("Setup finished, response " + billingResult.getResponseCode());
				listener.onSetupFinished(new ApiError(billingResult.getResponseCode(), "Setup, response " + billingResult.getResponseCode()));
			}
		});
	}

	/**
	 * startSetup must have run first; billingClient is null before it and after dispose.
	 */
	public void queryInventory(final InventoryListener listener) {
		// Only the "inapp" product type is queried, so subscriptions never appear in the
		// inventory.
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (billingResult, purchases) -> {
			logDebug("Query inventory finished, response " + billingResult.getResponseCode());
			List<PurchaseRecord> records = new ArrayList<>();
			for (Purchase purchase : purchases) {
				records.add(new PurchaseRecord("inapp", purchase));
			}
			// The inventory is delivered even when the response code is a failure, so check result
			// before reading the list.
			listener.onQueryFinished(new ApiError(billingResult.getResponseCode(), "Inventory, response " + billingResult.getResponseCode()), new Inventory(records));
		});
	}

	/**
	 * Consumes each purchase. The listener gets the results in the order of the purchases once
	 * every one has answered.
	 */
	public void consumeAll(final List<PurchaseRecord> purchases, final ConsumeListener listener) {
		// Each answer is stored at its purchase's index, so results keep the purchases' order
		// whatever order the answers arrive in. With an empty list no consume is sent and the
		// listener is never called.
		final ApiError[] results = new ApiError[purchases.size()];
		final int[] remaining = { purchases.size() };
		for (int i = 0; i < purchases.size(); i++) {
			final int index = i;
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchases.get(i).getToken()).build();
			billingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					logDebug("Consumed " + purchaseToken + ", response " + billingResult.getResponseCode());
					results[index] = new ApiError(billingResult.getResponseCode(), "Consume, response " + billingResult.getResponseCode());
					// Listeners run on the main thread, so this plain counter is decremented by
					// one callback at a time. The listener fires once, when it reaches zero.
					if (0 == --remaining[0]) {
						listener.onConsumeFinished(purchases, Arrays.asList(results));
					}
				}
			});
		}
	}

	/**
	 * The helper launches no purchase flow of its own, so no activity result is its to handle.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("handleActivityResult req:" + requestCode + " result:" + resultCode);
		return false;
	}

	/**
	 * After this, startSetup must run again before queryInventory or consumeAll.
	 */
	public void dispose() {
		logDebug("Disposing.");
		billingClient = null;
	}
}
