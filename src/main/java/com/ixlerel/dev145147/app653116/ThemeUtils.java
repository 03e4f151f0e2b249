package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up values of the app's theme and resources.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme gives, or 0. */
    public static int resolveColor(Context context, int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        final int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The context seen through another theme, such as the toolbar's. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's colour for primary text. */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's alpha for disabled things, for controls that are off. */
    public static int getDimmedColor(Context context, int color) {
        final TypedValue alpha = new TypedValue();
        final float factor = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, alpha, true)
                ? alpha.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
}
