/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is inflated. Its listener hides the view with GONE once an animation ends, and
 * SavedState carries the view's visibility through a Parcel.
 */
package com.lorririx.myapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * When this listener is attached to an animation, the panel takes no layout space after the
     * animation ends, not merely becoming invisible.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}
        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable, and 300 stays the duration
        // when that attribute is absent.
        duration = styles.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        styles.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the same order writeToParcel writes them, after the
            // superclass state.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android uses this CREATOR to rebuild the state, and newArray only allocates, so every
         * slot is null until it is filled.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
