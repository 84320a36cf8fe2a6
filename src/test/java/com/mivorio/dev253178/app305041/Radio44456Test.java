/*
 * Runs the first station screen the way a user reaches it, by tapping the dashboard's first tile,
 * against the local stub server. Tests play and pause rows from the list, read the shown title and
 * button visibility, and open the track info dialog through the station's context menu handler.
 * One test reopens the station to check that the audio service keeps the playing track.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Radio44456Test {
    private RadioServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/radio/files"));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Shows the track info of a row through its context menu item. */
    private AlertDialog trackInfo(Radio44456 radio, int row) throws Exception {
        // The item's id carries the row, and group 6 is what the station's handler takes as the
        // track info entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        radio.onContextItemSelected(item);
        host.settle();
        // The dialog the station just showed, read through Robolectric's record of shown dialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Radio44456 openFromDashboard() throws Exception {
        MivorioDashboardActivity dashboard = (MivorioDashboardActivity) host.start("MivorioDashboardActivity");
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Creates the station from the intent the dashboard tap started, as the system would.
        return (Radio44456) host.start(Shadows.shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void openFromDashboardPlayPauseAndStreamInfo() throws Exception {
        Radio44456 radio = openFromDashboard();

        // The playlist entry is expanded into its two shows: five rows.
        ListView list = radio.getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Morning Show", text(list.getChildAt(1), R.id.row_title));

        // Row 3 is the asset titled "Station Chime".
        list.performItemClick(list.getChildAt(3), 3, 3);
        host.settle();
        assertEquals(PlaybackState.Playing, radio.audioService.getState());
        assertEquals("Station Chime", text(radio.getWindow().getDecorView(), R.id.track_title));
        // While playing, the pause button is shown; after pausing, the play button is.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

        radio.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(PlaybackState.Paused, radio.audioService.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        AlertDialog stats = trackInfo(radio, 0);
        // Row 0's info shows the stream status that the stub server reports.
        assertTrue(text(stats.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void reopenedStationKeepsThePlayingTrack() throws Exception {
        ListView list = openFromDashboard().getListView();
        list.performItemClick(list.getChildAt(3), 3, 3);
        host.settle();
        // Opened again, the station loads its saved playlist and hands it to the service.
        Radio44456 again = openFromDashboard();
        // Reopened, the station keeps row 3 as the service's current row rather than starting
        // over.
        assertEquals(3, again.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Station Chime", again.audioService.getCurrentItem().getTitle());
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        // Row 3 is an asset, and its dialog shows the artist, album and year tags read from the
        // file.
        AlertDialog tags = trackInfo(openFromDashboard(), 3);
        assertEquals("Mivorio", text(tags.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Station Sounds", text(tags.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2026", text(tags.getWindow().getDecorView(), R.id.year_text));
    }
}
