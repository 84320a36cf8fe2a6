/*
 * Cancel listener that clears Radio44635.showingTrackInfo when its dialog is cancelled, for
 * example by the Back key.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelListener6
	implements DialogInterface.OnCancelListener
{
	final Radio44635 activity;

	DialogCancelListener6(Radio44635 radio44635activity)
	{
		activity = radio44635activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
