package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Each run toggles the time view once, so repeated posting makes it blink. A null view leaves the
 * flag unchanged.
 */
final class AltLoadingBlinker implements Runnable {
	final Radio44634 radio;

	AltLoadingBlinker(Radio44634 radio) {
		this.radio = radio;
	}

	// Alternately shows and hides the time view
	@Override
	public final void run() {
		// Flip visibility state to simulate blinking
		if (radio.timeCurrentView != null) {
			boolean v;

			if (radio.mediaEnabled) {
				v = true;
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			}	else {
				v = false;
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}

			// mediaEnabled flips on every call, so the next run does the opposite.
			radio.mediaEnabled = !radio.mediaEnabled;
		}
	}
}
