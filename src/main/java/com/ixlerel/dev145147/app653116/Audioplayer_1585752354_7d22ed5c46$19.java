/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585752354_7d22ed5c46$19
	implements Runnable
{

	Audioplayer_1585752354_7d22ed5c46$19(Audioplayer_1585749137_c91f6ac39f player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1585749137_c91f6ac39f player;
}
