/*
 * Wraps the purchase list that queryInventory built. The constructor stores the list as given, and
 * getPurchases returns that same list.
 */
package app.billing;

import java.util.List;

/**
 * The purchases BillingHelper.queryInventory found.
 */
public class Inventory {
	private List<PurchaseRecord> purchases;

	Inventory(List<PurchaseRecord> purchases) {
		this.purchases = purchases;
	}

	public List<PurchaseRecord> getPurchases() {
		return purchases;
	}
}
