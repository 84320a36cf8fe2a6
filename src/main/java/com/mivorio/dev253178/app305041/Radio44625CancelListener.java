/*
 * Clears showingTrackInfo on Radio44625 when its dialog is cancelled, the counterpart of the
 * callbacks that set it before showDialog(2).
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44625CancelListener implements DialogInterface.OnCancelListener
{
	final Radio44625 radio;
	
	Radio44625CancelListener(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		this.radio.showingTrackInfo = false;
	}
}
