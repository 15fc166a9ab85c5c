// Stand-in for the Play Billing Library's QueryProductDetailsResult (h_2 in the obfuscated build).
package com.android.billingclient.api;

import java.util.List;

public class h_2 {
	private final List<f_2> productDetailsList;

	h_2(List<f_2> productDetailsList) {
		this.productDetailsList = productDetailsList;
	}

	/** getProductDetailsList */
	public List<f_2> a() {
		return productDetailsList;
	}
}
