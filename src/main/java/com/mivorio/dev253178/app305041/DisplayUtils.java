/*
 * Decides whether the screen counts as large from the display's pixel height. It reads metrics
 * from an Activity's default display, and for any other context from that context's resources.
 */
package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {
   public static boolean isLargeScreen(Context context) {
      DisplayMetrics metrics = new DisplayMetrics();
      if(context != null) {
         if(context instanceof Activity) {
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
         } else {
            Resources resources = context.getResources();
            metrics = new DisplayMetrics();
            if(resources != null) {
               metrics = resources.getDisplayMetrics();
            }
         }
      }

      // Without a context or metrics, assume a large screen
      boolean large;
      // Example: once metrics are read, a height of 480 gives false and 800 gives true; exactly
      // 500 counts as not large.
      if(context == null || metrics == null || metrics.heightPixels > 500) {
         large = true;
      } else {
         large = false;
      }

      return large;
   }
}
