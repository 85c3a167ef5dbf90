/*
 * An ImageView that tints its drawable with a colour filter taken from a ColorStateList, using
 * SRC_IN by default. The list comes from XML attributes in the two constructors that take
 * attributes, or from bindTint, which sets a single colour from an ObservableInt.
 * drawableStateChanged reapplies the colour for the current state when the list is stateful, so
 * states such as pressed can change the tint.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Reads no attributes, so the view stays untinted until bindTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadTintAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        loadTintAttributes(context, attributeSet, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the colour for the current drawable state, or 0 when no entry matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        try {
            if (context == null) {
                return;
            }
            TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attributeSet, AppStyleables.Styleable.TintableImageView, defStyle, 0);
            // A resource reference is resolved through AppCompatResources, and a literal colour is
            // read with getColorStateList.
            int tintResource = ta.getResourceId(0, 0);
            if (tintResource != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintResource);
            } else {
                tintList = ta.getColorStateList(0);
            }
            ta.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
            // leave the image untinted
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt tint) {
        // valueOf builds a list with one colour for all states, so it is not stateful and
        // drawableStateChanged will not reapply it.
        ColorStateList list = ColorStateList.valueOf(tint.get());
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        view.tintList = list;
        view.tintMode = mode;
        if (list != null) {
            view.setColorFilter(list.getColorForState(view.getDrawableState(), 0), mode);
            // invalidate forces a redraw with the new filter.
            view.invalidate();
        } else {
            view.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Stateless lists give the same colour in every state, so they are not reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
