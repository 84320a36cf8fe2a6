package com.mivorio.dev253178.app305041;

import android.view.View;

/**
 * Each run flips currentTimeView's visibility. seekBarReady is the toggle, so repeated posts make
 * it blink.
 */
final class Radio44625BlinkRunnable implements Runnable
{
	final Radio44625 radio;

	Radio44625BlinkRunnable(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		if (this.radio.currentTimeView != null)
		{
			if (this.radio.seekBarReady)
				this.radio.currentTimeView.setVisibility(View.VISIBLE);
			else
				this.radio.currentTimeView.setVisibility(View.INVISIBLE);
			
			this.radio.seekBarReady = !this.radio.seekBarReady;
		}
	}
}
