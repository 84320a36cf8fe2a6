package com.mivorio.dev253178.app305041;

/**
 * Shows the time view with 0 (VISIBLE) or hides it with 4 (INVISIBLE, space kept), then inverts
 * pendingFlag.
 */
final class AltVisibilityToggle
    implements Runnable
{

    @Override
    public final void run()
    {
        boolean flag = false;
        // With no view, the flag is not flipped either.
        if(radio.currentTimeView != null)
        {
            if(radio.pendingFlag)
                radio.currentTimeView.setVisibility(0);
            else
                radio.currentTimeView.setVisibility(4);
            Radio44622 radio44622 = radio;
            if(!radio44622.pendingFlag)
                flag = true;
            radio44622.pendingFlag = flag;
        }
    }

    final Radio44622 radio;

    AltVisibilityToggle(Radio44622 radio44622)
    {
        radio = radio44622;
    }
}
