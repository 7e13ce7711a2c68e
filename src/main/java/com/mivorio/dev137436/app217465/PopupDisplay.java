/*
 * Inflates a layout chosen by a subclass into a container and, for the top or bottom position,
 * schedules the view to slide out of sight. show consults canShow, getLayoutId and setupView, adds
 * the view, and then posts a delayed 500 ms accelerating translate when animations are enabled. It
 * returns true only when a view was added.
 */
package com.mivorio.dev137436.app217465;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class PopupDisplay {
    PopupCallback callback;
    boolean visible = false;
    private boolean shown = false;

    public boolean show(Activity activity, ViewGroup container, int type) {
        View v;
        boolean result = true;
        // A missing activity or container returns false before anything is inflated.
        if (activity == null || container == null) {
            result = false;
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();
            int layoutId = getLayoutId();
            // When canShow refuses or there is no inflater, no view is made and the call returns
            // false.
            if (!canShow() || inflater == null) {
                v = null;
            } else {
                // Inflating with a null root leaves the view unattached until addView below, and
                // the root element's layout parameters are not applied.
                v = inflater.inflate(layoutId, null);
                if (v != null) setupView(activity, v);
            }
            if (v == null) {
                result = false;
            } else {
                container.addView(v);
                // Slide the view out of its container after a delay
                switch (type) {
                    case PopupConfig.Position.BOTTOM:
                        if (PopupConfig.Animations.isEnabled(activity)) {
                            // A Handler built with no arguments uses the calling thread's Looper,
                            // so show must run on a thread that has one, normally the UI thread.
                            Handler handler = new Handler();
                            // The Y delta runs from 0 to 1.0 of the view's own height, moving it
                            // down by its full height.
                            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                            animation.setDuration(500L);
                            animation.setInterpolator(new AccelerateInterpolator(1.0f));
                            animation.setAnimationListener(new ViewAnimationListener(v));
                            // The animation is built now but started only by the posted runnable,
                            // 20 seconds after show returns.
                            handler.postDelayed(new AnimationStarter(v, animation), 20000L);
                        }
                        break;
                    case PopupConfig.Position.TOP:
                        if (PopupConfig.Animations.isEnabled(activity)) {
                            Handler handler = new Handler();
                            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                            animation.setDuration(500L);
                            animation.setInterpolator(new AccelerateInterpolator(1.0f));
                            animation.setAnimationListener(new ViewAnimationListener(v));
                            handler.postDelayed(new AnimationStarter(v, animation), 20000L);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return result;
    }

    protected void onDetach(Activity activity) {
    }

    protected void onShow(Activity activity) {
    }

    protected void onHide(Activity activity) {
    }

    protected abstract boolean setupView(Activity activity, View view);

    protected abstract int getLayoutId();

    protected abstract boolean canShow();
}
