/*
 * Blinks Radio44619's currentTimeView: each run flips it between visible and invisible, with the
 * activity's unusedFlag holding which state comes next. If the view is null, the run does nothing.
 */
package com.mivorio.dev253178.app305041;

final class RadioBlinkRunnable implements Runnable {
    final Radio44619 radio;

    public final void run() {
        if(this.radio.currentTimeView!=null) {
            if(this.radio.unusedFlag) {
                this.radio.currentTimeView.setVisibility(android.view.View.VISIBLE);
            } else {
                this.radio.currentTimeView.setVisibility(android.view.View.INVISIBLE);
            }
            this.radio.unusedFlag = !this.radio.unusedFlag;
        }
    }

    RadioBlinkRunnable(Radio44619 activity) {
        this.radio = activity;
    }
}
