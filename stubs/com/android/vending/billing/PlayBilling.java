package com.android.vending.billing;

/**
 * Stand-in for Google Play in-app billing, which can't be had here. No store answers, so every
 * purchase comes back unpaid. Only a test's own call to answerPaidForTest makes it answer paid.
 */
public class PlayBilling {
	public interface PurchaseListener {
		void onPurchaseFinished(String productId, boolean paid);
	}

	private static boolean paid = false;

	public static void answerPaidForTest(boolean answer) {
		paid = answer;
	}

	public static void purchase(String productId, PurchaseListener listener) {
		listener.onPurchaseFinished(productId, paid);
	}
}
