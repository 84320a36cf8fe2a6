package com.mivorio.dev253178.app305041;

/**
 * A stream's statistics as its server reports them: status (non-zero when the stream is up),
 * listener counts, bitrate and the song it is playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The statistics of a stream whose server could not be read. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
