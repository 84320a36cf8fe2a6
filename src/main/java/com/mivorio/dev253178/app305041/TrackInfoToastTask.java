/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the item.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
	final Radio44608 radio;
	
	TrackInfoToastTask(Radio44608 radio) { this.radio = radio; }
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
