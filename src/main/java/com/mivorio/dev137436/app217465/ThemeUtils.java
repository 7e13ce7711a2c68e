package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes for the screens' controls bar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at (for example a theme overlay), or 0 when the
     * attribute is not set.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme made of the context's theme with the given style applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The theme's accent colour, or fallback when it has none.
     */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorAccent});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary colour of a theme applied over the context's theme.
     */
    public static int getPrimaryColor(Context context, int themeRes) {
        TypedArray a = obtainTheme(context, themeRes).obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Black or white, whichever reads better on color.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * color, unless it is the same as baseColor, in which case the contrast colour of baseColor.
     */
    public static int getTintColor(int baseColor, int color) {
        return color == baseColor ? getContrastColor(baseColor) : color;
    }
}
