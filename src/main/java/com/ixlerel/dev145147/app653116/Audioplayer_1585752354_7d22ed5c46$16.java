package com.ixlerel.dev145147.app653116;

/**
 * Metadata callback bound to one player and the item it was requested for.
 */
final class Audioplayer_1585752354_7d22ed5c46$16 implements StreamMetadataTask.LoadListener
{

	Audioplayer_1585752354_7d22ed5c46$16(Audioplayer_1585752354_7d22ed5c46 player, AudioItem audioItem)
	{
		this.player = player;
		item = audioItem;
	}

	@Override
	public final void onLoadError(String html, int status)
	{
		// Only these two status codes store the returned html on the player. Other codes are
		// ignored.
		if (status == -3 || status == -1)
			player.lastBadHtml = html;
	}


	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		Audioplayer_1585752354_7d22ed5c46.showTrackInfo(player, item, metadata);
	}

	final Audioplayer_1585752354_7d22ed5c46 player;
	final AudioItem item;
}
