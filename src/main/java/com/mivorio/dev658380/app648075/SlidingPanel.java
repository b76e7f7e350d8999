/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation
 * and builds a listener that collapses the panel when an animation ends. A nested saved state
 * carries one int through a Parcel after the base view state.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration;
    private boolean expanded;
    private Animation fadeAnimation;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        duration = 300;
        expanded = false;
        fadeAnimation = null;
        // Hides the panel once its animation has finished
        animationListener = new Animation.AnimationListener() {
            public final void onAnimationEnd(Animation animation) {
                // With GONE the finished panel also gives up its layout space instead of
                // just becoming invisible.
                setVisibility(GONE);
            }

            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
            }
        };
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable, and a layout that omits it
        // gets 300.
        duration = a.getInt(0, 300);
        // Recycling returns the array to the shared pool, so it must come after every read.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener;

    static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR;
        int savedValue;

        static {
            CREATOR = new Creator() {
                public final SavedState createFromParcel(Parcel source) {
                    return new SavedState(source);
                }

                public final SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
        }

        /**
         * Reads the int after the superclass state, in the same order writeToParcel writes them.
         * Changing one order without the other would misread the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }
    }

}
