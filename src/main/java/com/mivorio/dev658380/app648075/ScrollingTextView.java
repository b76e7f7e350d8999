/*
 * TextView that always reports itself focused, so a marquee set through ellipsize keeps scrolling
 * without real focus.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Use this class in a TextView to get marquee scrolling in place.
 * 
 */
public class ScrollingTextView extends TextView {
	 public ScrollingTextView(final Context context) {
        super(context);
    }
 
    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
 
    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
 
    @Override
    public boolean isFocused() {
        // TextView's marquee checks focus, so it runs whenever the text overflows.
        return true;    
    }
 
    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; losses are swallowed, so TextView never reacts to
        // losing focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
 
    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Window focus loss is likewise dropped.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
