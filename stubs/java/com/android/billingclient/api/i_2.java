// Stand-in for the Play Billing Library's SkuDetailsParams (i_2 in the obfuscated build): only its
// builder is used.
package com.android.billingclient.api;

import java.util.List;

public class i_2 {
	/** newBuilder */
	public static a_2 a() {
		return new a_2();
	}

	/** SkuDetailsParams.Builder */
	public static class a_2 {
		private List<String> skus;
		private String type;

		/** setSkusList */
		public a_2 a(List<String> skus) {
			this.skus = skus;
			return this;
		}

		/** setType */
		public a_2 b(String type) {
			this.type = type;
			return this;
		}
	}
}
