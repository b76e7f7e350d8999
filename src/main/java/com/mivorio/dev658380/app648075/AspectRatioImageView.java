/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio, using two flag bits
 * read from styled attributes. onMeasure takes the space the specs offer minus padding as a
 * maximum box. It can shrink that box to a fraction of a chosen ancestor's size, then scales the
 * drawable to fit. With both flags the whole drawable fits inside the box; with one flag that axis
 * is kept and the other is derived. Without a drawable, flags or a usable intrinsic size it
 * measures as a plain ImageView.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int ratios = 0;
		TypedArray a = context.obtainStyledAttributes(attrs, 
			R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: 0x01 enables the width ratio and 0x02 the height ratio, so 3
		// enables both and 0 neither.
		ratios = a.getInt(0, 0);
		useWidthRatio = (ratios & 0x01) == 0x01;
		useHeightRatio = (ratios & 0x02) == 0x02;
		// Index 1 names the ancestor to limit against, and -1 skips the search. Indexes 2 and 3
		// are fractions of that ancestor's size, both defaulting to 1.
		ratioParentId = a.getResourceId(1, -1);
		widthRatio = a.getFloat(2, 1);
		heightRatio = a.getFloat(3, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingSize = getPaddingLeft() + getPaddingRight();
		int paddingVertSize = getPaddingTop() + getPaddingBottom();
		int newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingSize;
        int newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertSize;
        double maxWidth = newWidth;
        double maxHeight = newHeight;
        // The search runs only when a ratio differs from 1, so an ancestor id on its own changes
        // nothing.
        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
        	View parentView = (View)getParent();
        	View ancestor = parentView;
            // Find the nearest ancestor with the specified id
        	while (ancestor != null) {
        		if (ancestor.getId() == ratioParentId) {
        			ViewGroup.LayoutParams viewLayout = ancestor.getLayoutParams();
        	        if (viewLayout != null) {
        	        	// Layout parameters are available; get maximum width 
        	        	double parentWidthLimit;
        	        	// A positive layout width is an explicit size; MATCH_PARENT and
        	        	// WRAP_CONTENT are negative, so those cases fall back to the measured
        	        	// width.
        	        	if (viewLayout.width > 0) {
        	        		// Use parent's layout parameeters width
        	        		parentWidthLimit = (viewLayout.width * widthRatio) - paddingSize;
        	        	}
        	        	else {
        	        		// Use parent's measured width
        	        		parentWidthLimit = (ancestor.getMeasuredWidth() * widthRatio) - paddingSize;
        	        	}
        	        	// Get maximum height
        	        	double parentMaxHeight;
        	        	if (viewLayout.height > 0) {
        	        		// Use parent's layout parameters height
        	        		parentMaxHeight = (viewLayout.height * heightRatio) - paddingVertSize;
        	        	}
        	        	else {
        	        		// Use parent's measured height
        	        		parentMaxHeight = (ancestor.getMeasuredHeight() * heightRatio) - paddingVertSize;
        	        	}
        	        	// Limit to the parent's width and height when they are positive and smaller
        	        	maxHeight = (parentMaxHeight > 0) && (maxHeight > parentMaxHeight) ? parentMaxHeight : maxHeight;
        	        	// Example: maxWidth 400, ancestor 600 wide, widthRatio 0.5, padding 20
        	        	// gives a limit of 280, so maxWidth becomes 280; a limit of 0 or less is
        	        	// ignored.
        	        	maxWidth = (parentWidthLimit > 0) && (maxWidth > parentWidthLimit) ? parentWidthLimit : maxWidth;
        	        }
        	        // Stops at the first matching ancestor, whether or not it had layout params.
        	        ancestor = null;
        		}
        		else {
        			ancestor = (ancestor.getParent() instanceof View) ? (View)ancestor.getParent() : null;
        		}
        	}
        }
		Drawable d = getDrawable();

		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if ((iw > 0) && (ih > 0)) {
					double rw = Math.abs(maxWidth / iw);
					double rh = Math.abs(maxHeight / ih);
			        // The smaller scale makes the drawable fit inside the box. Example: a 300x200
			        // box and a 100x50 drawable give scales 3 and 4; 3 wins, so the content is
			        // 300x150 plus padding, both EXACTLY. Adding 0.5 rounds to the nearest pixel.
			        double newRatio = Math.min(rw, rh);
			        super.onMeasure(
			        	MeasureSpec.makeMeasureSpec((int)(newRatio * iw + 0.5) + paddingSize, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int)(newRatio * ih + 0.5) + paddingVertSize, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}			
			else if (useWidthRatio) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0) {
					// Width stays as offered and height follows the ratio. Example: maxWidth 300
					// and a 100x50 drawable give height 150 plus vertical padding.
					double scaledHeight = (maxWidth * ih / iw);
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingVertSize, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeightRatio) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// Mirror of the width case: maxHeight 200 and a 100x50 drawable give width 400
					// plus horizontal padding.
					double scaledWidth = (maxHeight * iw / ih);
					super.onMeasure(MeasureSpec.makeMeasureSpec(
						(int)(scaledWidth + 0.5) + paddingSize, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
