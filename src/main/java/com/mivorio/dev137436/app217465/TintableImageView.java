/*
 * An ImageView that reads a tint from its attributes and draws its image through it as a SRC_IN
 * color filter. It picks the tint's color for the current drawable state, and picks again whenever
 * that state changes and the tint depends on it.
 */
package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (this.tint != null)
            setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        TintTypedArray tintTypedArray;
        try {

            // A null context returns early with no tint, so the image draws unfiltered.
            if (context == null) {return;}
            tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
            // A resource id is resolved through AppCompatResources; otherwise the attribute's
            // direct value is used.
            int resourceId = tintTypedArray.getResourceId(0, 0);
            if (resourceId != 0) {
                this.tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
            } else {
                this.tint = tintTypedArray.getColorStateList(0);
            }

            tintTypedArray.recycle();
            applyTint();

        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the image untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A tint that is not stateful gives the same color in every state, so it need not be
        // reapplied.
        if ((this.tint != null) && (this.tint.isStateful()))
            applyTint();
    }
}
