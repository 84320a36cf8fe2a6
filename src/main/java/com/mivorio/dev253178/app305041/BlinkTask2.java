/*
 * Toggles the current-time view between visible and invisible on each run. radio.extraFlag is
 * flipped after each change so the next run does the opposite; nothing happens while the view is
 * null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkTask2 implements Runnable {
	final Radio44609 radio;
	
	BlinkTask2(Radio44609 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.extraFlag) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.extraFlag = !radio.extraFlag;
		}
	}
}
