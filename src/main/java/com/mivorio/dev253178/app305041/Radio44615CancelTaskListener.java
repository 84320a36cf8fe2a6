/*
 * When the dialog is cancelled, cancels the pending loader, clears the pending load and removes
 * dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44615CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio44615 radio;
	

	Radio44615CancelTaskListener(Radio44615 self)
	{
		radio = self;
	}
	

	@Override public final void onCancel(DialogInterface dialog)
	{
		// With no pending loader this does nothing, and dialog 3 is left in place.
		if (radio.pendingLoader != null) {
			radio.pendingLoader.cancel(true);
        	radio.clearPendingLoad();
        	radio.removeDialog(3);
		}
	}	
}
