/*
 * Cancel handler for dialog 3: it cancels the pending trackInfoTask, passing true, hides the
 * refresh indicator and removes dialog 3. When trackInfoTask is null, it does nothing, including
 * the dialog removal.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class RadioV2DownloadCancelListener implements DialogInterface.OnCancelListener {
    final Radio44629 radio;
    
    RadioV2DownloadCancelListener(Radio44629 r) {
        radio = r;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.hideRefreshing();
            radio.removeDialog(3);
        }
    }
}
