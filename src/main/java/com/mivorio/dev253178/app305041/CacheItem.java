package com.mivorio.dev253178.app305041;

/**
 * Snapshot of one audio cache entry, as PlaylistTask.getItem returns it: its state and whether
 * its file is in the cache (the entry's downloaded flag). Later changes to the map do not show
 * in an item already handed out.
 */
public final class CacheItem {
	private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false);

	private final CacheState state;
	private final boolean cached;

	CacheItem(CacheState state, boolean cached) {
		this.state = (state != null ? state : CacheState.NONE);
		this.cached = cached;
	}

	/** The item of a track the cache does not track: state NONE, not cached. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheState getState() {
		return state;
	}

	/** True when the entry is flagged downloaded, i.e. its file was stored in the cache. */
	public boolean isCached() {
		return cached;
	}
}
