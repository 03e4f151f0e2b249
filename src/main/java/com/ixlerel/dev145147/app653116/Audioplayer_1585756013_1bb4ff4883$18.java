/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast set to empty strings, matching the
 * null-metadata case of the track-info listener.
 */
package com.ixlerel.dev145147.app653116;

final class AudioItemInfoRunnable implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f activity;
    final AudioItem item;

    AudioItemInfoRunnable(Audioplayer_1585749137_c91f6ac39f theActivity, AudioItem item) {
        activity = theActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with the item's own details only
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
