package com.ixlerel.dev145147.app653116;

import android.content.Context;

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
}
