/*
 * Scrolls the captured ScrollView to x 0 and the activity's trackInfoScrollY, read when the task
 * runs rather than at construction.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class PrimaryScrollTask implements Runnable {
   final Radio44638 radio;
   final ScrollView view;

   PrimaryScrollTask(Radio44638 owner, ScrollView scrollView) {
      this.radio = owner;
      this.view = scrollView;
   }

   @Override
   public final void run() {
      this.view.scrollTo(0, this.radio.trackInfoScrollY);
   }
}
