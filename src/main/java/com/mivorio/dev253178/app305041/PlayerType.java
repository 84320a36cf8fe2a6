package com.mivorio.dev253178.app305041;

/** What the stations play: live streams. */
public enum PlayerType {
    STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
