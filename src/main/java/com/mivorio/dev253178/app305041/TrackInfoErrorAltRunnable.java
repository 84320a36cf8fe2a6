/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, with the
 * Radio44632 screen as the toast's context.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorAltRunnable implements Runnable {
	final Radio44632 radio;
	
	TrackInfoErrorAltRunnable(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
