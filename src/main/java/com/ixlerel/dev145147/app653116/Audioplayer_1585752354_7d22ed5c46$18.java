/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description; artist, album,
 * year and shoutcast are set to empty strings, and no metadata is used.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752354_7d22ed5c46$18
	implements Runnable
{

	Audioplayer_1585752354_7d22ed5c46$18(Audioplayer_1585749137_c91f6ac39f player, AudioItem audioItem)
	{
		this.player = player;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.trackInfoTask = null;
		player.gettingTrackInfoItem = null;
		// The lookup is cleared before the fields are filled.
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	final Audioplayer_1585749137_c91f6ac39f player;
	final AudioItem item;
}
