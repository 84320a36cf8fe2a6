/*
 * Clears showingTrackInfo on any dialog button click, whichever button was pressed, just as the
 * cancel listener does.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickListener3
    implements DialogInterface.OnClickListener
{
  final Radio44623 radio;

  DialogClickListener3(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    radio.showingTrackInfo = false;
  }
}
