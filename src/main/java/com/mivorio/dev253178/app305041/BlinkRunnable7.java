/*
 * Shows or hides the current-time view according to pausedByUser, then inverts that flag, so
 * consecutive runs alternate the view's visibility.
 */
package com.mivorio.dev253178.app305041;

final class BlinkRunnable7 implements Runnable
{
  final Radio44623 radio;

  BlinkRunnable7(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    // Without that view, the flag is left unchanged.
    if(radio.currentTimeView != null)
    {
      if(radio.pausedByUser)
        radio.currentTimeView.setVisibility(0);
      else
        radio.currentTimeView.setVisibility(4);
      Radio44623 target = radio;
      boolean flag = false;
      if(!radio.pausedByUser)
        flag = true;
      target.pausedByUser = flag;
    }
  }
}
