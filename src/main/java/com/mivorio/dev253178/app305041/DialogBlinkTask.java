package com.mivorio.dev253178.app305041;

import android.view.View;

// Runnable that toggles the visibility of the current time view
final class DialogBlinkTask implements Runnable {
	final Radio44637 activity;
	
	DialogBlinkTask(Radio44637 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (activity.currentTimeView != null)
		{
			// Each run flips unusedFlag, so successive runs alternate visible and invisible; a
			// null view skips both.
			activity.currentTimeView.setVisibility(activity.unusedFlag ? View.VISIBLE : View.INVISIBLE);
			activity.unusedFlag = !activity.unusedFlag;
		}
	}
}
