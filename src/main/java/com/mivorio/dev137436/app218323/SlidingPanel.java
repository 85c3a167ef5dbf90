/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation with that duration. It also holds a listener that sets the panel to GONE when an
 * animation ends. A nested SavedState writes one int after the base view state and reads it back
 * in the same order.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Default of 300 ms, kept when the styled attribute is absent.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    // hides the panel once its animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, AppStyleables.Styleable.SlidingPanel, 0, 0);
        // Reads index 0 of the styleable array and falls back to 300 when it is unset.
        duration = a.getInt(0, 300);
        // recycle returns the TypedArray to the system pool, so it must not be read after this.
        a.recycle();

        fadeAnimation  = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The styled duration replaces whatever duration the animation resource declares.
        fadeAnimation.setDuration(duration);

    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            // Fields must be read in the order writeToParcel wrote them, with the base state first
            // and then savedValue.
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
