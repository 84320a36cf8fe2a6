package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks Android for the audio focus for the playback service and tells the service when it is
 * lost or given back.
 */
final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocus(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when the focus was granted for the stream type. */
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.onFocusGained();
        } else {
            service.onFocusLost(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
