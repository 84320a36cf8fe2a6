/*
 * When the dialog is cancelled and an info task exists, cancels that task with interruption
 * allowed, saves the position, hides progress and removes dialog 3.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener
{
  final Radio44623 radio;

  CancelTaskDialogListener(final Radio44623 activity)
  {
    radio = activity;
  }

  @Override
  public final void onCancel(final DialogInterface dialog)
  {
    if (radio.infoTask != null)
    {
      radio.infoTask.cancel(true);
      radio.savePosition();
      radio.hideProgress();
      radio.removeDialog(3);
    }
  }
}
