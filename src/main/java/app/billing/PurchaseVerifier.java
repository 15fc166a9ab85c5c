package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;

import app.config.ServerUrls;
import app.util.AppLog;
import app.util.HttpUtils;

import httpsession.HttpResponse;
import httpsession.RequestParams;
import httpsession.SessionHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a purchase to the server, which checks it with the store and credits its tickets.
 * Network calls: run these on a worker thread.
 */
public class PurchaseVerifier {
	private static final String TAG = "PurchaseVerifier";

	/**
	 * @return the server's answer (e.g. {"ticket": 5}), or null when the purchase is refused or
	 * the server can't be reached.
	 */
	public static JSONObject verifyPurchase(Context context, Purchase purchase, Activity activity) {
		// Sends only the first product id, the same one PurchaseRecord keeps as sku.
		return verify(context, purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getOrderId());
	}

	/**
	 * @return the server's answer, or null, as verifyPurchase.
	 */
	public static JSONObject verifyRecord(Context context, PurchaseRecord record) {
		return verify(context, record.getSku(), record.getToken(), record.getOrderId());
	}

	/**
	 * Both entry points send the same three fields, so a live Purchase and a stored record are
	 * verified alike.
	 */
	private static JSONObject verify(Context context, String productId, String purchaseToken, String orderId) {
		RequestParams params = new RequestParams();
		params.put("product_id", productId);
		params.put("purchase_token", purchaseToken);
		params.put("order_id", orderId);

		JSONObject json = null;
		// Each call gets its own client, and the finally block disconnects it whether the call
		// succeeded, was refused or failed to parse.
		SessionHttpClient client = new SessionHttpClient(context);
		try {
			HttpResponse response = client.requestWithParams(ServerUrls.ticketPurchaseUrl, params);
			// A refusal (402 with {"error", "message"}) or no answer leaves json null.
			if (HttpUtils.isOk(response)) {
				// A body that is not valid JSON is caught below and also leaves json null.
				json = new JSONObject(HttpUtils.readBodyText(response));
			} else {
				AppLog.debug(TAG, "purchase refused, status:" + HttpUtils.getStatusCode(response));
			}
		} catch (JSONException e) {
			AppLog.error(TAG, "verify:" + e.getMessage());
		} finally {
			client.disconnect();
		}
		return json;
	}
}
