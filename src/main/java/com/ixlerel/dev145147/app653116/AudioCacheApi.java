package com.ixlerel.dev145147.app653116;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: its items, their downloads and the cache file.
 */
public interface AudioCacheApi {

    /** Hears of each change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemState(String key, CacheItem.CacheState state);

    void setItemSize(String key, int size);

    void setItemSizeAndState(String key, int size, CacheItem.CacheState state);

    void setItemComplete(String key, boolean isComplete);

    String getCacheDirectory();

    boolean requestDownload(String fromUri, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getItemName(String key);

    CacheItem getCacheItem(String key);

    boolean deleteCachedFile(String fromUri);

    void setCurrentFile(String fileName);
}
