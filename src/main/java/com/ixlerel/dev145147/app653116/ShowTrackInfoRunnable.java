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
        owner.clearTrackInfo();
        // Unlike TrackInfoCallback, this prepares before filling the fields. Only title and
        // description are shown; the rest are blank.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
