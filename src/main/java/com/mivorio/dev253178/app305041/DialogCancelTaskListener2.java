/*
 * On dialog cancel, stops the activity's fetchTask through cancel(true), refreshes the playback
 * UI, hides refresh progress and removes dialog 3; without a fetchTask, nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Radio44636 activity;
	
	DialogCancelTaskListener2(Radio44636 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
        if (activity.fetchTask != null)
        {
            activity.fetchTask.cancel(true);
            activity.updatePlaybackUi();
            activity.hideRefreshProgress();
            activity.removeDialog(3);
        }
	}
}
