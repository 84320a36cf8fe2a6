/*
 * Runs playlist jobs on an IntentService worker thread, reporting each outcome by broadcast and
 * keeping a status in SharedPreferences that other components read through the static
 * isLoading/isExpanding/isSaving helpers. onStartCommand runs first on the main thread. A CANCEL
 * request takes effect there at once, by setting the cancelled flag and cancelling the current
 * serializer and builder. Every intent is then queued to onHandleIntent. LOAD reads a saved file
 * through PlaylistSerializer and checks its age. EXPAND builds a full playlist from four resource
 * string arrays through PlaylistBuilder, and may then save it. SAVE serializes a playlist passed
 * in the intent. Each job sets a working status first and ends with a final status and a
 * broadcast. Both threads touch the serializer, builder, cancelled and status fields, so these are
 * volatile.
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

public class Radio44640_PlaylistManager extends IntentService {

	//////////////////////////////////////////////////////////////////////////////////////
	// constants

	private static final String TAG = "PlaylistManager";

	/**
	 * Names the preferences file that holds the status; setStatus writes it and getStatus reads
	 * it, so a status persists across service instances.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Matched against the intent action in onHandleIntent, and for CANCEL also in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcast actions; each broadcast this class sends also adds CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys read from incoming intents and written into outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//////////////////////////////////////////////////////////////////////////////////////
	// class variables

	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL request, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistSerializer serializer;
	/**
	 * In-memory copy of the status; setStatus updates it together with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//////////////////////////////////////////////////////////////////////////////////////
	// constructor

	public Radio44640_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio44640_PlaylistManager.class.getSimpleName());

	} // constructor

	//////////////////////////////////////////////////////////////////////////////////////
	// private methods

	private Playlist loadSavedPlaylist(
		final String fileName, final long maxAgeMilliseconds) {

		// Returns the saved playlist, or null when the file is missing, unreadable or stale, or
		// when the serializer failed or was cancelled. It sets FRESH, STALE, NOT_FOUND or
		// ERROR_LOADING. After a failed or cancelled serializer it sets nothing, so the caller's
		// LOADING stays.
		final String prevMethodName = "loadSavedPlaylist";

		final String s1 = prevMethodName + ": \"" + fileName + "\", " + maxAgeMilliseconds;

		Playlist playlist = null;

		String s = "Checking for playlist: " + fileName;

		// Stored in the field so that a CANCEL or onDestroy can mark this load as cancelled.
		serializer = new PlaylistSerializer();

		if (serializer != null) {

			try {

				// Taken before the load, so the time spent reading the file is not counted in the
				// age.
				long currentTimeMillis = System.currentTimeMillis();

				serializer.load(this, fileName);

				if (!serializer.isFailed() && !serializer.isCancelled()) {

					s = "mPlaylistSerializer ID = " + serializer.id;

					// get the age of the serialized file
					long age = currentTimeMillis - serializer.timestamp;

					// if a positive max age has been specified then check the playlist's age
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						// Example: with the default max age of 86,400,000 ms and a file stamped
						// 90,000,000 ms ago, the age exceeds the limit and the playlist is
						// rejected. A negative age, where the stamp is later than now, is also
						// rejected. A max age of zero or less skips the check.
						s = "Playlist deemed stale, age: " + age + "ms, rejected: " + fileName;

						setStatus(PlaylistStatus.STALE);
					} else {
						// readPlaylist may still return null, and the caller then reports
						// NOT_LOADED even though the status is FRESH.
						playlist = serializer.readPlaylist(this);

						s = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);

						s = "Playlist deemed fresh, age: " + age + "ms, loaded: " + fileName;

						setStatus(PlaylistStatus.FRESH);
					}

				}

			} catch (FileNotFoundException fnfe) {
				// NOT_FOUND is kept apart from ERROR_LOADING so the NOT_LOADED broadcast can say
				// which case happened.
				Log.w(TAG, "File not found, VAVAVOOM: " + fileName);

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			} // try/catch

		} // if

		return playlist;

	} // loadSavedPlaylist

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the file name. A null playlist,
	 * a null or empty name, or an IOException leads to ERROR_SAVING and an error broadcast. SAVING
	 * is set first, so isSaving reports true and onDestroy leaves the write running.
	 */
	private void savePlaylist35(final Playlist playlist, final String fileName) {

		final String prevMethodName = "savePlaylist";
		String methodName = prevMethodName;

		String s1 = methodName + "(), filename: " + fileName;
		String s = "playlist: " + playlist;

		if (playlist != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);

			s = "Saving playlist to: \"" + fileName + "\"";

			// Replaces any serializer left from an earlier job, so a later CANCEL targets this
			// save.
			serializer = new PlaylistSerializer(playlist);

			s = "playlist ID = " + playlist.getId();

			s = "mPlaylistSerializer ID = " + serializer.id;

			if (serializer == null) {
				return;
			}

			try {

				serializer.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				s = "broadcastSaved(), status: " + status;

				// send PLAYLIST_SAVED broadcast
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			} // try/catch

		} // if

		// Reached only on bad input or a caught IOException, because the success path returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError35(fileName, null);

	} // savePlaylist35

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value; the enum name is stored and parsed back by valueOf.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}

	} // setStatus

	/**
	 * The current status name tells receivers which failure occurred; file name and playlist ID
	 * are added only when non-null.
	 */
	private void broadcastError35(final String savedPlaylist35File, final String playlistId) {

		final String prevMethodName = "broadcastError";
		String methodName = prevMethodName;

		String s1 = methodName + "(), status: " + status;

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (savedPlaylist35File != null) {
			broadcast.putExtra(EXTRA_FILENAME, savedPlaylist35File);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);

	} // broadcastError35

	//////////////////////////////////////////////////////////////////////////////////////
	// static public methods

	static boolean isExpanding(ContextWrapper contextWrapper) {

		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;

	} // isExpanding

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;

	} // isLoading

	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;

	} // isSaving

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name must match an
	 * enum constant for valueOf to succeed.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {

			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

			String s1 = "got Status from prefs: " + status;

		} // if

		return status;

	} // getStatus

	//////////////////////////////////////////////////////////////////////////////////////
	// overridden service lifecycle methods

	@Override
	public void onCreate() {

		super.onCreate();

	} // onCreate

	/**
	 * Marks a pending or running serializer as cancelled unless a save is in progress, so a save
	 * is left to finish writing; a pending or running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {

		// if we are not saving a Playlist
		if (status != PlaylistStatus.SAVING) {

			// if we are currently serializing
			boolean isSerializing =
				serializer != null && (serializer.isPending() || serializer.isRunning());

			if (isSerializing) {
				serializer.state = TaskState.CANCELLED;
			}

		} // if

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();

	} // onDestroy

	//////////////////////////////////////////////////////////////////////////////////////
	// overridden IntentService methods

	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService can pass a null intent, and then nothing is done.
		if (intent != null) {

			String action = intent.getAction();

			String s = "onHandleIntent() - action: " + action;

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so even a bad request briefly
				// shows as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (fileName != null && !"".equals(fileName)) {
					s = "handleLoading: \"" + fileName + "\", " + maxAgeMilliseconds + ", mCancelled: " + cancelled;

					Playlist playlist = loadSavedPlaylist(fileName, maxAgeMilliseconds);

					// check whether we were cancelled
					if (cancelled ||
						serializer != null && serializer.isCancelled() ||
						builder != null && builder.isCancelled()) {

						// The builder field may remain from an earlier EXPAND in this instance, so
						// its cancelled state also marks this load as cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError35(fileName, null);

					} else {

						// A null result covers the stale, not-found, error and failed-serializer
						// cases; the status extra tells them apart.
						if (playlist == null) {
							s = "broadcastNotLoaded(), status: " + status;

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);

						} else { // playlist != null
							s = "broadcastLoaded(), status: " + status;

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_PLAYLIST, playlist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcast);
							}

						} // if

					} // if

				} else {

					// Reached when the file name is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError35(fileName, null);

				} // if

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST);

				if (playlist != null) {

					String playlistId = playlist.getId();

					// retrieve extras from intent
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// The file name also decides whether to save. An empty name turns saving off,
					// but a null name passes the test, and savePlaylist35 then rejects it with
					// ERROR_SAVING.
					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// retrieve the flag indicating whether the newly expanded Playlist should be saved
					boolean saveExpandedPlaylist =
						!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					s = "handleExpanding: \"" + fileName + "\", mCancelled: " + cancelled;

					Playlist expandedPlaylist;

					// check whether we were cancelled
					if (cancelled) {
						// Setting CANCELLED_EXPANDING here lets the result chain below recognise
						// the case as already reported and skip a second broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError35(null, playlist.getId());

						expandedPlaylist = null;

					} else {

						Resources resources = getResources();

						if (resources != null) {

							// Stored in the field so onStartCommand and onDestroy can cancel a
							// build in progress.
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

							if (builder != null) {

								// read the track data from the resource arrays
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Title, description and image come from the incoming playlist;
								// tracks come from four parallel resource arrays.
								expandedPlaylist = builder.setTitle(playlist.getTitle())
									.setDescription(playlist.getDescription())
									.setImage(playlist.getImage())
									.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();

								s = "playlist ID = " + playlist.getId() + ", activityClassName = "
									+ playlist.getActivityClassName();
								s = "mPlaylistBuilder ID = " + builder.getId();
								s = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = "
									+ playlist.getActivityClassName();

							} else {
								expandedPlaylist = null;
							} // if

						} else {
							expandedPlaylist = null;
						} // if

					} // if

					// if the expansion was cancelled
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					} else if (builder != null && builder.isCancelled()) {

						// The builder was cancelled while building, through a CANCEL or onDestroy.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError35(null, playlistId);

						// if there was any error
					} else if (expandedPlaylist == null) {

						// A null result here means the resources or the builder were unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError35(null, playlistId);

					} else { // expandedPlaylist != null

						// The EXPANDED broadcast goes out before any save, so receivers get the
						// playlist even if the save fails. The save then sends its own broadcast
						// and leaves the status as SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						s = "broadcastExpanded(), status: " + status;

						if (expandedPlaylist != null) {

							// send PLAYLIST_EXPANDED broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcast);

						} // if

						if (saveExpandedPlaylist) {

							savePlaylist35(expandedPlaylist, fileName);

						} // if

					} // if

				} else { // playlist == null

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError35(null, null);

				} // if

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist35 validates the playlist and file name itself, so none are checked
				// here.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist35(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			} // if

		} // if

	} // onHandleIntent

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts while the worker is
	 * still busy with an earlier job. stopSelf() then ends the service, which also calls
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			String s = "onStartCommand() - action: " + action;

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (serializer != null) {
					// The state field is set directly; the serializer checks it through
					// isCancelled.
					serializer.state = TaskState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			} // if

		} // if

		// The superclass queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand

} // Radio44640_PlaylistManager
