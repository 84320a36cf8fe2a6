package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: from a track's URI to its cache entry (file path, temp path, downloaded
 * flag, progress in percent, state). AudioCacheService holds one, hands it to AudioCacheSaver as
 * a Parcelable and gets one back from AudioCacheLoader, which store it as JSON (toJson/fromJson).
 *
 * Every method locks the map, because the saver may write out the very object the service keeps
 * changing. The listener is not parcelled or saved; it is called after the lock is released, and
 * setting one also gives the map its cache folder (cacheFolder of the listener's context).
 */
public final class AudioCacheMap implements PlaylistTask, Parcelable {
	/** Stands for "no map yet"; it ignores every change. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

	/** Name of the saved format, checked by fromJson. */
	private static final String FORMAT = "AudioCacheMap";
	private static final int VERSION = 1;

	private static final class Entry {
		String filePath = "";
		String tempPath = "";
		boolean downloaded;
		int progress;
		CacheState state = CacheState.NONE;
	}

	private final boolean frozen;
	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	private String cachePath = "";
	private CacheListener listener;

	public AudioCacheMap() {
		this(false);
	}

	private AudioCacheMap(boolean frozen) {
		this.frozen = frozen;
	}

	/** The folder downloaded audio is kept in: "audio" in the app's cache folder. */
	static File cacheFolder(Context context) {
		return new File(context.getCacheDir(), "audio");
	}

	/** The entry of the key, created when absent; null for a null key or a frozen map. */
	private Entry edit(String key) {
		if (frozen || key == null) {
			return null;
		}
		Entry e = entries.get(key);
		if (e == null) {
			e = new Entry();
			entries.put(key, e);
		}
		return e;
	}

	private Entry find(String key) {
		return (key == null ? null : entries.get(key));
	}

	private static int clampProgress(int progress) {
		return Math.max(0, Math.min(100, progress));
	}

	/** Sets the state; returns the listener to tell, or null when nothing changed. */
	private CacheListener changeState(Entry e, CacheState state) {
		if (e == null || state == null || e.state == state) {
			return null;
		}
		e.state = state;
		return listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		synchronized (this) {
			Entry e = edit(key);
			if (e != null) {
				e.progress = clampProgress(progress);
			}
		}
	}

	@Override
	public void setProgressState(String key, int progress, CacheState state) {
		CacheListener l;
		synchronized (this) {
			Entry e = edit(key);
			if (e != null) {
				e.progress = clampProgress(progress);
			}
			l = changeState(e, state);
		}
		if (l != null) {
			l.onStatusChanged(key, state);
		}
	}

	@Override
	public void setFlag(String key, boolean flag) {
		synchronized (this) {
			Entry e = edit(key);
			if (e != null) {
				e.downloaded = flag;
			}
		}
	}

	/** Also sets the temp path, the file path plus HttpDownloader.TEMP_SUFFIX. */
	@Override
	public void setPath(String key, String filepath) {
		synchronized (this) {
			Entry e = edit(key);
			if (e != null) {
				e.filePath = (filepath != null ? filepath : "");
				e.tempPath = (e.filePath.length() > 0 ? e.filePath + HttpDownloader.TEMP_SUFFIX : "");
			}
		}
	}

	@Override
	public void setStatus(String key, CacheState status) {
		CacheListener l;
		synchronized (this) {
			l = changeState(edit(key), status);
		}
		if (l != null) {
			l.onStatusChanged(key, status);
		}
	}

	@Override
	public synchronized boolean isTracked(String key) {
		return find(key) != null;
	}

	@Override
	public synchronized boolean isDownloaded(String key) {
		Entry e = find(key);
		return e != null && e.downloaded;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		Entry e = find(key);
		return (e != null ? new CacheItem(e.state, e.downloaded) : CacheItem.empty());
	}

	@Override
	public synchronized String getCachePath() {
		return cachePath;
	}

	@Override
	public synchronized CacheState getStatus(String key) {
		Entry e = find(key);
		return (e != null ? e.state : CacheState.NONE);
	}

	@Override
	public synchronized String getFilePath(String key) {
		Entry e = find(key);
		return (e != null ? e.filePath : "");
	}

	@Override
	public synchronized String getTempPath(String key) {
		Entry e = find(key);
		return (e != null ? e.tempPath : "");
	}

	/**
	 * A file in the cache folder named after the key: the hex hash of the whole key, then the
	 * last segment of its path (without query or fragment, reduced to letters, digits, '.', '_'
	 * and '-'), so the file keeps the track's extension.
	 */
	@Override
	public synchronized String getNewPath(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		String name = key;
		int cut = indexOfAny(name, "?#");
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		StringBuilder b = new StringBuilder(String.format("%08x", key.hashCode()));
		StringBuilder tail = new StringBuilder();
		for (int i = 0; i < name.length() && tail.length() < 64; i++) {
			char c = name.charAt(i);
			boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '_' || c == '-';
			tail.append(plain ? c : '_');
		}
		if (tail.length() > 0 && !tail.toString().replace(".", "").isEmpty()) {
			b.append('_').append(tail);
		}
		return new File(cachePath, b.toString()).getPath();
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setListener(CacheListener l) {
		Context context = (l != null ? l.getContext() : null);
		String folder = (context != null ? cacheFolder(context).getPath() : null);
		synchronized (this) {
			listener = l;
			if (folder != null && !frozen) {
				cachePath = folder;
			}
		}
	}

	/** The map as the saved cache file holds it (see fromJson). */
	synchronized String toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("format", FORMAT);
		root.put("version", VERSION);
		root.put("cachePath", cachePath);
		JSONArray items = new JSONArray();
		for (Map.Entry<String, Entry> me : entries.entrySet()) {
			Entry e = me.getValue();
			JSONObject o = new JSONObject();
			o.put("uri", me.getKey());
			o.put("file", e.filePath);
			o.put("temp", e.tempPath);
			o.put("downloaded", e.downloaded);
			o.put("progress", e.progress);
			o.put("state", e.state.name());
			items.put(o);
		}
		root.put("items", items);
		return root.toString(2);
	}

	/**
	 * Reads what toJson wrote. A state name this version does not know reads as NONE; a text
	 * that is not a saved map throws JSONException.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException {
		JSONObject root = new JSONObject(text);
		if (!FORMAT.equals(root.optString("format"))) {
			throw new JSONException("Not an audio cache file");
		}
		AudioCacheMap map = new AudioCacheMap();
		map.cachePath = root.optString("cachePath", "");
		JSONArray items = root.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			Entry e = new Entry();
			e.filePath = o.optString("file", "");
			e.tempPath = o.optString("temp", "");
			e.downloaded = o.optBoolean("downloaded", false);
			e.progress = clampProgress(o.optInt("progress", 0));
			e.state = stateOf(o.optString("state", ""));
			map.entries.put(o.getString("uri"), e);
		}
		return map;
	}

	private static CacheState stateOf(String name) {
		try {
			return CacheState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return CacheState.NONE;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeString(cachePath);
		out.writeInt(entries.size());
		for (Map.Entry<String, Entry> me : entries.entrySet()) {
			Entry e = me.getValue();
			out.writeString(me.getKey());
			out.writeString(e.filePath);
			out.writeString(e.tempPath);
			out.writeInt(e.downloaded ? 1 : 0);
			out.writeInt(e.progress);
			out.writeString(e.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			String folder = in.readString();
			map.cachePath = (folder != null ? folder : "");
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String key = in.readString();
				Entry e = new Entry();
				e.filePath = in.readString();
				e.tempPath = in.readString();
				e.downloaded = in.readInt() != 0;
				e.progress = in.readInt();
				e.state = stateOf(in.readString());
				map.entries.put(key, e);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
