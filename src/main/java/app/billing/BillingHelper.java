package app.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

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
	private a_2 billingClient;

	public BillingHelper(Context ctx, String key) {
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
		billingClient = a_2.c(context).c((billingResult, purchases) -> {})
				.b(e_2.c().b().a())
				.a();

		billingClient.f(new S.a_2() {
			@Override
			public void a() {
				logDebug("Billing service disconnected.");
			}

			@Override
			public void b(d_2 billingResult) {
				logDebug("Setup finished, response " + billingResult.c());
				listener.onSetupFinished(new ApiError(billingResult.c(), "Setup, response " + billingResult.c()));
			}
		});
	}

	public void queryInventory(final InventoryListener listener) {
		billingClient.e(S.g_2.a().b("inapp").a(), (billingResult, purchases) -> {
			logDebug("Query inventory finished, response " + billingResult.c());
			List<PurchaseRecord> records = new ArrayList<>();
			for (Purchase purchase : purchases) {
				records.add(new PurchaseRecord("inapp", purchase));
			}
			listener.onQueryFinished(new ApiError(billingResult.c(), "Inventory, response " + billingResult.c()), new Inventory(records));
		});
	}

	/**
	 * Consumes each purchase. The listener gets the results in the order of the purchases once
	 * every one has answered.
	 */
	public void consumeAll(final List<PurchaseRecord> purchases, final ConsumeListener listener) {
		final ApiError[] results = new ApiError[purchases.size()];
		final int[] remaining = { purchases.size() };
		for (int i = 0; i < purchases.size(); i++) {
			final int index = i;
			S.b_2 params = S.b_2.b().b(purchases.get(i).getToken()).a();
			billingClient.a(params, new S.c_2() {
				@Override
				public void a(d_2 billingResult, String purchaseToken) {
					logDebug("Consumed " + purchaseToken + ", response " + billingResult.c());
					results[index] = new ApiError(billingResult.c(), "Consume, response " + billingResult.c());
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

	public void dispose() {
		logDebug("Disposing.");
		billingClient = null;
	}
}
