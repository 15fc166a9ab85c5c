// Stand-in for the Play Billing Library's QueryPurchasesParams (S.g_2 in the obfuscated build).
package S;

public class g_2 {
	private final String productType;

	private g_2(String productType) {
		this.productType = productType;
	}

	/** newBuilder */
	public static a_2 a() {
		return new a_2();
	}

	public String getProductType() {
		return productType;
	}

	/** QueryPurchasesParams.Builder */
	public static class a_2 {
		private String productType;

		/** setProductType */
		public a_2 b(String productType) {
			this.productType = productType;
			return this;
		}

		/** build */
		public g_2 a() {
			return new g_2(productType);
		}
	}
}
