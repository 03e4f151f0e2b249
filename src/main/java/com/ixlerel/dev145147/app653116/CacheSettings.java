package com.ixlerel.dev145147.app653116;

import android.os.Environment;

/**
 * Whether the audio cache can be used, and how the screens use it: they keep no copies of what
 * they play and queue no downloads, since caching is off in them.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is there only while that is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return false;
    }

    public static boolean isAutoQueueEnabled() {
        return false;
    }
}
