/*
 * Makes the current-time view of Radio44635 blink: each run flips it between visible and
 * invisible, using the activity's expandRequested flag as the toggle state.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkRunnable8
	implements Runnable
{
	final Radio44635 activity;

	BlinkRunnable8(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	// Toggles the visibility of the current-time view on each run
	@Override
	public final void run()
	{
		// While timeCurrentView is null, nothing happens and the flag keeps its value.
		if (activity.timeCurrentView != null)
		{
			if (activity.expandRequested)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			activity.expandRequested = !activity.expandRequested;
		}
	}
}
