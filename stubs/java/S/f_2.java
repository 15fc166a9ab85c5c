// Stand-in for the Play Billing Library's PurchasesUpdatedListener (S.f_2 in the obfuscated build).
package S;

import java.util.List;

public interface f_2 {
	/** onPurchasesUpdated: purchases is null when the flow did not end with a purchase. */
	void a(com.android.billingclient.api.d_2 billingResult, List<com.android.billingclient.api.Purchase> purchases);
}
