/*
 * Runnable for when no track info can be fetched: it removes dialog 3 and shows a long toast,
 * leaving showingTrackInfo and the refresh indicator untouched.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class RadioV2UnknownTrackToast implements Runnable {
    final com.mivorio.dev253178.app305041.Radio44629 radio;
    
    RadioV2UnknownTrackToast(Radio44629 r) {
        radio = r;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, "Unable to get track info for that item.", android.widget.Toast.LENGTH_LONG).show();
    }
};
