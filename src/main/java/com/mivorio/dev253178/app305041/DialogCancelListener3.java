/*
 * When the track info dialog it is attached to is cancelled, clears the activity's
 * showingTrackInfo flag.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {

    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }

    DialogCancelListener3(Radio44618 activity) {
        this.radio = activity;
    }

    final Radio44618 radio;
}
