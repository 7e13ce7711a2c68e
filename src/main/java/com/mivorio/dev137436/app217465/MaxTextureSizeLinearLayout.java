package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// Linear layout that records the maximum bitmap size of a hardware-accelerated canvas on its first draw
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views that draw nothing skip onDraw by default. Clearing the flag lets the first draw
        // reach onDraw so the limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Check for hardware accelerated canvas (only API level 14 and higher)
        if (Build.VERSION.SDK_INT >= 14) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Setting the flag again makes later frames normally skip onDraw, so the limits are
        // recorded on the first draw only.
        setWillNotDraw(true);
    }
}
