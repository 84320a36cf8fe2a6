/*
 * Makes the current-time view of Radio44636 blink: each run flips it between visible and
 * invisible, using the activity's unusedFlag as the toggle state.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class RadioBlinkRunnable2
	implements Runnable
{
	final Radio44636 activity;

	RadioBlinkRunnable2(final Radio44636 radio44636activity)
	{
		activity = radio44636activity;
	}

	// Toggles the visibility of the current-time view on each run
	@Override
	public final void run()
	{
		// While timeCurrentView is null, nothing happens and the flag keeps its value.
		if (activity.timeCurrentView != null)
		{
			if (activity.unusedFlag)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			activity.unusedFlag = !activity.unusedFlag;
		}
	}
}
