package com.ixlerel.dev145147.app653116;

/**
 * Shows the track info dialog once track info for the item arrives.
 */
final class Audioplayer_1585752354_7d22ed5c46$17 implements TrackInfoListener
{

	Audioplayer_1585752354_7d22ed5c46$17(Audioplayer_1585752354_7d22ed5c46 player, AudioItem audioItem)
	{
		this.player = player;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		player.removeDialog(3);
		Audioplayer_1585752354_7d22ed5c46.dismissPendingDialog(player);
		player.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		// Always blank on this path.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1585752354_7d22ed5c46.applyTrackInfo(player);
		player.showingTrackInfo = true;
		Audioplayer_1585752354_7d22ed5c46.resetTrackInfoFields(player);
		player.showDialog(2);
	}

	final Audioplayer_1585752354_7d22ed5c46 player;
	final AudioItem item;
}
