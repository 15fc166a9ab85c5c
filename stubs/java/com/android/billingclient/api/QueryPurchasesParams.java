// Stand-in for the Play Billing Library's QueryPurchasesParams.
package com.android.billingclient.api;

public class QueryPurchasesParams {
	private final String productType;

	private QueryPurchasesParams(String productType) {
		this.productType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getProductType() {
		return productType;
	}

	public static class Builder {
		private String productType;

		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		/**
		 * A missing product type passes here; the library throws IllegalArgumentException.
		 */
		public QueryPurchasesParams build() {
			return new QueryPurchasesParams(productType);
		}
	}
}
