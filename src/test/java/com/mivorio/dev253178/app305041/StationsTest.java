/*
 * Runs one test case for each name in STATIONS. Each case starts the stub radio server, or reuses
 * one already on the default port, and puts Radio44456's playlist into the playback service. It
 * then clicks the station's dashboard tile and launches the activity that the click requested. It
 * plays the first ASSET row and checks the playlist, state and title, then taps shuffle and repeat
 * twice each. Last, it asks for info on the STREAM row and checks the dialog's text.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import radio.RadioServer;

/**
 * Each station from its dashboard tile, opened after another station played: its own list, a track
 * played, a stream's track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StationsTest {
    /**
     * Radio44456 is left out because it is the preloaded playlist, so every station played here
     * has to replace it.
     */
    private static final String[] STATIONS = {
        "Radio44457", "Radio44608", "Radio44609", "Radio44610", "Radio44611", "Radio44613",
        "Radio44614", "Radio44615", "Radio44616", "Radio44617", "Radio44618", "Radio44619",
        "Radio44620", "Radio44621", "Radio44622", "Radio44623", "Radio44624", "Radio44625",
        "Radio44626", "Radio44627", "Radio44628", "Radio44629", "Radio44630", "Radio44632",
        "Radio44633", "Radio44634", "Radio44636", "Radio44637", "Radio44639", "Radio44640",
        "Radio44641", "Radio44642", "Radio44643", "Radio44644", "Radio44645",
        "Radio44612", "Radio44635", "Radio44638",
    };

    /**
     * The "{0}" pattern names each case by its station string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<Object[]>();
        // Each parameter set is a one-element array, matching the constructor's single String
        // argument.
        for (String station : STATIONS) stations.add(new Object[] { station });
        return stations;
    }

    private final String station;
    /**
     * JUnit builds a new instance for every case, so each case gets its own host.
     */
    private final AppHost host = new AppHost();
    private RadioServer server;

    public StationsTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // start returns null when a server is already listening on the port; the case then uses
        // that server and leaves it running.
        server = RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/radio/files"));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Returns the first row whose type matches, and casts every item it checks to AudioItem. A
     * station with no such row fails with its name in the message instead of an index error.
     */
    private int rowOf(ListAdapter rows, AudioResource type) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (((AudioItem) rows.getItem(i)).getType() == type) return i;
        }
        throw new AssertionError(station + " has no " + type);
    }

    @Test
    public void openPlayAndShowStreamInfo() throws Exception {
        // The playback service holds another station's playlist, as after the user played it.
        AudioService service = (AudioService) host.services.get(AudioService.class.getName());
        service.setPlaylist(new PlaylistBuilder("Radio44456/radio_playlist_305041_253178_44456",
                Radio44456.class.getName()).addTracks(host.app, R.array.Radio44456_track_files,
                        R.array.Radio44456_track_titles, R.array.Radio44456_track_descriptions,
                        R.array.Radio44456_track_types).build());
        MivorioDashboardActivity dashboard = (MivorioDashboardActivity) host.start("MivorioDashboardActivity");
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        // The tile position is taken to be the station's index in station_activities.
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.station_activities)).indexOf(station);
        grid.setSelection(tile);
        grid.performItemClick(null, tile, tile);
        // The click only records the intent on the dashboard; host.start launches it.
        Activity radio = host.start(Shadows.shadowOf(dashboard).getNextStartedActivity());
        assertEquals(station, radio.getClass().getSimpleName());

        ListView list = (ListView) radio.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        int asset = rowOf(rows, AudioResource.ASSET);
        list.performItemClick(null, asset, asset);
        host.settle();
        // Ids follow the "station/..." form of the preloaded id, so this prefix shows the click
        // replaced Radio44456's playlist.
        assertTrue(station, service.getPlaylist().getId().startsWith(station + "/"));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(((AudioItem) rows.getItem(asset)).getTitle(), service.getNowPlayingText());
        assertEquals(service.getNowPlayingText(), ((TextView) radio.findViewById(R.id.track_title)).getText().toString());

        // The shuffle box turns shuffle on and off; the repeat box goes to one track, then all.
        for (int tap = 0; tap < 2; tap++) {
            radio.findViewById(R.id.indicator_shuffle_box).performClick();
            radio.findViewById(R.id.indicator_repeat_box).performClick();
        }
        // After two taps each, shuffle is off again and repeat has moved past one track to all.
        assertEquals(station, PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(station, RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());

        // The item id is the STREAM row's position.
        RoboMenuItem info = new RoboMenuItem(rowOf(rows, AudioResource.STREAM));
        info.setGroupId(6);
        radio.onContextItemSelected(info);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView stats = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.shoutcast_text);
        assertTrue(station, stats.getText().toString().startsWith("Status: online"));
    }
}
