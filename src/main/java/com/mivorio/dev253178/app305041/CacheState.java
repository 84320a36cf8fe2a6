package com.mivorio.dev253178.app305041;

/**
 * State of one audio cache entry. Its name() is what AudioCacheService broadcasts as
 * extra.STATUS with STATUS_CHANGE, and what the saved cache file holds.
 * NONE means the map does not track the track.
 */
public enum CacheState {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
