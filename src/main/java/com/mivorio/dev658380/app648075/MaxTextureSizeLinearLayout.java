package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// Clearing the flag lets the layout's own onDraw run, so the texture limits can be read on
		// the first draw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Read the maximum bitmap size from the hardware accelerated canvas
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			// Stored in TextureLimits so that it's accessible elsewhere in the code
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();			
		}
		
		// The limits only need reading once, so the layout's own drawing is skipped from here on.
		setWillNotDraw(true);
	}
}
