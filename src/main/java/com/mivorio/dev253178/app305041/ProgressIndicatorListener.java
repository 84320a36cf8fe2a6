package com.mivorio.dev253178.app305041;

import android.view.View;

final class ProgressIndicatorListener implements Runnable 
{
	final Radio44614 radio;
	

	ProgressIndicatorListener(Radio44614 self)
	{
		radio = self;
	}
	

	/**
	 * Each run flips currentTimeView's visibility, so repeated posts make it blink.
	 * trackInfoLoading holds the state to apply next.
	 */
	@Override public final void run() 
	{
		if (radio.currentTimeView != null) {
			if (radio.trackInfoLoading) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.trackInfoLoading = !radio.trackInfoLoading;
		}
	}
}
