package com.mivorio.dev253178.app305041;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast; the track info fields are left
 * untouched.
 */
final class AltTrackInfoErrorRunnable implements Runnable {
	final Radio44634 radio;

	AltTrackInfoErrorRunnable(Radio44634 radio) {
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
