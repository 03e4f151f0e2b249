/*
 * Reads the player type stored under "playerType", defaulting to STREAM; valueOf throws if the
 * stored name matches no PlayerType.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;

/**
 * The user's podcast settings, kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.ixlerel.dev145147.app653116.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
