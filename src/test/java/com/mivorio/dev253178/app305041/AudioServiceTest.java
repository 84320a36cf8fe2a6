/*
 * Drives the playback service and the soundboard service through start intents, with a local stub
 * server for remote tracks. setUp binds AudioService the way a station does, keeps the instance
 * from the binder, and registers a receiver that flattens each broadcast into a string so tests
 * compare plain lists. send starts the service with an action and an optional track index and then
 * settles. complete fires the shadow media player's completion listener to simulate a track
 * ending. Tests set playlists and repeat modes directly on the kept instance, then read its state,
 * current index and the audio manager shadow.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev253178.app305041.";
    private final AppHost host = new AppHost();
    /**
     * Entries look like "STATE_CHANGED:Playing" or "NOW_PLAYING_TEXT_CHANGED:Chime"; an empty
     * extra still adds the colon, giving "NOW_PLAYING_TEXT_CHANGED:".
     */
    private final List<String> seen = new ArrayList<String>();
    private RadioServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/radio/files"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix; for example P + "broadcast.ERROR" with the message "Unable to
                // play Gone." becomes "ERROR:Unable to play Gone.".
                String action = intent.getAction().substring((P + "broadcast.").length());
                // Extras are appended in a fixed order: state, then now-playing text, then error
                // message.
                if (intent.hasExtra(P + "extra.STATE")) action += ":" + intent.getStringExtra(P + "extra.STATE");
                if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) action += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) action += ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                seen.add(action);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Bound as a station binds it.
        host.app.bindService(new Intent(AppHost.AUDIO_START, null, host.app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 3), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on the service returning a ServiceBinder from onBind.
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the main looper so onServiceConnected fires and service is set before any test;
        // without it, every test would hit a null service.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Index 0 is an asset played from the app and index 1 is a remote file on the stub server.
     */
    private static Playlist twoTracks(RepeatMode repeatMode) {
        return new PlaylistBuilder((Context) null).setPath("Radio44456/radio_playlist_305041_253178_44456")
                .addTracks(new String[] { "chime.ogg", "http://localhost:8765/44456/jingle.ogg" },
                        new String[] { "Chime", "Jingle" }, new String[] { "", "" }, new String[] { "asset", "remote" })
                .setRepeatMode(repeatMode).build();
    }

    private void send(String action, Integer index) throws Exception {
        // Targets the class of the bound instance, so the start reaches that same service.
        Intent intent = new Intent(action, null, host.app, service.getClass());
        // The index is added only when given; pause, next and stop send none.
        if (index != null) intent.putExtra(P + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void playPauseNextStopWithBroadcasts() throws Exception {
        service.setPlaylist(twoTracks(RepeatMode.OFF));
        service.refresh();
        // containsAll checks only that these broadcasts appeared, not their order or what else
        // came with them.
        send(service.getPlayAction(), 0);
        assertEquals(seen.toString(), PlaybackState.Playing, service.getState());
        assertTrue(seen.toString(), seen.containsAll(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Chime",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing")));

        seen.clear();
        send(service.getPauseAction(), null);
        // Pause is checked exactly: a Paused state, then a position update, and nothing else.
        assertEquals(List.of("STATE_CHANGED:Paused", "POSITION_CHANGED"), seen);

        // A station moves the playlist to the row it plays: the paused track gives way.
        service.getPlaylist().setCurrentIndex(1);
        // Playing row 1 while row 0 is paused switches to Jingle rather than resuming Chime.
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Jingle", service.getNowPlayingText());

        // Next from the last row with repeat OFF wraps to row 0, so the text returns to Chime.
        send(service.getNextAction(), null);
        assertEquals("Chime", service.getNowPlayingText());

        seen.clear();
        send(service.getStopAction(), null);
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stop reports the state, then the position, then an emptied now-playing text.
        assertEquals(List.of("STATE_CHANGED:Stopped", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED:"), seen);
        // Stopped, the service gives the audio focus back to other apps.
        assertEquals(service.audioFocus, Shadows.shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    @Test
    public void unreachableTrackEndsInError() throws Exception {
        // A single remote track at a path the stub server lacks.
        service.setPlaylist(new PlaylistBuilder((Context) null).setPath("x")
                .addTracks(new String[] { "http://localhost:8765/none.ogg" }, new String[] { "Gone" },
                        new String[] { "" }, new String[] { "remote" }).build());
        send(service.getPlayAction(), 0);
        assertEquals(seen.toString(), PlaybackState.Stopped, service.getState());
        // The error message names the track by its title.
        assertTrue(seen.toString(), seen.contains("ERROR:Unable to play Gone."));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        // With ONE_TRACK, the end of row 1 plays row 1 again.
        service.setPlaylist(twoTracks(RepeatMode.ONE_TRACK));
        send(service.getPlayAction(), 1);
        complete();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        // Set on the service, the mode applies to its current playlist; ALL_TRACKS wraps from the
        // last row, 1, to 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        // With OFF, the end of the last row stops playback instead of wrapping.
        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        complete();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    private void complete() {
        // Calls the OnCompletionListener the player set on its MediaPlayer; the idle then runs
        // what that listener posted to the main looper.
        Shadows.shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusedFocusLeavesTheState() throws Exception {
        // Only the next focus request is refused; play then leaves the state Stopped and sends no
        // broadcast at all.
        Shadows.shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.setPlaylist(twoTracks(RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(List.of(), seen);
    }

    @Test
    public void soundboardActionsPlayAndRestartAClip() throws Exception {
        String sb = P + "soundboard.action.";
        // The clip URI travels as the intent's data, and the later PLAY start plays it.
        Intent url = new Intent(sb + "URL", Uri.parse("http://localhost:8765/44456/jingle.ogg"), host.app, SoundboardService.class);
        host.app.startService(url);
        host.app.startService(new Intent(sb + "PLAY", null, host.app, SoundboardService.class));
        host.settle();
        SoundboardService soundboard = (SoundboardService) host.services.get(SoundboardService.class.getName());
        assertEquals(PlaybackState.Playing, soundboard.getState());
        // The now-playing text is the file name followed by the state.
        assertEquals("jingle.ogg (playing)", soundboard.getNowPlayingText());
        assertTrue(seen.contains("STATE_CHANGED:Playing"));

        ShadowMediaPlayer player = Shadows.shadowOf(soundboard.player.mediaPlayer);
        // Advances the main looper 1500 ms so the shadow player's position moves past 0.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(player.getCurrentPositionRaw() > 0);
        // PLAY while a clip is already playing restarts it from position 0.
        host.app.startService(new Intent(sb + "PLAY", null, host.app, SoundboardService.class));
        host.settle();
        assertEquals(0, player.getCurrentPositionRaw());

        host.app.startService(new Intent(sb + "PAUSE", null, host.app, SoundboardService.class));
        host.settle();
        assertEquals(PlaybackState.Paused, soundboard.getState());
        host.app.startService(new Intent(sb + "STOP", null, host.app, SoundboardService.class));
        host.settle();
        assertEquals(PlaybackState.Stopped, soundboard.getState());
    }
}
