/*
 * Gives all four PopupDisplay overrides fixed results: show, canShow and setupView return false
 * without reading their arguments, and getLayoutId returns 0 instead of a layout id.
 */
package com.mivorio.dev137436.app217465;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdHandlerFour extends PopupDisplay {

    @Override
    public final boolean show(final Activity aActivity, final ViewGroup aBannerViewGroup, final int anActivityType) {
        return false;
    }

    @Override
    protected final boolean canShow() {
        return false;
    }

    @Override
    protected final boolean setupView(final Activity aActivity, final View aView) {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }
}
