/*
 * Toggles the radio screen's current-time view between visible and invisible on each run, which
 * makes it blink when posted repeatedly; it does nothing while that view is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class IndicatorBlinkTask implements Runnable {

	final Radio44626 radio;
	
	IndicatorBlinkTask (Radio44626 radio) {
		this.radio = radio;
	}
	
	public final void run () {
		
		if (radio.currentTimeView != null) {
			if (radio.indicatorVisible) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.indicatorVisible = radio.indicatorVisible ? false : true;
		}
	}
}
