package com.mivorio.dev253178.app305041;

/**
 * The audio cache map's interface, keyed by a track's URI: AudioCacheMap holds the entries and
 * AudioCacheService passes each call on to the map it holds. Getters of an untracked key answer
 * NONE, "", false or CacheItem.empty(); setters start tracking the key.
 */
public interface PlaylistTask {
	/** Download progress in percent, 0-100. */
	void setProgress(String key, int progress);

	void setProgressState(String key, int progress, CacheState state);

	/** The downloaded flag: true once the entry's file has been stored. */
	void setFlag(String key, boolean flag);

	/** Where the entry's file is (or will be) stored. */
	void setPath(String key, String filepath);

	void setStatus(String key, CacheState status);

	boolean isTracked(String key);

	boolean isDownloaded(String key);

	CacheItem getItem(String key);

	/** The folder downloads are stored in. */
	String getCachePath();

	CacheState getStatus(String key);

	String getFilePath(String key);

	/** Where a download of the entry is written until it is complete. */
	String getTempPath(String key);

	/** A file path in the cache folder for the key; it is not stored until setPath. */
	String getNewPath(String key);

	void setListener(CacheListener l);
}
