/*
 * Clears showingTrackInfo when the dialog is cancelled, so the flag no longer marks track info as
 * showing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelListener4
    implements DialogInterface.OnCancelListener
{
  final Radio44623 radio;

  DialogCancelListener4(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    radio.showingTrackInfo = false;
  }
}
