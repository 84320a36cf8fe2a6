/*
 * Scrolls the given ScrollView vertically to the activity's infoScrollY, read when the runnable
 * runs, with x kept at 0.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollPositionRunnable2 implements Runnable
{
  final Radio44623 radio;
  final ScrollView scrollView;

  ScrollPositionRunnable2(final Radio44623 activity, final ScrollView view)
  {
    radio = activity;
    scrollView = view;
  }

  @Override
  public final void run()
  {
    scrollView.scrollTo(0, radio.infoScrollY);
  }
}
