/*
 * Stand-in for the ad manager. Ads are not rebuilt: no ad network can be had here, so every call
 * does nothing and no banner or interstitial is ever shown.
 */
package com.mivorio.dev137436.app217465;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would fill adLayout with a banner; the layout stays empty.
     */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reload the banners when a screen comes back.
     */
    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialDone() {
    }
}
