/*
 * When its dialog is cancelled, a pending trackInfoTask is cancelled with interruption, the track
 * info is cleared and dialog 3 removed; with no task nothing happens.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelTrackInfoCancelListenerAlt implements DialogInterface.OnCancelListener {

	CancelTrackInfoCancelListenerAlt(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void onCancel(DialogInterface dialogInterface)
	{
		if (Radio.trackInfoTask != null)
		{
			Radio.trackInfoTask.cancel(true);
			Radio.clearTrackInfo();
			Radio.removeDialog(3);
		}
	}

    final Radio44642 Radio;
}
