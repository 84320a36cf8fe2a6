/*
 * Shows the time view (VISIBLE, 0) when wantsPlaylist is true and hides it with INVISIBLE (4),
 * which keeps its space, otherwise. It then inverts wantsPlaylist, so consecutive runs alternate;
 * a null view leaves the flag untouched.
 */
package com.mivorio.dev253178.app305041;

final class VisibilityToggle
    implements Runnable
{

    @Override
    public final void run()
    {
        boolean flag = false;
        if(radio.currentTimeView != null)
        {
            if(radio.wantsPlaylist)
                radio.currentTimeView.setVisibility(0);
            else
                radio.currentTimeView.setVisibility(4);
            Radio44621 radio44621 = radio;
            if(!radio44621.wantsPlaylist)
                flag = true;
            radio44621.wantsPlaylist = flag;
        }
    }

    final Radio44621 radio;

    VisibilityToggle(Radio44621 radio44621)
    {
        radio = radio44621;
    }
}
