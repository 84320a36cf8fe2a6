/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome by
 * broadcast. onHandleIntent dispatches on the intent action. Load reads a saved playlist through a
 * PlaylistSerializer and checks its age. Expand builds a full playlist from four string-array
 * resources through a PlaylistBuilder and may then save it. Every status change is kept both in a
 * volatile field and in private SharedPreferences, which the static helpers read. A cancel arrives
 * on the main thread, sets a flag and marks the current serializer and builder cancelled, and the
 * worker checks these after loading or building.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio44627_PlaylistManager extends IntentService {

	/**
	 * Actions of incoming intents. Cancel is acted on in onStartCommand, before the intent reaches
	 * the worker queue.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the outgoing broadcasts. Each broadcast also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both on incoming intents and on outgoing broadcasts. PLAYLIST_ID carries the
	 * playlist id on expanded and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * setStatus stores the status name in this preferences file under this key, so readStatus can
	 * find it from any context without the service running.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev253178.app305041.Radio44627.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	// one day
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile. serializer and builder hold the most recent task, replaced
	 * by each load, save or expand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	public Radio44627_PlaylistManager() {
		super("Radio44627_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An unfinished serializer is marked cancelled on destroy unless the status is SAVING, so
		// a pending save is not marked cancelled. An unfinished builder is cancelled in every
		// case.
		if ((status != PlaylistStatus.SAVING) && (serializer != null) && (serializer.isPending() || serializer.isRunning())) {
			serializer.state = TaskState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier intent. Nothing in this class
		// resets cancelled, so later load and expand intents handled by the same instance also
		// report cancellation.
		if (intent != null) {
			final String action = intent.getAction();
			String logCommand = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String logIntent = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. A value of zero or less turns off
				// the age check in loadSavedPlaylist.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				if ((filename != null) && !"".equals(filename)) {
					String logLoading = "handleLoading: \"" + filename + "\", " + maxAgeMs + ", mCancelled: " + cancelled;
					final Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMs);
					// A cancel that arrived during the load wins over its result: even a loaded
					// playlist is then reported as an error with status CANCELLED_LOADING.
					if (!cancelled && ((serializer == null) || !serializer.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);
						} else {
							// The status sent here was set by loadSavedPlaylist: STALE, NOT_FOUND
							// or ERROR_LOADING, or FRESH when readPlaylist returned null.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					final String savePlaylistId = playlist.getId();
					// The four arrays are read from these ids in the same order and handed to
					// addTracks together.
					final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test. With the save flag set,
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING after
					// the expanded broadcast.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
					String logExpand = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before building so that a cancel
							// from onStartCommand or onDestroy can reach it while build() runs.
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (builder != null) {
								final String[] files = res.getStringArray(filenamesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expandedPlaylist =
										builder.
												setTitle(playlist.getTitle()).
												setDescription(playlist.getDescription()).
												setImage(playlist.getImage()).
												setOptions(playlist.getOptions()).
												addTracks(files, titles, descriptions, trackTypes).
												build();
								String logPlaylist = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
								String logBuilder = "mPlaylistBuilder ID = " + builder.getId();
								String logExpansions = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}
					// The outcome is decided in this order: a cancel already reported, then a
					// cancel during building, then success, otherwise an error, for example when
					// getResources returned null.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// a cancel seen before building has already been reported
					} else if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded broadcast goes out before the optional save, so receivers
						// get the playlist even if saving then fails.
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again and handles a null playlist or filename
				// itself.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the serializer loaded without cancel or failure and the file
	 * is fresh. Otherwise it returns null, with the reason left in status. When the serializer was
	 * cancelled, the status stays LOADING and the caller's isCancelled check reports it.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMs) {
		//always called on handler's thread
		String logStart = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMs;
		Playlist loadedPlaylist = null;
		String logInputFile = "Checking for playlist: " + filename;
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The clock is read before load, so the age is measured from the start of this
				// call.
				long timeNow = System.currentTimeMillis();
				serializer.load(this, filename);
				//We can only load a finished playlist
				if (!serializer.isCancelled() && !serializer.isFailed()) {
					String logSerializerId = "mPlaylistSerializer ID = " + serializer.id;
					long fileAge = timeNow - serializer.timestamp;
					// Example: with maxAgeMs 86400000 and a timestamp 3600000 ms old, fileAge is
					// 3600000 and the playlist is fresh. A timestamp in the future gives a
					// negative age and is treated as stale. A maxAgeMs of 0 accepts any age.
					if ((maxAgeMs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMs))) {
						loadedPlaylist = serializer.readPlaylist(this);
						String logPlaylist = "playlist ID = " + ((loadedPlaylist != null) ? loadedPlaylist.getId() : null);
						String logFileIsFresh = "Playlist deemed fresh, age: " + fileAge + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					} else {
						String logRejecting = "Playlist deemed stale, age: " + fileAge + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!serializer.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND, which onHandleIntent reports with a not-loaded
				// broadcast rather than an error.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		String logSave = "savePlaylist(), filename: " + filename;
		String logPlaylist = "playlist: " + playlist;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
		} else {
			setStatus(PlaylistStatus.SAVING);
			String logAttempt = "Saving playlist to: \"" + filename + "\"";
			// The new serializer replaces the field, so cancel and destroy see the save task.
			// onDestroy leaves it alone while the status is SAVING.
			serializer = new PlaylistSerializer(playlist);
			String logPlaylistId = "playlist ID = " + playlist.getId();
			String logSerializerId = "mPlaylistSerializer ID = " + serializer.id;
			if (serializer != null) {
				try {
					serializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename);
				}
			}
		}
	}

	/**
	 * commit writes before returning, so the stored status matches the field once this call ends.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		String logCallback = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		String logCallback = "broadcastNotLoaded(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is included so receivers can tell a stale playlist from a missing or
		// unreadable one.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		String logCallback = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(PLAYLIST_ID, playlist.getId());
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		String logCallback = "broadcastSaved(), status: " + status;
		if (filename != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Sends an error broadcast with no playlist id.
	 */
	private void broadcastError(String filename) {
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		String logCallback = "broadcastError(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are left out when null, so receivers can test for their presence.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The static helpers read the last status written by any instance, even after the service has
	 * stopped. For example, EXPANDED stays stored until the next action changes it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		// Both isLoading and isSaving also return true while the stored status is EXPANDING.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				String statusName = prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
				String logStatus = "got Status from prefs: " + status;
			}
		}
		return status;
	}
}
