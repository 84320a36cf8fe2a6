package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves an audio cache map, on its worker thread, to a file in the app's files folder. Started by
 * AudioCacheService with extras AUDIO_CACHE (the AudioCacheMap) and FILENAME (a plain file name).
 * The map is written as JSON (AudioCacheMap.toJson) to a temporary file that then replaces the
 * named one, so the old file stays whole when a save fails or is cancelled.
 *
 * Broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (the service was stopped while saving)
 * or ERROR (with ERROR_MESSAGE), each with FILENAME as requested.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev253178.app305041.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE";

	/** Set by onDestroy, read on the worker thread. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String name = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if (name == null || name.length() == 0 || name.indexOf(File.separatorChar) >= 0) {
			broadcast(BROADCAST_ERROR, name, "Invalid file name");
			return;
		}
		if (map == null) {
			broadcast(BROADCAST_ERROR, name, "No cache to save");
			return;
		}

		File dir = getFilesDir();
		File target = new File(dir, name);
		File temp = new File(dir, name + ".tmp");
		OutputStream out = null;
		try {
			byte[] data = map.toJson().getBytes("UTF-8");
			if (cancelled) {
				broadcast(BROADCAST_CANCELLED, name, null);
				return;
			}
			dir.mkdirs();
			out = new FileOutputStream(temp);
			out.write(data);
			out.close();
			out = null;
			if (cancelled) {
				temp.delete();
				broadcast(BROADCAST_CANCELLED, name, null);
				return;
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Cannot replace " + target.getPath());
			}
			broadcast(BROADCAST_SAVED, name, null);
		} catch (Exception e) {
			// IOException, or JSONException from the map
			temp.delete();
			broadcast(BROADCAST_ERROR, name, e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void broadcast(String action, String name, String message) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, name);
		if (message != null) {
			i.putExtra(EXTRA_ERROR_MESSAGE, message);
		}
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
