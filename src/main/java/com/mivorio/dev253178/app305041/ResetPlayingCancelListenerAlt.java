/*
 * Cancelling the dialog it is attached to clears showingTrackInfo, with no other effect on Radio.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ResetPlayingCancelListenerAlt
    implements DialogInterface.OnCancelListener {

	ResetPlayingCancelListenerAlt(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void onCancel(DialogInterface dialogInterface)
	{
		Radio.showingTrackInfo = false;
	}

	final Radio44642 Radio;
}
