/*
 * Toggles the current-time view between visible and invisible on each run, using downloadAllowed
 * as the blink phase; nothing happens while the view is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkRunnable44617 implements Runnable
{
	BlinkRunnable44617(Radio44617 radio)
	{
		this.radio = radio;
	}

	public void run()
	{
		if (radio.timeCurrentView != null)
		{
			if (radio.downloadAllowed)
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			else
				radio.timeCurrentView.setVisibility(View.INVISIBLE);

			radio.downloadAllowed = !radio.downloadAllowed;
		}
	}

	private final Radio44617 radio;
}
