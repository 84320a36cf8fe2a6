/*
 * Exercises the audio cache service end to end against a local stub radio server. Each test starts
 * the service with an action intent and then waits for the broadcast that action ends in. setUp
 * starts the server and registers one receiver for the downloader's progress broadcast and the
 * cache's result broadcasts, and that receiver collects them into the shared received list, which
 * run clears before each action. The first test runs download, save, load, a repeated download and
 * a delete in a fixed order, because each step relies on the state the previous one left in the
 * service.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name the services use.
     */
    private static final String P = "com.mivorio.dev253178.app305041.";
    /**
     * Remote file on the stub server; its downloaded bytes are compared with
     * stubs/radio/files/44456/jingle.ogg.
     */
    private static final String JINGLE = "http://localhost:8765/44456/jingle.ogg";
    private final AppHost host = new AppHost();
    private final List<Intent> received = new ArrayList<Intent>();
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        // Serves the stubs/radio/files folder, so the URL path 44456/jingle.ogg maps to the file
        // of that name in it.
        server = RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/radio/files"));
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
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
        // server stays null when RadioServer.start threw in setUp, and the check keeps tearDown
        // from hiding that failure behind a NullPointerException.
        if (server != null) server.stop();
    }

    /** Starts the cache service with an action and waits for the broadcast it ends in. */
    private Intent run(String action, String extra, String value, String result) throws Exception {
        received.clear();
        // The extra name is built from its short form, so "FROM_URI" becomes P + "extra.FROM_URI".
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        for (int i = 0; i < 300; i++) {
            host.settle();
            for (Intent got : received) {
                // Returns the first match but leaves earlier broadcasts, such as PROGRESS, in
                // received for the test to inspect.
                if (got.getAction().endsWith(result)) return got;
            }
            Thread.sleep(10);
            // Idling the main looper delivers broadcasts that were posted to it, so they reach
            // received before the next round.
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no " + result + " in " + received);
    }

    private AudioCacheService service() {
        // AppHost keeps each started service under its class name, so this returns the instance
        // that handled the last start.
        return (AudioCacheService) host.services.get(AudioCacheService.class.getName());
    }

    @Test
    public void downloadCachesTheFileAndSaveLoadKeepsIt() throws Exception {
        Intent downloaded = run("DOWNLOAD", "FROM_URI", JINGLE, "broadcast.DOWNLOADED");
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/44456/jingle.ogg").toPath()), Files.readAllBytes(file.toPath()));
        // Index 0 is the first broadcast after run cleared the list, so a progress broadcast came
        // before DOWNLOADED.
        assertTrue(received.get(0).getAction().endsWith("PROGRESS"));
        assertTrue(service().isDownloaded(JINGLE));

        // Saving and loading under the same file name must give back the same path and downloaded
        // flag for the URL.
        run("SAVE_CACHE", "FILENAME", "test_cache.dat", "broadcast.SAVED");
        Intent loaded = run("LOAD_CACHE", "FILENAME", "test_cache.dat", "broadcast.LOADED");
        assertEquals("test_cache.dat", loaded.getStringExtra(P + "extra.FILENAME"));
        assertEquals(file.getPath(), service().getFilePath(JINGLE));
        assertTrue(service().isDownloaded(JINGLE));

        // Asked again, the file is already there.
        Intent again = run("DOWNLOAD", "FROM_URI", JINGLE, "broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), again.getStringExtra(P + "extra.TO_PATH"));

        // A file gone from the cache is only unmarked.
        assertTrue(file.delete());
        // Cleared and settled by hand rather than through run, because no result broadcast is
        // awaited; the checks read the service directly.
        received.clear();
        host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", JINGLE));
        host.settle();
        assertFalse(service().isDownloaded(JINGLE));
        // The entry stays known with status READY; only its downloaded mark is gone.
        assertEquals(CacheState.READY, service().getStatus(JINGLE));
    }

    @Test
    public void pageOrMissingFileEndsInError() throws Exception {
        // The server answers with an HTML page, and the ERROR broadcast's FILE extra carries the
        // requested URL.
        Intent page = run("DOWNLOAD", "FROM_URI", "http://localhost:8765/index.html", "broadcast.ERROR");
        assertEquals("http://localhost:8765/index.html", page.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheState.ERROR, service().getStatus("http://localhost:8765/index.html"));
        // A path the server does not have also ends in ERROR and leaves that status in the
        // service.
        run("DOWNLOAD", "FROM_URI", "http://localhost:8765/44456/none.ogg", "broadcast.ERROR");
        assertEquals(CacheState.ERROR, service().getStatus("http://localhost:8765/44456/none.ogg"));
    }
}
