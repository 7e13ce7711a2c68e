/*
 * A LinearLayout that reads a duration attribute, defaulting to 300, loads a fade animation, and
 * holds a listener that takes the panel out of layout when an animation using it ends. SavedState
 * stores one int next to the base view state in a Parcel.
 */
package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean hidden = false;
    private Animation animation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // GONE rather than INVISIBLE, so the panel also stops taking up space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first SlidingPanel styleable attribute, and when it is unset the 300
        // default stays.
        this.duration = array.getInt(0, this.duration);
        array.recycle();

        this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel, (byte)0);
            }

            @Override
            public final Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int value;

        private SavedState(Parcel parcel)
        {
            super(parcel);
            // Reads must mirror writeToParcel: the base state first, then the int.
            this.value = parcel.readInt();
        }

        /**
         * The byte argument is ignored and only lets CREATOR reach the private constructor.
         */
        SavedState(Parcel parcel, byte unused)
        {
            this(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.value);
        }
    }
}
