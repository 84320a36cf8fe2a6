package com.mivorio.dev253178.app305041;

/**
 * Applies the result of a DeleteTask to AudioCacheService: once the cached file of the track
 * (key) is gone, the entry is no longer flagged downloaded, is READY again (as when the file was
 * found missing) and DELETED goes out with FROM_URI = key, TO_PATH = the deleted file. A file
 * that could not be deleted gives an ERROR broadcast for the key instead.
 */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String key;
	private final String filePath;

	DeleteCallback(AudioCacheService service, String key, String filePath) {
		this.service = service;
		this.key = key;
		this.filePath = filePath;
	}

	/** Called on the main thread when the task has run. */
	void onDeleted(boolean deleted) {
		if (!deleted) {
			service.broadcastError(key, "Could not delete " + filePath);
			return;
		}
		// The service clears its map in onDestroy; the broadcast still tells that the file is gone.
		if (service.cache != null) {
			service.cache.setFlag(key, false);
			service.cache.setStatus(key, CacheState.READY);
		}
		service.broadcastDeleted(key, filePath);
	}
}
