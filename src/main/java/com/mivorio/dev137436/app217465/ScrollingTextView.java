package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused so that a marquee
 * (ellipsize="marquee") keeps scrolling even when the view does not have focus.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is never passed on, so TextView never sees focus go and keeps the marquee
        // running.
        if (focused) { super.onFocusChanged(focused, direction, previouslyFocusedRect); }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is dropped for the same reason.
        if (focused) { super.onWindowFocusChanged(focused); }
    }
}
