package com.mivorio.dev253178.app305041;

/** Blinks current time display by toggling its visibility */
final class BlinkRunnable6 implements Runnable
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    BlinkRunnable6(Radio44620 host)
    {
        radio = host;
    }


    // Toggles visibility of current time display
    @Override
    public final void run()
    {
        if(radio.currentTimeView != null)
        {
            // resultPending is the blink phase. True shows the view (0, VISIBLE), false hides it
            // (4, INVISIBLE), and then it flips.
            if(radio.resultPending)
                radio.currentTimeView.setVisibility(0);
            else
                radio.currentTimeView.setVisibility(4);
            radio.resultPending = !radio.resultPending;
        }
    }
}
