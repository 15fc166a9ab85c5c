// Stand-in for the Play Billing Library's ConsumeParams (S.b_2 in the obfuscated build).
package S;

public class b_2 {
	private final String purchaseToken;

	private b_2(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	/** newBuilder */
	public static a_2 b() {
		return new a_2();
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	/** ConsumeParams.Builder */
	public static class a_2 {
		private String purchaseToken;

		/** setPurchaseToken */
		public a_2 b(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		/** build */
		public b_2 a() {
			return new b_2(purchaseToken);
		}
	}
}
