/*
 * Scrolls the given ScrollView to x 0 and to the trackInfoScrollY offset. The offset is read when
 * run, not when built, so a later change to the field takes effect.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class Radio44624ScrollRunnable implements Runnable
{
	final Radio44624 radio;
	final ScrollView scrollView;
	
	Radio44624ScrollRunnable(Radio44624 radio, ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
	}
}
