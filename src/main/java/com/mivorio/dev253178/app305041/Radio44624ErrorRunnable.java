/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched. Both calls
 * need the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class Radio44624ErrorRunnable implements Runnable
{
	final Radio44624 radio;
	
	Radio44624ErrorRunnable(Radio44624 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
