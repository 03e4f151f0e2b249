/*
 * Passes loaded metadata and its item to player.showTrackInfo; on a load error with status -3 or
 * -1 it stores the HTML in player.lastBadHtml, and other statuses are ignored.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752354_7d22ed5c46$16 implements MetadataListener
{

	Audioplayer_1585752354_7d22ed5c46$16(Audioplayer_1585749137_c91f6ac39f player, AudioItem audioItem)
	{
		this.player = player;
		item = audioItem;
	}

	public final void onLoadError(String html, int status)
	{
		if (status == -3 || status == -1)
			player.lastBadHtml = html;
	}


	@Override
	public final void metadataLoaded(StreamMetadata metadata)
	{
		player.showTrackInfo(item, metadata);
	}

	final Audioplayer_1585749137_c91f6ac39f player;
	final AudioItem item;
}
