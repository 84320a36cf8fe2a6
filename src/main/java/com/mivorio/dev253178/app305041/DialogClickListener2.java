/*
 * Clears the activity's showingTrackInfo flag when any dialog button is pressed; which button was
 * pressed is ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }

    DialogClickListener2(Radio44618 activity) {
        this.radio = activity;
    }

    final Radio44618 radio;
}
