/*
 * On dialog cancel, stops the activity's trackInfoTask through cancel(true), refreshes the
 * now-playing display, hides refresh progress and removes dialog 3; without that task, nothing
 * happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelTaskListenerAlt implements DialogInterface.OnCancelListener {
	final Radio44637 activity;
	
	DialogCancelTaskListenerAlt(Radio44637 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.updateNowPlaying();
            activity.hideRefreshProgress();
            activity.removeDialog(3);
        }
	}
}
