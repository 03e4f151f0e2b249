package com.ixlerel.dev145147.app653116;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {

    /** The playlist a manager loaded last, for a PLAY request that asked for it to be loaded. */
    static volatile Playlist loadedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
