package com.mivorio.dev253178.app305041;

import android.media.MediaPlayer;

/** The playback service's MediaPlayer with what it plays: a live stream can't seek. */
final class AudioPlayer {
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    boolean supports(PlayerCommand command) {
        return command != PlayerCommand.SEEK_TO || !liveStream;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
