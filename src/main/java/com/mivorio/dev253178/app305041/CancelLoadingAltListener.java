/*
 * If an info load task exists, cancelling the dialog cancels that task, refreshes the playback
 * views, hides the refresh progress and removes dialog 3. Otherwise it does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelLoadingAltListener implements DialogInterface.OnCancelListener {
	final Radio44632 radio;
	
	CancelLoadingAltListener(Radio44632 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
 		if (radio.infoLoadTask != null) {
 			radio.infoLoadTask.cancel(true);
 			radio.refreshPlaybackUi();
 			radio.hideRefreshProgress();
 			radio.removeDialog(3);
 		}
	}
}
