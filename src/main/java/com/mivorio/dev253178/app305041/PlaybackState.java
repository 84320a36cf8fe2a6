package com.mivorio.dev253178.app305041;

/** The player's state; the name travels in the STATE extra of the playback service's broadcasts. */
public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}
