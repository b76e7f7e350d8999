package com.mivorio.dev658380.app648075;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and keeps the ad container
 * empty. Only the static calls that the app makes are here.
 */
public final class AdManager {
	static void initialize() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void refresh() {
	}

	static void onActivityStop(Activity activity) {
	}
}
