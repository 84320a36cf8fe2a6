/*
 * Scrolls the view to x 0 and the parent's trackInfoScrollY, which is read only when the runnable
 * runs.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToEnd implements Runnable
{
   ScrollToEnd(Radio44645 parent, ScrollView view)
   {
      _this = parent;
      scrollView = view;
   }

   @Override
   public final void run()
   {
      scrollView.scrollTo(0, _this.trackInfoScrollY);
   }
   final ScrollView scrollView;
   final Radio44645 _this;
}
