/*
 * Sends a playlist item to the ringtone service the way a station does and checks the result
 * broadcast. An asset track becomes the default sound of the requested type, and a live stream is
 * refused with an error message. set builds a two-track playlist, with a stream at index 0 and an
 * asset at index 1, and polls until the first broadcast arrives.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for this service's actions and extras.
     */
    private static final String S = "com.mivorio.dev253178.app305041.SetRingtoneService.";
    private final AppHost host = new AppHost();
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Sends the track as a station does and waits for the result broadcast. */
    private Intent set(int track, int type) throws Exception {
        Playlist playlist = new PlaylistBuilder(host.app).setPath("Radio44456/radio_playlist_305041_253178_44456")
                .addTracks(new String[] { "http://localhost:8765/stream/44456", "chime.ogg" },
                        new String[] { "Live", "Chime" }, new String[] { "", "" }, new String[] { "stream", "asset" })
                .build();
        // The item and its playlist folder are sent as separate extras, and the type is a
        // RingtoneManager TYPE constant.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", playlist.getItem(track))
                .putExtra(S + "AUDIO_FOLDER", playlist.getFolder())
                .putExtra(S + "RINGTONE_TYPE", type));
        // Stops at the first broadcast, after at most 300 rounds; if none came, received.get(0)
        // throws IndexOutOfBoundsException instead of failing an assertion.
        for (int i = 0; i < 300 && received.isEmpty(); i++) {
            host.settle();
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return received.get(0);
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        Intent result = set(1, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(S + "RINGTONE_SET", result.getAction());
        // The URI in the broadcast must be the one RingtoneManager now reports as the default
        // notification sound.
        assertEquals(result.getStringExtra(S + "RINGTONE_URI"),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        Intent result = set(0, RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", result.getAction());
        // The message uses the app-wide error extra rather than this service's prefix.
        assertTrue(result.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE").contains("live stream"));
    }
}
