/*
 * An IntentService that loads saved playlists, builds expanded playlists from string-array
 * resources and saves playlists, handling one request at a time on its worker thread. Each outcome
 * is reported by a broadcast. The current status is kept both in a field and in SharedPreferences,
 * so the static helpers can read it from other components without a reference to the service. A
 * CANCEL request is acted on in onStartCommand on the main thread: it flags the service and
 * cancels the serializer or builder that the worker thread is using.
 */
package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44635_PlaylistManager extends IntentService {

	public Radio44635_PlaylistManager() {
		// The name passed to IntentService is used to name its worker thread.
		super("Radio44635_PlaylistManager");
	}

	// Volatile as they are accessed from both onStartCommand() and the worker thread
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder	playlistBuilder;
	/**
	 * Only setStatus assigns this after construction, so the field and the persisted STATUS
	 * preference are always changed together.
	 */
	private volatile PlaylistStatus 	status 		= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared. Any LOAD or EXPAND this instance handles
	 * afterwards reports a cancelled status.
	 */
	private volatile boolean 			cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. This lets CANCEL reach a serializer
		// or builder that the worker is still running. The intent is still passed to super, so it
		// is later queued and ignored by onHandleIntent.
		if (null != intent) {
			String action = intent.getAction();
			String m = "onStartCommand() - action: " + action;
			if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != playlistSerializer) { playlistSerializer.state = TaskState.CANCELLED; }
				if (null != playlistBuilder) { playlistBuilder.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any in-progress operations
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistSerializer && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}
		if (null != playlistBuilder && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			String m = "onHandleIntent() - action: " + action;
			// Branch here according to request (primary action)...
			if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to 86400000 ms, which is 24 hours. A value of zero or
				// less turns the freshness check off in loadSavedPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename skips loading. broadcastError leaves out a null
				// filename, so the error intent then has no FILENAME extra.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					m = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;
					Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and wins over a loaded
					// playlist. This includes a builder cancelled during an earlier EXPAND by this
					// instance.
					if (cancelled || (null != playlistSerializer &&
							playlistSerializer.isCancelled()) || (null !=
							playlistBuilder && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						m = "broadcastLoaded(), status: " + status;
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
							broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING. It is also
						// reached with LOADING if the serializer failed without throwing, or FRESH
						// if readPlaylist returned null. The status name lets receivers tell these
						// apart.
						m = "broadcastNotLoaded(), status: " + status;
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS",	status.name());
						broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (null != playlist) {
					String playlistID = playlist.getId();
					// Each resource ID defaults to 0 when its extra is absent. The four IDs name
					// the string arrays of files, titles, descriptions and track types.
					final int filesResID = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResID = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. If the save flag is set,
					// savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					m = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (null != playlist) {
						Resources r = getResources();
						if (null != r) {
							// Stored in the field rather than a local, so a CANCEL or onDestroy
							// can call cancel() on it while build() runs.
							playlistBuilder = new PlaylistBuilder(
									playlist.getId(), playlist.getActivityClassName());
							if (null != playlistBuilder) {
								final String[] filesArray = r.getStringArray(filesResID);
								final String[] titlesArray = r.getStringArray(titlesResID);
								final String[] descsArray = r.getStringArray(descsResID);
								final String[] typesArray = r.getStringArray(typesResID);
								expandedPlaylist = playlistBuilder
										.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.setPlaylistMode(playlist.getPlaylistMode())
										.addTracks(filesArray, titlesArray, descsArray, typesArray)
										.build();
								String m2 = "playlist ID = " + playlist.getId() +
										", activityClassName = " + playlist.getActivityClassName();
								m2 = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								m2 = "expandedPlaylist ID = " + expandedPlaylist.getId() +
										", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}
					// The outcome is chosen in this order: cancelled before building, which was
					// already broadcast; builder cancelled during the build; success; otherwise an
					// expansion error.
					if (PlaylistStatus.CANCELLED_EXPANDING == status) {
						// already reported
					} else if ((null != playlistBuilder) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						m = "broadcastExpanded(), status: " + status;
						if (null != expandedPlaylist) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
							broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get the
						// expanded playlist first. The status then moves on to SAVING and SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.SAVE".equals(action)) {
				// Set before validation. savePlaylist sets SAVING again once the playlist and
				// filename pass its checks, or ERROR_SAVING if they fail.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here, cancellation is handled in onStartCommand()
			}
		}
	}
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
		final String m = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
		String m2 = "Checking for playlist: " + filename;
		// A new serializer is made for each load and kept in the field so a CANCEL can mark it
		// cancelled.
		playlistSerializer = new PlaylistSerializer();
		Playlist playlist = null;
		if (null != playlistSerializer) {
			try {
				// The time is taken before the file is read, so the time spent reading is not
				// counted in the age.
				final long currentTime = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if (playlistSerializer.isCancelled() || playlistSerializer.isFailed()) {
					// Cancelled or failed; nothing is loaded
				} else {
					m2 = "mPlaylistSerializer ID = " + playlistSerializer.id;
					final long age = currentTime - playlistSerializer.timestamp;
					// A timestamp in the future gives a negative age and is also treated as stale.
					// For example, with maxAge 86400000 and a file saved 90000000 ms ago, age is
					// 90000000, which is greater than 86400000. The status becomes STALE and null
					// is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						m2 = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistSerializer.readPlaylist(this);
						m2 = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
						m2 = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Log only a warning with the filename, no stack trace
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " +
						filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		String m = "savePlaylist(), filename: " + filename;
		m = "playlist: " + playlist;
		// Used by both SAVE and EXPAND with save. A null playlist or a missing filename is
		// reported as ERROR_SAVING and nothing is written.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		String m2 = "Saving playlist to: \"" + filename + "\"";
		// The serializer replaces any earlier one in the field, and onDestroy will not cancel it
		// while status is SAVING.
		playlistSerializer = new PlaylistSerializer(playlist);
		m2 = "playlist ID = " + playlist.getId();
		m2 = "mPlaylistSerializer ID = " + playlistSerializer.id;
		if (null == playlistSerializer) { return; }
		try {
			playlistSerializer.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			m2 = "broadcastSaved(), status: " + status;
			final Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The status name is always included. The filename and playlist ID are added only when they
	 * are non-null, so receivers must treat an absent extra as unknown.
	 */
	private void broadcastError(String filename, String playlistID) {
		String m = "broadcastError(), status: " + status;
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev253178.app305041.Radio44635.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
			broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistID)
			broadcast.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}
	/**
	 * The field is updated first, then the value is persisted with commit(). commit() writes
	 * synchronously, so getStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev253178.app305041.Radio44635.PlaylistManager", MODE_PRIVATE);
		if (null == prefs) return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	/**
	 * All three helpers read the persisted status, not the field. After the service stops, they
	 * report the last recorded status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.EXPANDING == status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;

	}
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are missing. Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Default to unknown state if we can't get the SharedPrefs
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get status from shared prefs
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev253178.app305041.Radio44635.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
			final String m = "got Status from prefs: " + status;
		}
		return status;
	}
}
