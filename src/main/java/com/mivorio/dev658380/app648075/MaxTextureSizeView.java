package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {
	public MaxTextureSizeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// This makes onDraw run so the texture limits can be read on the first draw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// This runs once and needs the view to be a child of a ViewGroup, because getParent() is
		// cast without a null check. Below API 14 or on a software canvas, TextureLimits keeps its
		// previous values.
		super.onDraw(canvas);
		
		// Read the maximum bitmap size from the hardware accelerated canvas
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			// Stored in TextureLimits so that it's accessible elsewhere in the code
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();			
		}
		
		// After the first pass through onDraw we do not want to be called
		// again so remove the view from its parent and do nothing the next
		// time
		((ViewGroup)getParent()).removeView(this);
		setWillNotDraw(true);
	}
}
