/*
 * Each run flips the time view between visible and invisible, so repeated runs make it blink.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkTask implements Runnable {
	/** The radio we are part of */
	final Radio44456 radio;

	BlinkTask(final Radio44456 owner) {
		radio = owner;
	}

	public final void run() {
		if (radio.timeView != null) {
			if (radio.blinkVisible) {
				radio.timeView.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeView.setVisibility(View.INVISIBLE);
			}
			// The flag is flipped after it is applied, so the next run shows the opposite state.
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
