package com.ixlerel.dev145147.app653116;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audioplayer_1585752354_7d22ed5c46$18
	implements Runnable
{

	Audioplayer_1585752354_7d22ed5c46$18(Audioplayer_1585752354_7d22ed5c46 player, AudioItem audioItem)
	{
		this.player = player;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1585752354_7d22ed5c46.dismissPendingDialog(player);
		// Reset runs before the fields are filled here, the reverse of the track info listener's
		// order.
		Audioplayer_1585752354_7d22ed5c46.resetTrackInfoFields(player);
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1585752354_7d22ed5c46.applyTrackInfo(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	final Audioplayer_1585752354_7d22ed5c46 player;
	final AudioItem item;
}
