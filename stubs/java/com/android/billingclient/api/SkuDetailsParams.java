// Stand-in for the Play Billing Library's SkuDetailsParams: only its builder is used.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<String> skus;
		private String type;

		public Builder setSkusList(List<String> skus) {
			this.skus = skus;
			return this;
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}
	}
}
