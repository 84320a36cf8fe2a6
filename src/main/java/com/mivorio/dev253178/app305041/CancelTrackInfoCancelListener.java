/*
 * When its dialog is cancelled, a pending currentAsyncTask is cancelled with interruption, the
 * track info is cleared and dialog 3 removed; with no task nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelTrackInfoCancelListener implements DialogInterface.OnCancelListener {

	CancelTrackInfoCancelListener(Radio44641 radio)
	{
		Radio = radio;
	}
	
	public final void onCancel(DialogInterface dialogInterface)
	{
		if (Radio.currentAsyncTask != null)
		{
			Radio.currentAsyncTask.cancel(true);
			Radio.clearTrackInfo();
			Radio.removeDialog(3);
		}
	}

    final Radio44641 Radio;
}
