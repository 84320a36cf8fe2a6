/*
 * Clears showingTrackInfo on the Radio44637 activity when the dialog it listens to is cancelled;
 * nothing else changes.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelFlagListenerAlt implements DialogInterface.OnCancelListener {
	final Radio44637 activity;
	
	DialogCancelFlagListenerAlt(Radio44637 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
