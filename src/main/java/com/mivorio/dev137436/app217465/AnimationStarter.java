/*
 * Runnable that starts a stored animation on a view when run, holding the view only weakly so a
 * pending task does not keep it alive.
 */
package com.mivorio.dev137436.app217465;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;

    private final Animation animation;

    public AnimationStarter(final View aView, final Animation anAnimation) {
        viewRef = new WeakReference<View>(aView);
        animation = anAnimation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        final Animation anim = animation;
        if (view != null && anim != null) {
            // Views set to GONE are skipped; INVISIBLE views still get the animation.
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(anim);
            }
        }
    }
}
