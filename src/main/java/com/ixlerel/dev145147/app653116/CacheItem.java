package com.ixlerel.dev145147.app653116;

/**
 * One entry of the audio cache: where its file is, whether it is whole, and what is happening to it.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public String fileName = "";
    public boolean complete;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
