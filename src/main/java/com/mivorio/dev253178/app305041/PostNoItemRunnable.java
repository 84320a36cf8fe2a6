/*
 * Closes dialog 3 of Radio44614 and shows a long toast saying track info could not be got; it must
 * run on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class PostNoItemRunnable implements Runnable {
	final Radio44614 radio;
	

	PostNoItemRunnable(Radio44614 self)
	{
		radio = self;
	}

	@Override public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}	
}
