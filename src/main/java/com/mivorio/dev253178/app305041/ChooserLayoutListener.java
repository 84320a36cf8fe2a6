/*
 * While the chooser's popup is showing, each layout pass either re-shows it and tells callbacks
 * the sub-UI is visible, if the chooser is shown, or dismisses it.
 */
package com.mivorio.dev253178.app305041;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements
    ViewTreeObserver.OnGlobalLayoutListener
{
  final ActivityChooserView chooser;

  ChooserLayoutListener(final ActivityChooserView view)
  {
    chooser = view;
  }

  @Override
  public final void onGlobalLayout()
  {
    // The else pairs with isShown(), so nothing happens while no popup is showing.
    if (chooser.isPopupShowing())
      if (chooser.isShown())
      {
        chooser.getPopup().show();
        if (chooser.callbacks != null)
          chooser.callbacks.subUiVisibilityChanged(true);
      }
      else
      {
        chooser.getPopup().dismiss();
      }
  }
}
