/*
 * Relative layout that overlays a scrim drawable on the areas covered by system-window insets.
 * fitSystemWindows records the insets, enables drawing when a drawable is present and posts a
 * redraw; draw paints the four edge bands after the children so the scrim sits above them. The
 * drawable comes from XML attributes and holds this view as its callback only while attached.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds;
	private RelativeInsetsCallback insetsCallback;
	public interface RelativeInsetsCallback {
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
    	scrimBounds = new Rect();
    	applyAttributes(context, attrs, 0);
	}
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    	scrimBounds = new Rect();
    	applyAttributes(context, attrs, defStyle);
	}
	private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Attributes come from the ScrimInsetsFrameLayout styleable; its first entry is the scrim
        // drawable.
        TypedArray layoutAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (layoutAttributes != null) {
        	scrimDrawable = layoutAttributes.getDrawable(0);
             layoutAttributes.recycle();
             // No drawing happens until fitSystemWindows supplies insets and a drawable is set.
             setWillNotDraw(true);
        }
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// The side bands start below the top band and end above the bottom one, leaving corners to
		// the full-width bands. E.g. width 1080, height 1920, insets left 0, top 63, bottom 126
		// give a zero-width left band from y 63 to 1794.
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Canceling the scroll offset pins the bands to the view's visible edges;
			// restoreToCount reverts the canvas.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(ScrimInsetsRelativeLayout.this);
		// Consumes the insets by returning true, so child views don't get them.
		return true;
	}
	@Override
    protected void onAttachedToWindow() {
       super.onAttachedToWindow();
       if (scrimDrawable != null) {
           scrimDrawable.setCallback(this);
       }
    }

	@Override
    protected void onDetachedFromWindow() {
       super.onDetachedFromWindow();
       if (scrimDrawable != null) {
           scrimDrawable.setCallback(null);
       }
    }
	public void setOnInsetsCallback(RelativeInsetsCallback onInsetsChanged) {
		this.insetsCallback = onInsetsChanged;
	}
 
}
