// Stand-in for the Play Billing Library's ProductDetails.
package com.android.billingclient.api;

public class ProductDetails {
	final String productId;
	final String productType;

	ProductDetails(String productId, String productType) {
		this.productId = productId;
		this.productType = productType;
	}

	/** The stand-in store makes no offers. */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return null;
	}

	public static class OneTimePurchaseOfferDetails {
		private final String offerToken;

		OneTimePurchaseOfferDetails(String offerToken) {
			this.offerToken = offerToken;
		}

		public String getOfferToken() {
			return offerToken;
		}
	}
}
