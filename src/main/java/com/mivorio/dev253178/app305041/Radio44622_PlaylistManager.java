/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action. LOAD reads a saved
 * playlist through PlaylistSerializer and rejects it if it is too old. EXPAND builds a playlist
 * from four string-array resources through PlaylistBuilder and can then save it. SAVE writes a
 * given playlist. Every status change goes through setStatus, which also persists it so the static
 * checks can read it without a service instance. CANCEL is handled in onStartCommand on the main
 * thread, which flags the worker and cancels the current serializer or builder.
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

public class Radio44622_PlaylistManager extends IntentService {

	/**
	 * Result broadcasts; each carries CATEGORY_DEFAULT plus some of the extras below, and
	 * receivers must match these exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming command intents and outgoing broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String TAG = "PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager.action.CANCEL";
	/**
	 * Name of the private SharedPreferences file whose STATUS key holds a PlaylistStatus name.
	 */
	private static final String PLAYLIST_MANAGER_STATE = "com.mivorio.dev253178.app305041.Radio44622.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Each operation replaces this with a new instance, so onStartCommand and onDestroy cancel
	 * whichever serializer or builder is current.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio44622_PlaylistManager() {
		super("Radio44622_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load completes uncancelled and the file is fresh, otherwise
	 * null. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. On cancellation it leaves the status
	 * alone, and onHandleIntent then sets CANCELLED_LOADING.
	 */
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMilliSecs) {
		String logMsg;
		logMsg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliSecs;
		Playlist lastPlaylist = null;
		logMsg = "Checking for playlist: " + filename;
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The age is measured from the moment before loading starts, so a slow read does
				// not count toward it.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if (cancelled || playlistSerializer.isCancelled()) {
					// If the task has been cancelled or interrupted,
					// return null
				} else {
					logMsg = "mPlaylistSerializer ID = " + playlistSerializer.id;
					long age = now - playlistSerializer.timestamp;
					// With a one-day limit (86400000), a file stamped two hours ago has age
					// 7200000 and is fresh. A timestamp in the future gives a negative age and is
					// treated as stale. A limit of 0 or less disables the check.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						logMsg = "Playlist deemed stale, age: " + age
								+ "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						// If readPlaylist returns null, the status is still FRESH and
						// onHandleIntent sends the not-loaded broadcast carrying FRESH.
						lastPlaylist = playlistSerializer.readPlaylist(this);
						logMsg = "playlist ID = " + ((lastPlaylist != null) ? lastPlaylist.getId() : null);
						logMsg = "Playlist deemed fresh, age: " + age
								+ "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return lastPlaylist;
	}

	/**
	 * Saves only a non-null playlist with a non-empty filename. Success sets SAVED and broadcasts
	 * the filename. Invalid arguments and an IOException both fall through to ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		String logMsg = "savePlaylist(), filename: " + filename;
		logMsg = "playlist: " + playlist;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			logMsg = "Saving playlist to: \"" + filename + "\"";
			playlistSerializer = new PlaylistSerializer(playlist);
			logMsg = "playlist ID = " + playlist.getId();
			logMsg = "mPlaylistSerializer ID = " + playlistSerializer.id;
			if (playlistSerializer == null) {
				return;
			}
			try {
				playlistSerializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(final String filename) {
		String logMsg = "broadcastSaved(), status: " + status;
		Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * A null playlist produces no broadcast at all.
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		String logMsg = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			Intent intent = new Intent(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastNotLoaded(final String filename) {
		String logMsg = "broadcastNotLoaded(), status: " + status;
		Intent intent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The filename argument is not put into the intent; receivers match the result by
	 * EXTRA_PLAYLIST_ID.
	 */
	private void broadcastExpanded(final Playlist playlist,
			final String filename) {
		String logMsg = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			Intent intent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	/**
	 * The status comes from the field, so callers must call setStatus before this. A null filename
	 * or ID is simply left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		String logMsg = "broadcastError(), status: " + status;
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the new value is persisted before any following broadcast
	 * and before getStatus is read elsewhere.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These static queries read the persisted status rather than the field, so any ContextWrapper
	 * can ask. A value written by an earlier run stays until setStatus overwrites it.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a string that is not a constant name.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String statusStr = prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
				@SuppressWarnings("unused")
				String logMsg = "got Status from prefs: " + result;
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running serializer is marked cancelled unless the status is SAVING, so a save
	 * in progress is not flagged. A pending or running builder is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& playlistSerializer != null
				&& (playlistSerializer.isPending() || playlistSerializer
						.isRunning())) {
			playlistSerializer.state = TaskState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService runs this on one worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String logMsg;
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			logMsg = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86400000 ms, that is 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					logMsg = "handleLoading: \"" + filename + "\", "
							+ maxAgeMilliSecs + ", mCancelled: " + cancelled;
					Playlist loadedPlaylist = null;
					loadedPlaylist = loadSavedPlaylist(filename,
							maxAgeMilliSecs);
					// Cancellation is checked through three flags. The builder checked here may be
					// one left over from an earlier EXPAND.
					if (cancelled
							|| (playlistSerializer != null && playlistSerializer
									.isCancelled())
							|| (playlistBuilder != null && playlistBuilder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						broadcastLoaded(loadedPlaylist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist param = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (param != null) {
					final String playlistId = param.getId();
					// Each ID must name a string-array resource. A missing extra leaves it at 0,
					// which is passed to getStringArray unchanged.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					logMsg = "handleExpanding: \"" + filename + "\", mCancelled: "
							+ cancelled;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, param.getId());
					} else if (param != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new PlaylistBuilder(
									param.getId(), param.getActivityClassName());
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res
										.getStringArray(descriptionsResID);
								String[] trackTypes = res
										.getStringArray(trackTypesResID);
								expandedPlaylist = playlistBuilder
										.setTitle(param.getTitle())
										.setDescription(param.getDescription())
										.setImage(param.getImage())
										.addTracks(files, titles, descriptions,
												trackTypes).build();
								logMsg = "playlist ID = " + param.getId()
										+ ", activityClassName = " + param.getActivityClassName();
								logMsg = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								logMsg = "expandedPlaylist ID = "
										+ expandedPlaylist.getId()
										+ ", activityClassName = " + param.getActivityClassName();
							}
						}
					}
					// The early cancel branch has already broadcast an error, so this check
					// prevents a second one.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is broadcast before saving, so receivers get the playlist even
						// if the save fails. savePlaylist then moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist, filename);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here so that callers see it at once; savePlaylist sets it again
				// only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is still busy. super still queues the intent, and onHandleIntent ignores it. Because
	 * cancelled stays set, a LOAD queued after it reports CANCELLED_LOADING, and an EXPAND reports
	 * CANCELLED_EXPANDING.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			String logMsg = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
