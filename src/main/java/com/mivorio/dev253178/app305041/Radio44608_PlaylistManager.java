/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome with a broadcast. Each step records a PlaylistStatus in a volatile field
 * and also in private shared preferences, so the static helpers can read the current phase from
 * any ContextWrapper without a reference to the service. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancels whatever serializer or builder
 * task is held; the worker checks those after its call returns. An expand can chain into a save
 * when a filename and the save flag are given.
 */
package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio44608_PlaylistManager extends IntentService {
	// Service actions
	public static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Playlist broadcasts which can be received by a 'parent' activity or fragment
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.ERROR";

	/**
	 * Set only by a cancel intent and never cleared in this class, so once set, every later load
	 * or expand handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Serializer and builder hold the latest task so onStartCommand and onDestroy, which run on
	 * the main thread, can cancel work running on the worker thread; volatile makes each new
	 * reference visible across threads.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	/**
	 * Mirrors the last value passed to setStatus; UNKNOWN until the first intent is handled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio44608_PlaylistManager() {
		super("Radio44608_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled; the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && serializer != null) {
			if (serializer.isRunning() || serializer.isPending()) {
				serializer.state = TaskState.CANCELLED;
			}
		}

		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String logStmt = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms; zero or a negative value
				// turns off the age check in loadSavedPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if (filename != null && !"".equals(filename)) {
					logStmt = "handleLoading: \"" + filename + "\", " + maxAgeMilliSecs
							+ ", mCancelled: " + cancelled;
					final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loading returns, since a cancel can
					// arrive from onStartCommand meanwhile, and it wins over a loaded playlist,
					// which is then dropped. The builder checked here is whatever the last expand
					// left.
					if (cancelled
							|| ((serializer != null) && serializer.isCancelled())
							|| ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError4(filename, null);
					} else if (loadedPlaylist != null) {
						logStmt = "broadcastLoaded(), status: " + status;
						broadcastLoaded(filename, loadedPlaylist);
					} else {
						logStmt = "broadcastNotLoaded(), status: " + status;
						// The status sent here is whatever loadSavedPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, the last also when the header read failed
						// without an exception.
						broadcastNotLoaded(filename);
					}
				} else {
					// A null or empty filename is reported through BROADCAST_ERROR with
					// ERROR_LOADING rather than as not loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError4(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Resource ids default to 0, for which getStringArray throws
					// Resources.NotFoundException, so all four array extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces the flag false; a null filename keeps the extra's
					// value, and savePlaylist4 then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					logStmt = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError4((String) null, playlist.getId());
					} else if (playlist != null)  {
						Resources res = getResources();
						if (res != null) {
							// The new builder replaces any earlier one before the arrays are read,
							// so a cancel arriving from here on reaches this expand.
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (builder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Title, modes and start index are copied from the incoming
								// playlist; the tracks come only from the four resource arrays.
								expandedPlaylist = builder
										.setTitle(playlist.getTitle())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setRepeatMode(playlist.getRepeatMode())
										.setStartIndex(playlist.getCurrentIndex())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								logStmt = "playlist ID = " + playlist.getId()
										+ ", activityClassName = " + playlist.getActivityClassName();
								logStmt = "mPlaylistBuilder ID = " + builder.getId();
								logStmt = "expandedPlaylist ID = " + expandedPlaylist.getId()
										+ ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}
					// Outcomes are checked in order: an early cancel was already broadcast, then a
					// builder cancelled during build, then success; anything else, such as
					// getResources returning null, becomes ERROR_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError4((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						logStmt = "broadcastExpanded(), status: " + status;
						broadcastExpanded(expandedPlaylist);
						// EXPANDED is broadcast before saving starts, so receivers get the
						// playlist even if the save then fails; savePlaylist4 sends its own SAVED
						// or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist4(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError4((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError4((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist4 sets SAVING again itself once its inputs pass the checks, and
				// sends the result broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist4(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			String logStmt = "onStartCommand() - action: " + action;
			// This runs on the main thread before the intent is queued, so a cancel acts while the
			// worker is busy instead of waiting its turn. The intent is still handed to super, and
			// onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf without a start id asks the service to stop; onDestroy then cancels any
				// running or pending tasks again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the header loads without cancellation or failure and its age is
	 * within the limit; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING.
	 * FRESH is set even if readPlaylist returns null.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {
		String logStmt = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliSecs;
		Playlist playlist = null;
		logStmt = "Checking for playlist: " + filename;
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// Taking the time before load keeps the time spent loading out of the age.
				final long now = System.currentTimeMillis();
				serializer.load(this, filename);
				if (!serializer.isCancelled() && !serializer.isFailed()) {
					logStmt = "mPlaylistSerializer ID = " + serializer.id;
					final long timestamp = serializer.timestamp;
					long age = now - timestamp;
					// With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// stale; a timestamp in the future gives a negative age and is stale too.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						logStmt = "Playlist deemed stale, age: " + age + "ms, rejected: "  + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = serializer.readPlaylist(this);
						logStmt = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
						logStmt = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file maps to NOT_FOUND instead of ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename; only a completed save returns
	 * early after SAVED.
	 */
	private void savePlaylist4(Playlist playlist, final String filename) {
		String logStmt = "savePlaylist(), filename: " + filename;
		logStmt = "playlist: " + playlist;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			logStmt = "Saving playlist to: \"" + filename + "\""; 
			// A cancel intent still marks this serializer cancelled, though onDestroy leaves it
			// alone while the status is SAVING.
			serializer = new PlaylistSerializer(playlist);
			logStmt = "playlist ID = " + playlist.getId();
			logStmt = "mPlaylistSerializer ID = " + serializer.id;
			if (serializer == null) {
				return;
			}
			try {
				serializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				logStmt = "broadcastSaved(), status: " + status;
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError4(filename, null);
	}


	/**
	 * commit writes synchronously on the calling thread, so getStatus elsewhere sees the new value
	 * once this returns. The stored value outlives the service, so after a stop partway through a
	 * task the helpers still report the last phase written.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(
			"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends nothing for a null playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, so receivers convert it back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The status name is always included, while filename and playlist ID are added only when
	 * non-null: load and save errors carry the filename, and expand errors carry only the playlist
	 * ID, or neither when the playlist extra was missing.
	 */
	private void broadcastError4(String filename, String playlistId) {
		String logStmt = "broadcastError(), status: " + status;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so activities can call them
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx); 
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx); 
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			ctx.getSharedPreferences(
			"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				String logStmt = "got Status from prefs: " + status;
			}
		}
		return status;
	}
}
