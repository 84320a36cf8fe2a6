package com.mivorio.dev253178.app305041;

final class BlinkRunnable23 implements Runnable {
    final Radio44613 radio;

    BlinkRunnable23(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Each run flips the view between VISIBLE and INVISIBLE and toggles refreshOnResume;
        // nothing happens without the view.
        if (this.radio.currentTimeView != null) {
            if (this.radio.refreshOnResume) {
                this.radio.currentTimeView.setVisibility(0);
            } else {
                this.radio.currentTimeView.setVisibility(4);
            }
            Radio44613 radio = this.radio;
            boolean z = !this.radio.refreshOnResume;
            radio.refreshOnResume = z;
        }
    }
}
