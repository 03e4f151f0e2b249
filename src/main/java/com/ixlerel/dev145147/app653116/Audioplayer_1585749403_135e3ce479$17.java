package com.ixlerel.dev145147.app653116;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1585749403_135e3ce479 player;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1585749403_135e3ce479 player, AudioItem item) {

        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown. The comment field is always cleared.
        player.removeDialog(3);
        player.resetTrackInfo();
        player.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        }
        else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        player.prepareTrackInfo();
        player.showingTrackInfo = true;
        player.cancelTrackInfoLoad();
        player.showDialog(2); // This call doesn't block
    }
}
