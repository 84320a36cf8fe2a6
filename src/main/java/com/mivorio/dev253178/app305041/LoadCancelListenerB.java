/*
 * When its dialog is cancelled, cancels the activity's trackInfoTask, allowing interruption. It
 * then saves playlist state, hides refresh progress and removes dialog 3; if there is no task it
 * does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class LoadCancelListenerB implements DialogInterface.OnCancelListener {
	final Radio44609 radio;
	
	LoadCancelListenerB(Radio44609 radio) { this.radio = radio; }
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.savePlaylistState();
			radio.hideRefreshProgress();
			radio.removeDialog(3);
		}
	}
}
