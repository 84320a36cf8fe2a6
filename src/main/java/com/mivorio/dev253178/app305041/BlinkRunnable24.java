/*
 * Shows or hides the current-time view according to seekBarReady, then inverts that flag, so
 * consecutive runs alternate the view's visibility.
 */
package com.mivorio.dev253178.app305041;

final class BlinkRunnable24 implements Runnable
{
  final Radio44624 radio;

  BlinkRunnable24(final Radio44624 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    // Without that view, the flag is left unchanged.
    if(radio.timeCurrentView != null)
    {
      if(radio.seekBarReady)
        radio.timeCurrentView.setVisibility(0);
      else
        radio.timeCurrentView.setVisibility(4);
      Radio44624 target = radio;
      boolean flag = false;
      if(!radio.seekBarReady)
        flag = true;
      target.seekBarReady = flag;
    }
  }
}
