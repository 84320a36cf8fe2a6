/*
 * If a load task exists, cancelling the dialog cancels that task, updates the playback views,
 * hides the refresh progress and removes dialog 3. Otherwise it does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {
	final Radio44630 radio;
	
	CancelLoadingListener(Radio44630 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
 		if (radio.loadTask != null) {
 			radio.loadTask.cancel(true);
 			radio.updatePlaybackUi();
 			radio.hideRefreshProgress();
 			radio.removeDialog(3);
 		}
	}
}
