/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. The tint
 * is read from a styled attribute when the view is inflated, or set later through setTint, and
 * stateful tints are applied again whenever the drawable state changes, so pressed or selected
 * states can pick another color.
 */
package com.lorririx.myapps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * SRC_IN keeps the drawable's shape and replaces its color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadStyledTint(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray imgAttr = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);

                // The attribute may name a color resource, which AppCompatResources resolves, or
                // hold an inline color. A missing resource throws NotFoundException, which is
                // swallowed and leaves no tint; the attributes are recycled either way.
                try {
                    int tintId = imgAttr.getResourceId(R.styleable.TintableImageView_imageTint, 0);
                    if (tintId != 0)
                        tintList = AppCompatResources.getColorStateList(context, tintId);
                    else
                        tintList = imgAttr.getColorStateList(R.styleable.TintableImageView_imageTint);
                } finally {
                    imgAttr.recycle();
                }

                applyTint();
            }
        } catch (Resources.NotFoundException ex) { /*Ignore*/ }
    }

    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        tintList = color;
        tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives one color for every state, so it need not be applied
        // again.
        if ((tintList != null) && tintList.isStateful())
            applyTint();
    }
}
