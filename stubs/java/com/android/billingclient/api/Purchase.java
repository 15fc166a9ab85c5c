// Stand-in for the Play Billing Library's Purchase. A test builds one with
// new Purchase(productId, purchaseToken, orderId); it is in the purchased state.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
	/** PurchaseState.PURCHASED */
	static final int PURCHASED = 1;

	private final String productId;
	private final String purchaseToken;
	private final String orderId;
	private final int purchaseState;

	/**
	 * The library's constructor takes the purchase JSON and its signature instead.
	 */
	public Purchase(String productId, String purchaseToken, String orderId) {
		this.productId = productId;
		this.purchaseToken = purchaseToken;
		this.orderId = orderId;
		this.purchaseState = PURCHASED;
	}

	public List<String> getProducts() {
		return Collections.singletonList(productId);
	}

	public String getOrderId() {
		return orderId;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
