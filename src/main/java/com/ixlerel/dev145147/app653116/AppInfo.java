/*
 * Gives the app's manifest label as a resource id or as text.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;

/**
 * The app's name, as the manifest labels it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * An id of zero means the label is no string resource, so it is loaded through the package
     * manager instead.
     */
    public static String getAppName(Context context, int appNameResId) {
        return appNameResId != 0 ? context.getString(appNameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
