/*
 * An ImageView that reads a tint color list from its XML attributes and applies the color for its
 * current drawable state as a SRC_IN color filter. The filter is applied again whenever the
 * drawable state changes, if the color list varies by state.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before loading attributes because applyTint reads the mode.
        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // SRC_IN keeps the drawable's alpha and replaces its color, so a state mapped to red
            // draws the icon shape in red. A state with no match uses 0, which is fully
            // transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintListId = a.getResourceId(0, 0);
                // A resource id goes through ContextCompat so color lists that use theme
                // attributes resolve. A literal color is read directly.
                if (tintListId != 0) {
                    tintList = ContextCompat.getColorStateList(context, tintListId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                // Applied once now so the tint shows even if the drawable state never changes
                // again.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the image untinted
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has a single color, which was already applied when the attributes were
        // loaded.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
