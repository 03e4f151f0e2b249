package com.ixlerel.dev145147.app653116;

/**
 * What a live stream's status page tells of it (status, listeners, bitrate and the song playing),
 * or the title a file's tags give. empty() is the one instance that stands for none.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** What a file's tags name besides its title. */
    public String artist = "";
    public String album = "";
    public String year = "";
    private final String songTitle;

    public StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
