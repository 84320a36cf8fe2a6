/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched for the
 * item.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
  final Radio44623 radio;

  TrackInfoErrorToast(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, "Unable to get track info for that item.", 1).show();
  }
}
