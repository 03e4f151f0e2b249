package com.ixlerel.dev145147.app653116;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it loads no ads and leaves the
 * ad holder empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adHolder) {
    }

    public static void onRestart() {
    }
}
