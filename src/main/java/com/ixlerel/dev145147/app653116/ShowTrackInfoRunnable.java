/*
 * Closes dialog 3 on the owning player and clears its pending track-info task and item. It then
 * fills the track-info fields from the item and opens dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1585752153_6814a73e16 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1585752153_6814a73e16 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        // Only title and description are shown; the rest are blank.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
