/*
 * Checks that a NestedScrollWebView with no content passes a downward drag to its nested scrolling
 * parent as unconsumed scroll. The test's FrameLayout parent accepts every nested scroll and
 * records the last vertical consumed and unconsumed values it receives.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {

    static class Parent extends FrameLayout implements NestedScrollingParent {
        /**
         * Both start at 99, so a zero or negative value shows that onNestedScroll ran.
         */
        int consumed = 99;
        int unconsumed = 99;

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed = dyConsumed;
            unconsumed = dyUnconsumed;
        }
    }

    @Test
    public void pullingPastTheTopOffersTheRestToTheParent() {
        Context context = RuntimeEnvironment.getApplication();
        Parent parent = new Parent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);

        // The finger goes down at y 470 and moves to y 500, a 30 pixel pull downward.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 470, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 500, 0));

        assertEquals(0, parent.consumed);
        // 470 minus 500 gives -30, and the view consumes none of it, so the parent is offered all
        // of it.
        assertEquals(-30, parent.unconsumed);
    }
}
