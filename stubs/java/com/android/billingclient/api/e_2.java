// Stand-in for the Play Billing Library's PendingPurchasesParams (e_2 in the obfuscated build).
package com.android.billingclient.api;

public class e_2 {
	private e_2() {
	}

	/** newBuilder */
	public static a_2 c() {
		return new a_2();
	}

	/** PendingPurchasesParams.Builder */
	public static class a_2 {
		/** enableOneTimeProducts */
		public a_2 b() {
			return this;
		}

		/** build */
		public e_2 a() {
			return new e_2();
		}
	}
}
