package com.mivorio.dev658380.app648075;

import android.content.Context;

/**
 * The app's name for the "listening to" texts. The theme id is the string resource of the app's
 * label (-1 or 0 when none is resolved).
 */
final class AppTheme {
	static int getThemeId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int themeId) {
		if (themeId > 0) {
			return context.getString(themeId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
