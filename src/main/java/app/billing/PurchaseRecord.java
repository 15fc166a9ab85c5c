package app.billing;

import com.android.billingclient.api.Purchase;

/**
 * A purchase the store holds for the account, as BillingHelper's inventory lists it.
 */
public class PurchaseRecord {
	private String itemType;
	private String sku;
	private String token;
	private String orderId;
	private int purchaseState;

	PurchaseRecord(String itemType, Purchase purchase) {
		// itemType is whatever the caller passes; queryInventory always passes "inapp".
		this.itemType = itemType;
		// Only the first product id is kept as sku; any other products in the same purchase are
		// not recorded.
		this.sku = purchase.getProducts().get(0);
		this.token = purchase.getPurchaseToken();
		this.orderId = purchase.getOrderId();
		// 0 is purchased, as the inventory's readers expect. The store's other states are kept
		// as the store gives them, so they never read as purchased.
		this.purchaseState = (1 == purchase.getPurchaseState()) ? 0 : purchase.getPurchaseState();
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
