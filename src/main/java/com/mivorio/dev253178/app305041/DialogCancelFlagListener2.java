/*
 * Clears the activity's showingTrackInfo flag when the dialog it listens to is cancelled, with no
 * other effect.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelFlagListener2 implements DialogInterface.OnCancelListener {
	final Radio44636 activity;
	
	DialogCancelFlagListener2(Radio44636 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
