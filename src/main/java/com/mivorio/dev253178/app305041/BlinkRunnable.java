/*
 * Each run flips the current-time view between visible (0) and invisible (4), with debugFlag
 * holding the phase; a null view is skipped.
 */
package com.mivorio.dev253178.app305041;

final class BlinkRunnable implements Runnable {

	final Radio44643 radio;

	BlinkRunnable(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			int i;
			if (radio.debugFlag)
				i = 0;
			else
				i = 4;
			radio.currentTimeView.setVisibility(i);
			if (radio.debugFlag)
				radio.debugFlag = false;
			else
				radio.debugFlag = true;
		}
	}
}
