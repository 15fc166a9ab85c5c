// Stand-in for the Play Billing Library's ProductDetails (f_2 in the obfuscated build).
package com.android.billingclient.api;

public class f_2 {
	final String productId;
	final String productType;

	f_2(String productId, String productType) {
		this.productId = productId;
		this.productType = productType;
	}

	/** getOneTimePurchaseOfferDetails: the stand-in store makes no offers. */
	public b_2 a() {
		return null;
	}

	/** ProductDetails.OneTimePurchaseOfferDetails */
	public static class b_2 {
		private final String offerToken;

		b_2(String offerToken) {
			this.offerToken = offerToken;
		}

		/** getOfferToken */
		public String a() {
			return offerToken;
		}
	}
}
