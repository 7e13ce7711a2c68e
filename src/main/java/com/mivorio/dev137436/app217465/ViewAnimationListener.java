package com.mivorio.dev137436.app217465;

import android.view.View;
import android.view.animation.Animation;

// Hides a popup view once it has slid out of its container.
final class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    ViewAnimationListener(final View aView) {
        view = aView;
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }
}
