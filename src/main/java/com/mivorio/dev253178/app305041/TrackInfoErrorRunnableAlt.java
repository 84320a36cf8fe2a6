/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the item.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt
    implements Runnable {

	TrackInfoErrorRunnableAlt(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void run()
	{
		Radio.removeDialog(3);
		Toast.makeText(Radio, "Unable to get track info for that item.", 1).show();
	}

	final Radio44642 Radio;
}
