// Stand-in for the Play Billing Library's ProductDetailsResponseListener (S.d_2 here).
package S;

public interface d_2 {
	/** onProductDetailsResponse */
	void a(com.android.billingclient.api.d_2 billingResult, com.android.billingclient.api.h_2 productDetailsResult);
}
