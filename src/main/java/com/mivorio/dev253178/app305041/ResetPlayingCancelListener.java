/*
 * Cancelling the dialog it is attached to clears showingTrackInfo, with no other effect on Radio.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ResetPlayingCancelListener
    implements DialogInterface.OnCancelListener {

	ResetPlayingCancelListener(Radio44641 radio)
	{
		Radio = radio;
	}
	
	public final void onCancel(DialogInterface dialogInterface)
	{
		Radio.showingTrackInfo = false;
	}

	final Radio44641 Radio;
}
