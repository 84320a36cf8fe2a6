/*
 * Clears the activity's showingTrackInfo flag on any button click in the dialog; the which
 * argument is ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogOkFlagListener implements DialogInterface.OnClickListener {
	final Radio44636 activity;
	
	DialogOkFlagListener(Radio44636 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
