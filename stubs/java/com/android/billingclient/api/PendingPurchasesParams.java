// Stand-in for the Play Billing Library's PendingPurchasesParams.
package com.android.billingclient.api;

/**
 * Builds an empty object; enableOneTimeProducts records nothing here.
 */
public class PendingPurchasesParams {
	private PendingPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder enableOneTimeProducts() {
			return this;
		}

		public PendingPurchasesParams build() {
			return new PendingPurchasesParams();
		}
	}
}
