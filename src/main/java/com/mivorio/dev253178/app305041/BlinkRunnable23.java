package com.mivorio.dev253178.app305041;

final class BlinkRunnable23 implements Runnable {
    final Radio44613 radio;

    BlinkRunnable23(Radio44613 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Each run flips the view between VISIBLE and INVISIBLE and toggles suppressed;
        // nothing happens without the view.
        if (this.radio.timeCurrent != null) {
            if (this.radio.suppressed) {
                this.radio.timeCurrent.setVisibility(0);
            } else {
                this.radio.timeCurrent.setVisibility(4);
            }
            Radio44613 radio = this.radio;
            boolean z = !this.radio.suppressed;
            radio.suppressed = z;
        }
    }
}
