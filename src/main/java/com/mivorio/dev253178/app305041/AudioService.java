package com.mivorio.dev253178.app305041;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a station's playlist. Stations bind it (action audio.action.START) to hand it their
 * playlist, then start it with its play, pause, stop, next and previous actions. It tells them
 * what happens by broadcasts (category DEFAULT): STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String P = "com.mivorio.dev253178.app305041.";

    FocusState focusState = FocusState.Unfocused;
    AudioFocus audioFocus;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    /** The playlist index of the track in the player; stations move the playlist's own index. */
    private int playerIndex = -1;
    private Playlist playlist;
    private boolean autoResume;
    private boolean resumeOnFocus;
    private int playerType = 3;
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus(this);
    }

    @Override
    public void onDestroy() {
        closePlayer();
        audioFocus.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                releasePlayer();
            } else if (getNextAction().equals(action)) {
                skipTrack();
            } else if (getPreviousAction().equals(action)) {
                rewindTrack();
            }
            if (intent.hasExtra(P + "extra.TRACK_INDEX")) {
                onCommandSentWithValue(action, intent.getIntExtra(P + "extra.TRACK_INDEX", 0));
            } else {
                onCommandSent(action);
            }
        }
        return START_NOT_STICKY;
    }

    /** The PLAYER_TYPE the service reports: the one its clients bound or played with. */
    int getPlayerTypeId() {
        return playerType;
    }

    /** The PLAYER_TYPE the service reports while paused. */
    int getPausedTypeId() {
        return getPlayerTypeId();
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    /** Called after each command the service handled. */
    protected void onCommandSent(String action) {
    }

    /** Called after a command that carried a track index. */
    protected void onCommandSentWithValue(String action, long value) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackResume() {
    }

    protected void onPlaybackPause() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Applies the playlist just set: with auto-resume, a stopped service plays its current track. */
    public void refresh() {
        if (autoResume && playbackState == PlaybackState.Stopped && playlist != null
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) playlist.setRepeatMode(repeatMode);
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** True while a track is being prepared or played. */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.getType().isLiveStream() && playbackState != PlaybackState.Stopped;
    }

    /** True while a track is in the player, playing, paused or being prepared. */
    public boolean hasCurrentTrack() {
        return player != null && playbackState != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The position in the current track in milliseconds. */
    public int getPosition() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                ? player.mediaPlayer.getCurrentPosition() : 0;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Plays the track the intent's TRACK_INDEX names (the current one without it); a paused
     * current track resumes, a playing one goes on.
     */
    void play(Intent intent) {
        if (intent.hasExtra(P + "extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        }
        if (playlist == null) {
            broadcastError("No playlist to play.");
            return;
        }
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (isPlaying() && index == playerIndex) return;
        if (playbackState == PlaybackState.Paused && index == playerIndex) {
            gainFocus();
            if (focusState != FocusState.Focused) return;
            setPlaybackState(PlaybackState.Playing);
            notifyPlaybackChanged();
            onPlaybackResume();
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        } else {
            broadcastError("No track to play.");
        }
    }

    /**
     * Pauses what plays. A pause the user asked for stays; one for a lost focus ends when the
     * focus comes back.
     */
    void pause(boolean byUser) {
        if (playbackState != PlaybackState.Playing) return;
        resumeOnFocus = !byUser;
        setPlaybackState(PlaybackState.Paused);
        notifyPlaybackChanged();
        broadcastPosition(getPosition());
        onPlaybackPause();
    }

    /** Moves to the next track as the user asked, and plays it. */
    void skipTrack() {
        if (playlist == null) return;
        playlist.moveToNext(AdvanceMode.MANUAL);
        playTrack(playlist.getCurrentIndex());
    }

    /** Moves to the track before, and plays it. */
    void rewindTrack() {
        if (playlist == null) return;
        playlist.moveToPrevious();
        playTrack(playlist.getCurrentIndex());
    }

    /** Lets go of the current track, which stops playback. */
    public void releasePlayer() {
        closePlayer();
        audioFocus.abandonFocus();
        focusState = FocusState.Unfocused;
        setPlaybackState(PlaybackState.Stopped);
        notifyPlaybackChanged();
        broadcastPosition(0);
        setStatus("");
        onPlaybackStop();
    }

    /** The soundboard's URL action: a one-track playlist of the URL in the intent's data. */
    void setSourceUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return;
        playlist = new PlaylistBuilder(this).setPath(uri.toString())
                .addTracks(new String[] { uri.toString() }, new String[] { uri.getLastPathSegment() },
                        new String[] { "" }, new String[] { "remote" })
                .build();
    }

    void gainFocus() {
        if (focusState != FocusState.Focused && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    void onFocusLost(boolean forGood) {
        focusState = FocusState.Unfocused;
        pause(forGood);
    }

    void onFocusGained() {
        focusState = FocusState.Focused;
        if (resumeOnFocus && playbackState == PlaybackState.Paused) {
            resumeOnFocus = false;
            setPlaybackState(PlaybackState.Playing);
            notifyPlaybackChanged();
            onPlaybackResume();
        }
    }

    /** Records the state and has the player follow it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (player != null) {
            if (state == PlaybackState.Playing) {
                player.mediaPlayer.start();
            } else if (state == PlaybackState.Paused) {
                player.mediaPlayer.pause();
            }
        }
    }

    /** Sets the now-playing text and tells the stations. */
    void setStatus(String text) {
        nowPlayingText = text;
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", text));
    }

    /** Tells the stations the playback state. */
    void notifyPlaybackChanged() {
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", playbackState.name())
                .putExtra(P + "extra.PLAYER_TYPE", playbackState == PlaybackState.Paused ? getPausedTypeId() : getPlayerTypeId()));
    }

    /**
     * Opens the track in a new player: a stream or remote file by its URL, an asset from the
     * playlist's asset folder. Without the audio focus nothing changes.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            releasePlayer();
            return;
        }
        gainFocus();
        if (focusState != FocusState.Focused) return;
        closePlayer();
        playlist.setCurrentIndex(index);
        playerIndex = index;
        AudioItem item = playlist.getItem(index);
        player = new AudioPlayer(item.getType().isLiveStream());
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.getUri());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            playbackState = PlaybackState.Preparing;
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
            setStatus(item.getTitle());
            notifyPlaybackChanged();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setStatus(nowPlayingText);
        notifyPlaybackChanged();
        onPlaybackStart();
    }

    /** At the end of a track the playlist's repeat and shuffle rules pick the next one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackStop();
        playlist.moveToNext(AdvanceMode.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            playlist.setCurrentIndex(0);
            releasePlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failTrack(getCurrentItem());
        return true;
    }

    private void failTrack(AudioItem item) {
        closePlayer();
        playbackState = PlaybackState.Stopped;
        notifyPlaybackChanged();
        broadcastError("Unable to play " + (item != null ? item.getTitle() : "the track") + ".");
    }

    private void closePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
        playerIndex = -1;
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
