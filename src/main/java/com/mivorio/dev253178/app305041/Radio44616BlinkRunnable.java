/*
 * Each run flips timeCurrentView between visible and invisible, using radio.dirty as the phase, so
 * repeated runs make it blink; it does nothing while the view is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class Radio44616BlinkRunnable implements Runnable 
{
	final Radio44616 radio;
	

	Radio44616BlinkRunnable(Radio44616 self)
	{
		radio = self;
	}
	

	@Override public final void run() 
	{
		if (radio.timeCurrentView != null) {
			if (radio.dirty) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.dirty = !radio.dirty;
		}
	}
}
