/*
 * Removes dialog 3 and shows a long toast, with the activity as context, saying track info could
 * not be fetched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorRunnable44616 implements Runnable
{
	TrackInfoErrorRunnable44616(Radio44616 radio)
	{
		this.radio = radio;
	}

	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}

	private final Radio44616 radio;
}
