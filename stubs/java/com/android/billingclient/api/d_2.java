// Stand-in for the Play Billing Library's BillingResult (d_2 in the obfuscated build): the
// response code of a billing call (0 OK, 1 cancelled by the user).
package com.android.billingclient.api;

public class d_2 {
	private final int responseCode;

	d_2(int responseCode) {
		this.responseCode = responseCode;
	}

	/** getResponseCode */
	public int c() {
		return responseCode;
	}
}
