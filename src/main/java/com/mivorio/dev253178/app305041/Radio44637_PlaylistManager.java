/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. Each step's status is written to SharedPreferences,
 * so other components can ask, through the static isLoading, isSaving and isExpanding checks, what
 * the service is doing without a reference to it. A cancel request is handled in onStartCommand on
 * the main thread. That path sets a flag and cancels the current serializer or builder, and the
 * worker checks these after its step finishes. An expand request can go on to save the expanded
 * playlist when a filename and the save flag are given.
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

public class Radio44637_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead, because a queued intent would wait behind the work it is meant to stop.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys are shared by incoming requests and outgoing broadcasts; EXTRA_PLAYLIST and
	 * EXTRA_FILENAME are read from requests and also put on result broadcasts.
	 */
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Carries status.name() on error and not-loaded broadcasts, so a receiver can tell which
	 * failure or rejection happened.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";

	/**
	 * Error broadcasts cover failures and cancellations of load, expand and save alike; the status
	 * extra tells them apart.
	 */
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Preferences file holding the last status under STATUS_PREF; getStatus reads the same key
	 * through the literal "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each operation and kept in fields so that onStartCommand and onDestroy, on the
	 * main thread, can cancel the task the worker is running.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * Set only by a cancel request and not cleared in this class, so later load and expand
	 * requests handled by the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio44637_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Radio44637_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only when it is fresh, or null otherwise, and sets FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. If the serializer was cancelled, it sets no status. A
	 * maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		final String methodName = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;

		Playlist playlist = null;

		final String checkingMessage = "Checking for playlist: " + filename;

		// Stored in the field before loading so that a cancel arriving during load() can reach it.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The time is taken before the read, so the time spent reading is not counted in
				// the playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();

				playlistSerializer.load(this, filename);

				// If the serializer was cancelled, no status is set here and null is returned.
				// The status stays as the caller left it. A failed read sets ERROR_LOADING.
				if (playlistSerializer.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {
					final String serializerIdMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
					final long ageMillis = currentTimeMillis - playlistSerializer.timestamp;

					// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds
					// the limit, so the result is STALE and null. A negative age, meaning a
					// timestamp in the future, is also rejected.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						final String staleMessage = "Playlist deemed stale, age: " + ageMillis + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set even if readPlaylist returns null; the caller then sends a
						// not-loaded broadcast carrying FRESH.
						playlist = playlistSerializer.readPlaylist(this);
						final String playlistIdMessage = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
						final String freshMessage = "Playlist deemed fresh, age: " + ageMillis + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException fnfex) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Used by both ACTION_SAVE and save-after-expand. A null playlist or a null or empty filename
	 * gives ERROR_SAVING and an error broadcast. Otherwise the status goes from SAVING to SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		final String methodName = "savePlaylist(), filename: " + filename;

		final String playlistMessage = "playlist: " + playlist;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		final String savingMessage = "Saving playlist to: \"" + filename + "\"";

		// The new serializer wraps the playlist to write; while the status is SAVING, onDestroy
		// leaves it running.
		playlistSerializer = new PlaylistSerializer(playlist);

		final String playlistIdMessage = "playlist ID = " + playlist.getId();
		final String serializerIdMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;

		if (playlistSerializer != null) {
			try {
				playlistSerializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * A saved broadcast carries only the filename, not the playlist.
	 */
	private void broadcastSaved(String filename) {
		final String methodName = "broadcastSaved(), status: " + status;

		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		sendBroadcast(intent);
	}

	/**
	 * Callers set the failure status first, because the current status is what goes into the
	 * broadcast; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final String methodName = "broadcastError(), status: " + status;

		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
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
	 * commit() writes synchronously on the worker thread, so a static status query made right
	 * after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static checks read the persisted status from any ContextWrapper; EXPANDING counts as both
	 * loading and saving, since an expand can end in a save.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				final String statusMessage = "got Status from prefs: " + status;
			}
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A serializer that is pending or running is cancelled only when no save is in progress, while
	 * an active builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			final String actionMessage = "onStartCommand() - action: " + action;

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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			final String actionMessage = "onHandleIntent() - action: " + action;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, playlists older than 86400000 ms (24 hours) are rejected
				// as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					final String loadingMessage = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;

					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel source, whether the flag, the serializer or the builder, turns
					// the outcome into CANCELLED_LOADING, and no loaded or not-loaded broadcast is
					// sent.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Loaded carries the playlist itself. Not-loaded carries the status loadPlaylist
				// left, such as STALE or NOT_FOUND.
				if (playlist != null) {
					final String loadedMethodName = "broadcastLoaded(), status: " + status;
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadedIntent);
				} else {
					final String getNotLoadedMethodName = "broadcastNotLoaded(), status: " + status;
					final Intent getNotLoadedIntent = new Intent();
					getNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					getNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					getNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					getNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(getNotLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);

				if (playlist != null) {
					final String playlistId = playlist.getId();
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final String expandingMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.getId());
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the source id and activity class, copies title,
							// description, image and options, and adds tracks from four parallel
							// string arrays.
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.setImage(playlist.getImage()).setOptions(playlist.getOptions())
										.addTracks(files, titles, descriptions, trackTypes).build();

								final String playlistIdMessage = "playlist ID = " + playlist.getId() +
										", activityClassName = " + playlist.getActivityClassName();
								final String builderIdMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								final String expandedIdMessage = "expandedPlaylist ID = " + expandedPlaylist.getId() +
										", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}

					// Checked in order: a cancel already reported, a builder cancelled during
					// build, a successful build, and otherwise ERROR_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Sent before saving, so receivers get the expanded playlist whatever the
						// save outcome; the save then sends its own saved or error broadcast.
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set before reading the extras; savePlaylist sets SAVING again or replaces it
				// with ERROR_SAVING on invalid input.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Sends both the playlist and its id, and sends nothing when the playlist is null.
	 */
	private void broadcastExpanded(Playlist playlist) {
		final String methodName = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

			sendBroadcast(intent);
		}
	}
}
