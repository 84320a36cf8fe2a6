/*
 * Cancel listener for a running track-info request in Radio44635: it cancels trackInfoTask, resets
 * the info state, hides the refresh progress and removes dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelInfoListener2
	implements DialogInterface.OnCancelListener
{
	final Radio44635 activity;

	CancelInfoListener2(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog)
	{
		// With no task running, cancelling the dialog does nothing here.
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			Radio44635.resetTrackInfo(activity);
			Radio44635.hideRefreshProgress(activity);
			activity.removeDialog(3);
		}
	}
}
