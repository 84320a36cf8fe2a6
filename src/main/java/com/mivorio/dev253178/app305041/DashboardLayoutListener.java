/*
 * Sizes the dashboard grid once its layout is known, then attaches the adapter. Column width comes
 * from the grid width minus a 3 dp border on each side, limited in landscape by the display
 * height. The column count is rounded to the nearest integer, and the width is then spread over
 * the full grid. The listener removes itself after a successful pass, so the work runs once for
 * each registration.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;

//link the layout for the main dashboard with the adapters.
final class DashboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MivorioDashboardActivity dashboard;

    DashboardLayoutListener(MivorioDashboardActivity dashLaunch) {
        this.dashboard = dashLaunch;
    }

    @Override
    public final void onGlobalLayout() {
        final GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        // If the grid is not found yet, the listener stays registered and tries again on the next
        // layout.
        if (grid != null) {
            final float density = dashboard.getResources().getDisplayMetrics().density;
            final int borderWidth = (int) (3 * density + 0.5f);
            final int gridWidth = grid.getWidth()-2*borderWidth;

            if (dashboard.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Display display = ((WindowManager) dashboard.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                dashboard.columnWidth = Math.min(gridWidth / 3, (display.getHeight() - 2*borderWidth)/3);
            } else {
                dashboard.columnWidth = Math.min(gridWidth / 3, (gridWidth / 3));
            }

            dashboard.numColumns = gridWidth/dashboard.columnWidth;
            // Landscape example at density 3: grid 1920, display height 1080, border 9, giving
            // min(634, 354) = 354. 1902 / 354 is about 5.37, which stays at 5 columns of 1920 / 5
            // = 384.
            if(dashboard.numColumns+.5d<(double)gridWidth/dashboard.columnWidth) {
                ++dashboard.numColumns;
            }
            dashboard.columnWidth = grid.getWidth()/dashboard.numColumns;

            if(dashboard.adapter != null) dashboard.adapter.setColumnWidth(dashboard.columnWidth);
            grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            grid.setNumColumns(dashboard.numColumns);
            grid.setAdapter(dashboard.adapter);
        }
    }
}
