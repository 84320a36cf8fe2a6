/*
 * Clears showingTrackInfo when the track-info dialog is cancelled, so the screen no longer treats
 * it as shown.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44615CancelListener implements DialogInterface.OnCancelListener {
	final Radio44615 radio;
	
	
	Radio44615CancelListener(Radio44615 self)
	{
		radio = self;
	}
	
	
	@Override public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}	
}
