/*
 * Tests the station playlist manager services, which expand a playlist from resource arrays, save
 * it as a JSON file and load it back, reporting each result by broadcast. One receiver registered
 * in setUp catches the result broadcasts of two stations' managers. run starts whatever class
 * managerClass holds and waits for the action built from manager, so the second test switches both
 * fields to another station before calling run. Saved files go to the app's private files, and the
 * manager's last load status is read from its shared preferences.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev253178.app305041.";
    private static final String MANAGER = P + "Radio44456.PlaylistManager.";
    /**
     * Not final because one test switches to another station; JUnit creates a new test instance
     * per method, so each test starts from MANAGER again.
     */
    private String manager = MANAGER;
    private Class<?> managerClass = Radio44456_PlaylistManager.class;
    private final AppHost host = new AppHost();
    private final List<Intent> received = new ArrayList<Intent>();
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/radio/files"));
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] { "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR" }) {
            filter.addAction(MANAGER + "broadcast." + result);
            // Both stations' results are registered up front, so switching managers needs no
            // second receiver.
            filter.addAction(P + "Radio44640.PlaylistManager.broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Sends an action to the manager and waits for its broadcast with the given result. */
    private Intent run(Intent intent, String result) throws Exception {
        received.clear();
        // setClass gives the intent an explicit component and keeps the action it was built with.
        host.app.startService(intent.setClass(host.app, managerClass));
        // Settling first lets broadcasts sent during the start already be in received.
        host.settle();
        // Up to 500 rounds of 10 ms, so at least five seconds; unlike a suffix match, the full
        // action must be equal.
        for (int i = 0; i < 500; i++) {
            for (Intent got : received) {
                if (got.getAction().equals(manager + "broadcast." + result)) return got;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no " + result + ", got " + received);
    }

    /**
     * The manager weighs the saved file's age against this limit: one day gives FRESH right after
     * saving, and 1 ms gives STALE after the 5 ms sleep.
     */
    private Intent load(long maxAgeMillis) {
        return new Intent(MANAGER + "action.LOAD")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio44456_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    }

    @Test
    public void expandSavesAndLoadJudgesAge() throws Exception {
        // Has only a path and an owner; expansion fills it from the four resource arrays named in
        // the intent.
        Playlist empty = new PlaylistBuilder(host.app).setPath("Radio44456/radio_playlist_305041_253178_44456")
                .setOwner("com.mivorio.dev253178.app305041.Radio44456").build();
        Intent expand = new Intent(MANAGER + "action.EXPAND")
                .putExtra(P + "PlaylistManager.extra.PLAYLIST", empty)
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Radio44456_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44456_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44456_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44456_track_types)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio44456_playlist.json")
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Waits for SAVED, the last step; the earlier EXPANDED broadcast stays in received for
        // findExtra.
        run(expand, "PLAYLIST_SAVED");
        Playlist expanded = findExtra("PLAYLIST_EXPANDED").getParcelableExtra(P + "PlaylistManager.extra.PLAYLIST");
        // The playlist entry is replaced by the two streams its PLS file lists.
        assertEquals(5, expanded.size());
        // Rows 1 and 2 are the streams that took the entry's place, and the entry at row 2 has
        // type STREAM.
        assertEquals("Morning Show", expanded.getItem(1).getTitle());
        assertEquals("http://localhost:8765/stream/44456-evening", expanded.getItem(2).getUri());
        assertEquals(AudioResource.STREAM, expanded.getItem(2).getType());

        // Loaded with a one-day limit just after saving, the file is fresh, and the manager
        // records FRESH.
        Playlist loaded = run(load(86400000L), "PLAYLIST_LOADED").getParcelableExtra(P + "PlaylistManager.extra.PLAYLIST");
        assertNotNull(loaded);
        assertEquals(true, loaded.isSamePlaylist(expanded));
        assertEquals("FRESH", status());

        // The 5 ms sleep makes the saved file older than the 1 ms limit below.
        Thread.sleep(5);
        Intent stale = run(load(1L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void unreadableSavedPlaylistIsNotTakenForACancel() throws Exception {
        // Radio44640's manager reported such a file as a cancelled load, and its station, which
        // expands its playlist only when none was loaded, then stayed empty.
        OutputStream file = host.app.openFileOutput("Radio44640_playlist.json", Context.MODE_PRIVATE);
        // Valid JSON that holds no playlist, which must be reported as ERROR_LOADING and not as a
        // cancel.
        file.write("{}".getBytes("UTF-8"));
        file.close();
        // Both fields change so that run starts and waits on Radio44640's manager.
        manager = P + "Radio44640.PlaylistManager.";
        managerClass = Radio44640_PlaylistManager.class;
        Intent notLoaded = run(new Intent(manager + "action.LOAD")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio44640_playlist.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    /**
     * Searches what the last run collected, without waiting, and only among Radio44456's
     * broadcasts.
     */
    private Intent findExtra(String result) {
        for (Intent got : received) {
            if (got.getAction().equals(MANAGER + "broadcast." + result)) return got;
        }
        throw new AssertionError("no " + result);
    }

    private String status() {
        // The preferences file is named after the manager and the status is kept under "STATUS";
        // this returns null if none was written.
        return host.app.getSharedPreferences(P + "Radio44456.PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }
}
