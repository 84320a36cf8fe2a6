package com.mivorio.dev253178.app305041;

/** Receives a track's tags from a track-info task. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
