// Stand-in for the Play Billing Library's ConsumeResponseListener (S.c_2 in the obfuscated build).
package S;

public interface c_2 {
	/** onConsumeResponse */
	void a(com.android.billingclient.api.d_2 billingResult, String purchaseToken);
}
