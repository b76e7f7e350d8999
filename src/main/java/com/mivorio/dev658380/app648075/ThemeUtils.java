package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' control colours.
 */
final class ThemeUtils {
	/** The resource id that the theme attribute points to, or 0 when the theme lacks it. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The themed context's primary text colour (black when it has none). */
	static int getTextColor(Context themed) {
		return getTextColor(themed, Color.BLACK);
	}

	static int getTextColor(Context themed, int defaultColor) {
		TypedArray attributes = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return attributes.getColor(0, defaultColor);
		} finally {
			attributes.recycle();
		}
	}
}
