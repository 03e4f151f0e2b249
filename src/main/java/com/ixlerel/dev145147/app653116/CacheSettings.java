package com.ixlerel.dev145147.app653116;

import android.os.Environment;

/**
 * Whether the audio cache can be used.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is there only while that is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
