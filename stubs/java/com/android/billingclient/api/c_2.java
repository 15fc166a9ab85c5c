// Stand-in for the Play Billing Library's BillingFlowParams (c_2 in the obfuscated build):
// the products a purchase flow is launched for.
package com.android.billingclient.api;

import java.util.List;

public class c_2 {
	final List<b_2> products;

	private c_2(List<b_2> products) {
		this.products = products;
	}

	/** newBuilder */
	public static a_2 a() {
		return new a_2();
	}

	/** BillingFlowParams.Builder */
	public static class a_2 {
		private List<b_2> products;

		/** setProductDetailsParamsList */
		public a_2 b(List<b_2> products) {
			this.products = products;
			return this;
		}

		/** build */
		public c_2 a() {
			return new c_2(products);
		}
	}

	/** BillingFlowParams.ProductDetailsParams */
	public static class b_2 {
		final f_2 productDetails;
		final String offerToken;

		private b_2(f_2 productDetails, String offerToken) {
			this.productDetails = productDetails;
			this.offerToken = offerToken;
		}

		/** newBuilder */
		public static a_2 a() {
			return new a_2();
		}

		/** ProductDetailsParams.Builder */
		public static class a_2 {
			private f_2 productDetails;
			private String offerToken;

			/** setProductDetails */
			public a_2 c(f_2 productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			/** setOfferToken */
			public a_2 b(String offerToken) {
				this.offerToken = offerToken;
				return this;
			}

			/** build */
			public b_2 a() {
				return new b_2(productDetails, offerToken);
			}
		}
	}
}
