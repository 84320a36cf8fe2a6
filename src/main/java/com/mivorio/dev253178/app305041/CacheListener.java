package com.mivorio.dev253178.app305041;

import android.content.Context;

/**
 * Set on the audio cache map by the service that holds it (PlaylistTask.setListener). The map
 * calls onStatusChanged after an entry's state has changed, on the thread that changed it, and
 * asks getContext for the app whose cache folder it stores its downloads in.
 */
public interface CacheListener {
	void onStatusChanged(String key, CacheState state);

	Context getContext();
}
