/*
 * Each run applies blinkVisible to the time view and then flips it, so repeated runs alternate
 * visible and invisible; a null timeView skips both steps.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class BlinkRunnable10
    implements Runnable {

	BlinkRunnable10(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void run()
	{
		if (Radio.timeView != null) {
			if (Radio.blinkVisible)
				Radio.timeView.setVisibility(View.VISIBLE);
			else
				Radio.timeView.setVisibility(View.INVISIBLE);
			Radio.blinkVisible =
				Radio.blinkVisible ? false : true;
		}
	}

    final Radio44642 Radio;
}
