package com.mivorio.dev253178.app305041;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast; the track info fields are left
 * untouched.
 */
final class TrackInfoErrorRunnable4 implements Runnable {
	final Radio44633 radio;

	TrackInfoErrorRunnable4(Radio44633 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Called if track info failed to load
		radio.removeDialog(3);

		// Show error message
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();

		return;
	}

}
