/*
 * Each run flips the time view between visible and invisible, using radio.interactive as the
 * phase, so repeated runs make it blink; it does nothing while timeView is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class Radio44615BlinkRunnable implements Runnable 
{
	final Radio44615 radio;
	

	Radio44615BlinkRunnable(Radio44615 self)
	{
		radio = self;
	}
	

	@Override public final void run() 
	{
		if (radio.timeView != null) {
			if (radio.interactive) {
				radio.timeView.setVisibility(View.VISIBLE);
			} else {
				radio.timeView.setVisibility(View.INVISIBLE);
			}
			radio.interactive = !radio.interactive;
		}
	}
}
