package com.mivorio.dev253178.app305041;

/** Receives a stream's statistics from InfoFetchTask. */
public interface StreamInfoListener {
    void onStreamInfo(StreamInfo streamInfo);
}
