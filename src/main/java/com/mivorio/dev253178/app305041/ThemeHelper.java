package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * A station's look: its theme index is its place on the dashboard, which gives its action bar the
 * colour of its tile, and its name.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The station's place in R.array.station_activities, or -1 for another activity. */
    public static int getThemeId(Context context) {
        String[] activities = context.getResources().getStringArray(R.array.station_activities);
        return Arrays.asList(activities).indexOf(context.getClass().getSimpleName());
    }

    public static void setHomeEnabled(ActionBar bar, boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
        bar.setHomeButtonEnabled(enabled);
    }

    /** Gives the action bar the colour of the station's dashboard tile. */
    public static void applyTheme(ActionBar bar, int themeId) {
        if (themeId < 0) return;
        int count = bar.getThemedContext().getResources().getStringArray(R.array.station_activities).length;
        float hue = themeId * 360f / count;
        bar.setBackgroundDrawable(new ColorDrawable(Color.HSVToColor(new float[] { hue, 0.7f, 0.6f })));
    }

    /** The station's name, or the app's for another activity. */
    public static String getAppName(Context context, int themeId) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        return themeId >= 0 && themeId < names.length ? names[themeId] : context.getString(R.string.app_name);
    }

    /** Handles the items every screen has: home goes back to the dashboard. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
