// Stand-in for the Play Billing Library's BillingClientStateListener (S.a_2 in the obfuscated build).
package S;

public interface a_2 {
	/** onBillingServiceDisconnected */
	void a();

	/** onBillingSetupFinished */
	void b(com.android.billingclient.api.d_2 billingResult);
}
