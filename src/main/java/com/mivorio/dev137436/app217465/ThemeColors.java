package com.mivorio.dev137436.app217465;

import android.content.Context;

/**
 * The fallback for the share text when nothing is playing: "listening to" the app itself.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getDefaultColor(Context context) {
        return 0;
    }

    /**
     * The name shown for the given value; every value names the app.
     */
    public static String getColorName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
