package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Each run toggles the time view once, so repeated posting makes it blink. A null view leaves the
 * flag unchanged.
 */
final class LoadingBlinker implements Runnable {
	final Radio44633 radio;

	LoadingBlinker(Radio44633 radio) {
		this.radio = radio;
	}

	// Alternately shows and hides the time view
	@Override
	public final void run() {
		// Flip visibility state to simulate blinking
		if (radio.currentTimeView != null) {
			boolean v;

			if (radio.pendingRestore) {
				v = true;
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}	else {
				v = false;
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// The net effect is that the flag flips on every call.
			radio.pendingRestore = !v;
		}
	}
}
