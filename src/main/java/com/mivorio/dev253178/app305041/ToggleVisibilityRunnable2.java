/*
 * Each run flips currentTimeView between visible and invisible, using unusedFlag as the toggle, so
 * repeated runs make the time blink. It does nothing while the view is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class ToggleVisibilityRunnable2 implements Runnable {
	final Radio44632 radio;
	
	ToggleVisibilityRunnable2(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.unusedFlag) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// The flag flips only when the view exists, so a null view leaves the next run's
			// visibility unchanged.
			radio.unusedFlag = !radio.unusedFlag;
		}	
	}
}
