// Stand-in for the Play Billing Library's QueryProductDetailsParams (g_2 in the obfuscated build).
package com.android.billingclient.api;

import java.util.List;

public class g_2 {
	final List<b_2> products;

	private g_2(List<b_2> products) {
		this.products = products;
	}

	/** newBuilder */
	public static a_2 a() {
		return new a_2();
	}

	/** QueryProductDetailsParams.Builder */
	public static class a_2 {
		private List<b_2> products;

		/** setProductList */
		public a_2 b(List<b_2> products) {
			this.products = products;
			return this;
		}

		/** build */
		public g_2 a() {
			return new g_2(products);
		}
	}

	/** QueryProductDetailsParams.Product */
	public static class b_2 {
		final String productId;
		final String productType;

		private b_2(String productId, String productType) {
			this.productId = productId;
			this.productType = productType;
		}

		/** newBuilder */
		public static a_2 a() {
			return new a_2();
		}

		/** Product.Builder */
		public static class a_2 {
			private String productId;
			private String productType;

			/** setProductId */
			public a_2 b(String productId) {
				this.productId = productId;
				return this;
			}

			/** setProductType */
			public a_2 c(String productType) {
				this.productType = productType;
				return this;
			}

			/** build */
			public b_2 a() {
				return new b_2(productId, productType);
			}
		}
	}
}
