// Stand-in for the Play Billing Library's BillingResult: the response code of a billing call
// (0 OK, 1 cancelled by the user).
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
