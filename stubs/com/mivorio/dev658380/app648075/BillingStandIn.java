package com.mivorio.dev658380.app648075;

import android.content.Context;

/**
 * Stand-in for the in-app billing service (purchases such as "ads removed"), which is not rebuilt:
 * nothing has been bought, so every purchase check answers "not bought".
 */
final class BillingStandIn {
	static boolean isPurchased(Context context, String productId) {
		return false;
	}
}
