// Stand-in for the Play Billing Library's BillingClientStateListener.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingServiceDisconnected();

	void onBillingSetupFinished(BillingResult billingResult);
}
