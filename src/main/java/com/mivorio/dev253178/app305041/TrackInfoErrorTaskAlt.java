/*
 * Removes dialog 3 on the Radio44637 activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorTaskAlt implements Runnable {
	final Radio44637 activity;
	
	TrackInfoErrorTaskAlt(Radio44637 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG);
		toast.show();
	}
}
