/*
 * Removes dialog 3 and shows a long toast (duration 1) saying that no track info could be fetched
 * for the item.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    public final void run() {
        this.radio.removeDialog(3);
        Toast trackInfoError = Toast.makeText(this.radio, "Unable to get track info for that item.", 1);
        trackInfoError.show();
    }

    TrackInfoErrorRunnable(Radio44618 activity) {
        this.radio = activity;
    }

    final Radio44618 radio;
}
