package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollPositionRunnable implements Runnable
{
  final Radio44622 radio;
  final ScrollView scrollView;

  ScrollPositionRunnable(final Radio44622 activity, final ScrollView view)
  {
    radio = activity;
    scrollView = view;
  }

  @Override
  public final void run()
  {
    // trackInfoScrollY is read when this runs, not when built; x stays 0.
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }
}
