/*
 * Once metadata arrives, removes dialog 3, clears the player's pending track-info lookup, fills
 * its trackInfo fields from the item and the metadata, and shows dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752354_7d22ed5c46$17 implements MetadataListener
{

	Audioplayer_1585752354_7d22ed5c46$17(Audioplayer_1585749137_c91f6ac39f player, AudioItem audioItem)
	{
		this.player = player;
		item = audioItem;
	}

	@Override
	public final void metadataLoaded(StreamMetadata trackInfo)
	{
		player.removeDialog(3);
		player.trackInfoTask = null;
		player.gettingTrackInfoItem = null;
		player.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	final Audioplayer_1585749137_c91f6ac39f player;
	final AudioItem item;
}
