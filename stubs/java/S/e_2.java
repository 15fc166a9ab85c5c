// Stand-in for the Play Billing Library's PurchasesResponseListener (S.e_2 here).
package S;

import java.util.List;

public interface e_2 {
	/** onQueryPurchasesResponse */
	void a(com.android.billingclient.api.d_2 billingResult, List<com.android.billingclient.api.Purchase> purchases);
}
