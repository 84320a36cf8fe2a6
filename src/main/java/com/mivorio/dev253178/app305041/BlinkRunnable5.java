/*
 * Makes currentTimeView blink: each run flips its visibility between shown and hidden, using the
 * activity's unusedFlag to know which comes next, and does nothing while the view is null.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkRunnable5 implements Runnable {

	BlinkRunnable5(Radio44618 activity) {
        radio = activity;
    }

	public final void run() {
        if(radio.currentTimeView!=null) {
            if(radio.unusedFlag)
                radio.currentTimeView.setVisibility(View.VISIBLE);
            else
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            radio.unusedFlag = !radio.unusedFlag;
        }
    }

    final Radio44618 radio;
}
