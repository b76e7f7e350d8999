/*
 * Adds spacing and optional divider lines between RecyclerView items in one orientation.
 * getItemOffsets reserves room per item: a leading offset for the first item after the header, a
 * trailing offset for the last item, and padding plus divider thickness before each item past
 * position 0 whose divider is visible. onDraw paints the divider in the slice of that room next to
 * each such child. Both consult isDividerVisible, where a ViewHolder implementing
 * DividerVisibilityCallback decides per row.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface DividerVisibilityCallback {
        boolean isVisible();
    }

    private Drawable divider;
    private int offset;
    private int defaultPadding;           // Padding between dividers
    /**
     * An unassigned boolean field stays false, so holders without the callback get no divider and
     * no extra padding.
     */
    private boolean defaultVisible;     // Visibility to be assumed if callback not available
    private boolean hasHeader;            // If there is a header that should be ignored
    private int orientation;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = ta.getDrawable(0);
        ta.recycle();
        // Anything other than LinearLayoutManager HORIZONTAL or VERTICAL is rejected.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;       // There is always a header
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Leading and trailing edge space starts equal to the material_padding dimension.
        offset = defaultPadding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        // A holder implementing the callback decides for its own row; any other holder falls back
        // to defaultVisible.
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // If holder implements callback then pick up visibility flag from there
        if (holder instanceof SelectiveDividerItemDecoration.DividerVisibilityCallback) {
            SelectiveDividerItemDecoration.DividerVisibilityCallback dvc = (SelectiveDividerItemDecoration.DividerVisibilityCallback)holder;
            return dvc.isVisible();
        }
        // Return default
        return defaultVisible;
    }

    @Override
    public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // Calculate predefined offsets
        int leftOffset = 0;
        int rightOffset = 0;
        	// The first item after the header (if any) gets the leading offset
        	boolean isTopOffset = !hasHeader && (pos == 0)
        			|| hasHeader && (pos == 1);
        	// && binds tighter than ||, so this reads (no header and pos 0) or (header and pos 1).
        	// Leading and trailing mean top and bottom when vertical, left and right when
        	// horizontal.
        	if (isTopOffset) {
        		leftOffset = offset;
        		rightOffset = 0;
        	} else if (pos == parent.getAdapter().getItemCount() - 1) {
        		leftOffset = 0;
        		rightOffset = offset;
        	} else {
        		leftOffset = 0;
        		rightOffset = 0;
        	}
        // Need to apply offset for this element (which comes from the container padding)
        // Then apply the additional offset to allow for the divider
        if (pos > 0 && isDividerVisible(view, parent)) {
            leftOffset += defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
            	outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // E.g. vertical, padding 16, divider 2px, 5 items including the header: position 1
                // gets top 16+16+2=34, position 2 top 18, position 4 top 18 and bottom 16, and the
                // header nothing.
                outRect.set(0, leftOffset + divider.getIntrinsicHeight(), 0, rightOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leftOffset + divider.getIntrinsicWidth(), 0, rightOffset, 0);
            }
        } else {
            // The header and rows with hidden dividers get only the edge offsets.
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, leftOffset, 0, rightOffset);
            else
                outRect.set(leftOffset, 0, rightOffset, 0);
        }
    }

    @Override public void onDraw (Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // Rows are chosen by adapter position, as in getItemOffsets, so the header never gets one.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                // Same rule as getItemOffsets, so a divider is drawn only where its space was
                // reserved.
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounds the translation to whole pixels (3.6 becomes 4) so the divider moves
                    // with an animating row.
                    final int ty = (int)(child.getTranslationY() + 0.5f);
                    // The divider fills the last intrinsicHeight pixels above the row's top
                    // margin, the end of the reserved offset nearest the row, with the padding
                    // above it.
                    final int top = child.getTop() - layoutParams.topMargin + ty - intrinsicHeight;
                    divider.setBounds(left, top, right, top + intrinsicHeight);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int intrinsicWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int tx = (int)(child.getTranslationX() + 0.5f);
                    // Horizontal mirror: the divider sits just left of the child's left margin,
                    // shifted by translationX, and spans the parent's height inside its padding.
                    final int left = child.getLeft() - layoutParams.leftMargin + tx - intrinsicWidth;
                    final int right = left + intrinsicWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
