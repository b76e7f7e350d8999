/*
 * A WebView that acts as a nested scrolling child, so a parent such as a collapsing toolbar layout
 * can take part of each vertical drag. Every NestedScrollingChild method is delegated to a
 * NestedScrollingChildHelper created in both constructors. onTouchEvent starts a nested scroll on
 * down and offers each move to the parent before and after this view's own share. It tracks how
 * far the parent has shifted the view in the window, and stops the nested scroll on up, cancel or
 * pointer changes.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper childHelper;
	
	private int lastMotionY;
	/**
	 * Reused output arrays for the helper's dispatch calls; index 1 holds the vertical value.
	 */
	private final int[] nestedOffset = new int[2];		
	private final int[] nestedConsumed = new int[2];
	/**
	 * Total vertical window shift caused by the parent during the current gesture; reset to 0 on
	 * each ACTION_DOWN.
	 */
	private int nestedOffsetY;	
	
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	
    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

    	initChildHelper();
	}    
    
	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initChildHelper();
	}

	private void initChildHelper() {
    	childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);		
	}
	
	// NestedScrollingChild
    
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}	

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override	
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The copy is taken before ev is shifted below, so a move's copy carries only that move's
		// own nested offsets.
		MotionEvent eventCopy = MotionEvent.obtain(ev);		
		
	   	final int action = MotionEventCompat.getActionMasked(ev);

	   	if (action == MotionEvent.ACTION_DOWN) {
	   		nestedOffsetY = 0;
	   	}
	   		
		final int eventY = (int) ev.getY();
   		// eventY is read before this shift, so lastMotionY stays in raw coordinates while non-move
   		// events reach WebView with the accumulated shift applied.
   		ev.offsetLocation(0, nestedOffsetY);
	   	boolean returnValue = false;
	   	switch (action) {
	   		case MotionEvent.ACTION_DOWN: {
				lastMotionY = eventY;
				
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);	
				
				returnValue = super.onTouchEvent(ev);					   
				break;  
	   		}

			case MotionEvent.ACTION_MOVE: {
				// Offer the scroll to the nested scrolling parent before and after
				// working out how much of it this view consumes
				int deltaY = lastMotionY - eventY;
				// The parent gets first claim on the drag, and whatever it consumes is removed
				// from deltaY before this view scrolls.
				if (dispatchNestedPreScroll(0, deltaY, nestedConsumed, nestedOffset)) {
			        deltaY -= nestedConsumed[1];         
			        eventCopy.offsetLocation(0, nestedOffset[1]);
			        nestedOffsetY += nestedOffset[1];	        
				}	        

		        final int oldY = getScrollY();
		        // Subtracting the window shift keeps the next delta relative to where the finger
		        // is over the content.
		        lastMotionY = eventY - nestedOffset[1];
				// The scroll is clamped only at the top. For example, oldY 10 and deltaY -30 give
				// newScrollY 0, dyConsumed -10 and dyUnconsumed -20, and that remainder is offered
				// to the parent.
				final int newScrollY = Math.max(0, oldY + deltaY);
		        final int dyConsumed = newScrollY - oldY;
		        final int dyUnconsumed = deltaY - dyConsumed;
		        
		        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed,
		        		nestedOffset)) {
		            lastMotionY -= nestedOffset[1];
		            eventCopy.offsetLocation(0, nestedOffset[1]);
		            nestedOffsetY += nestedOffset[1];
		        }  	        			
						
				returnValue = super.onTouchEvent(eventCopy);										
				eventCopy.recycle();				
				break;				
			}

			case MotionEvent.ACTION_UP:
				stopNestedScroll();
				
				returnValue = super.onTouchEvent(ev);				
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				stopNestedScroll();
				
				returnValue = super.onTouchEvent(ev);				
				break;
	   	}		
		
	   	// A move recycles its copy itself once WebView has handled it. Every other action recycles
	   	// it here, including actions outside the switch, which never reach WebView and return
	   	// false.
	   	if (action != MotionEvent.ACTION_MOVE) eventCopy.recycle();
	   	return returnValue;		   
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}	
}
