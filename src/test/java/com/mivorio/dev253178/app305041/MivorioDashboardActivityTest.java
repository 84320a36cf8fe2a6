/*
 * Opens the dashboard on a fixed 360 by 640 dp screen. It checks that the grid shows a titled tile
 * with an icon for each station, and that its column width is the grid width split over the
 * computed column count. It also checks that tapping a tile starts that station's activity.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MivorioDashboardActivityTest {
    @Test
    public void gridShowsStationTilesAndTapOpensStation() throws Exception {
        AppHost host = new AppHost();
        MivorioDashboardActivity dashboard = (MivorioDashboardActivity) host.start("MivorioDashboardActivity");
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);

        // 39 tiles, one per station listed for the grid.
        assertEquals(39, grid.getAdapter().getCount());
        assertTrue(dashboard.numColumns >= 1);
        // Integer division; for example, a width of 1080 over 3 columns gives 360.
        assertEquals(grid.getWidth() / dashboard.numColumns, dashboard.columnWidth);
        assertEquals("Radio 44456", ((TextView) grid.getChildAt(0).findViewById(R.id.tile_title)).getText());
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.tile_icon)).getDrawable());

        // Tapping position 1 starts the class named after the package plus ".Radio44457".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent opened = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(dashboard.getPackageName() + ".Radio44457", opened.getComponent().getClassName());
    }
}
