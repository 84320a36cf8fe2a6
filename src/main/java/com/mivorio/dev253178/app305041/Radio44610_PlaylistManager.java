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
 * This Service loads, expands and saves Playlist objects in a background thread. Expanding populates a Playlist with content from
 * resource arrays; loading and saving use a PlaylistSerializer.
 */
public class Radio44610_PlaylistManager extends IntentService {

	/**
	 * An object for monitoring and managing a potentially long-running task to load or save serialized Playlist data.
	 */
	private volatile PlaylistSerializer playlistSerializer;

	/**
	 * An object for monitoring and managing a potentially long-running task to populate a Playlist.
	 */
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * The state of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether pending tasks have been cancelled, in which case these should terminate as soon as practicable.
	 */
	private volatile boolean cancelled;

	/**
	 * Default constructor.
	 */
	public Radio44610_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent().
		super("Radio44610_PlaylistManager");
	}

	/**
	 * Loads a previously-saved Playlist if it exists and is at least as new as the specified age.<br>
	 * This method is called from the <code>onHandleIntent()</code> method of this Service to handle {@link Intent}s with the load
	 * action.
	 *
	 * @param sourceName The name of a file in internal storage to load the Playlist from.
	 * @param maxAge     The maximum age in milliseconds of the saved playlist. If the saved playlist exists but is older than this, it is
	 *                   deemed 'stale'. A value of 0 or less loads the serialized playlist without checking age.
	 * @return The populated Playlist, or null if it could not be loaded.
	 */
	private Playlist loadSavedPlaylist(String sourceName, long maxAge) {
		// Stays null when the playlist is stale, not found, unreadable or cancelled.
		Playlist result = null;
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The current time is taken before the header is read; age is measured from it to
				// the saved timestamp.
				final long fileDate = System.currentTimeMillis();
				playlistSerializer.load(this, sourceName);
				if (!playlistSerializer.isCancelled()) {
					if (!playlistSerializer.isFailed()) {
						// determine staleness
						final long age = fileDate - playlistSerializer.timestamp;
						// Only a positive maxAge checks age. A timestamp in the future (negative
						// age) also counts as stale. With the 86400000 ms default, a playlist
						// saved 25 hours ago has an age of 90000000 ms, so it is STALE and null is
						// returned.
						if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
							setStatus(PlaylistStatus.STALE);
						}
						else { // not stale
							result = playlistSerializer.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + sourceName);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves a populated Playlist to persistent storage.<br> When the Playlist has been saved, the result is broadcast.
	 *  @param sourcePlaylist The Playlist object to serialize.
	 * @param destName      The name of a file in internal storage to write the serialized Playlist to.
	 */
	private void savePlaylist6(Playlist sourcePlaylist, String destName) {
		// A null or empty destName skips the write and falls through to the ERROR_SAVING broadcast
		// below.
		if ((sourcePlaylist != null) && (destName != null) && !("".equals(destName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistSerializer = new PlaylistSerializer(sourcePlaylist);
			if (playlistSerializer == null) {
				return;
			}
			try {
				playlistSerializer.save(this, destName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", destName);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error broadcast.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or on an IOException during writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError6(destName, null);
	}

	/**
	 * Sets the playlist manager status to the specified value.
	 * @param newStatus The new playlist manager status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager", 0);
		if(preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus() called from another component
				// right after this sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status.<br>
	 *
	 * @param filename   The name of a file in internal storage which caused the error, or null.
	 * @param playlistId The ID of the affected playlist, or null.
	 */
	private void broadcastError6(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus() before broadcasting an error.
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, so any component can query it without binding
		// to the service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the current status of the specified context's PlaylistManager.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as setStatus(), because the static helpers read
		// status from there rather than from a running service.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager", 0);
		if(preferences != null) {
			// only read the status if one has been stored
			if(preferences.contains("STATUS")) {
				// The stored string must be a PlaylistStatus constant name, because valueOf()
				// throws for any other value; renaming a constant breaks reading older stored
				// values.
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called by the system when the service is destroyed; cancels any pending tasks.
	 */
	@Override
	public void onDestroy() {
		// A serializer is left alone while SAVING, so destroying the service does not mark a write
		// in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistSerializer != null) && (playlistSerializer.isRunning() || playlistSerializer.isPending())) {
			playlistSerializer.state = TaskState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.LOAD".equals(action)) {
				// Set before validation, so isLoadingOrExpanding() reports busy as soon as the
				// intent is handled.
				setStatus(PlaylistStatus.LOADING);
				final String sourceName = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours, when the intent carries no max age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((sourceName == null) || "".equals(sourceName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError6(sourceName, null);
				}
				else { // valid sourceName
					Playlist result = loadSavedPlaylist(sourceName, maxAge);
					// Cancellation is checked after loading and takes precedence, so even a
					// successfully loaded playlist is reported as CANCELLED_LOADING.
					if (cancelled || ((playlistSerializer != null) && playlistSerializer.isCancelled()) || ((playlistBuilder != null)
							&& playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError6(sourceName, null);
					}
					else { // not cancelled
						if (result != null) {
							if (result != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", result);
								loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", sourceName);
								sendBroadcast(loadedIntent);
							}
						}
						else { // no saved playlist loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set during loading, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", sourceName);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			}

			else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.getId();
					// Each ID must name a string-array resource, because it is passed straight to
					// getStringArray().
					int filesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String destName = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					// A null destName passes this test, so saving is attempted, and
					// savePlaylist6() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(destName) && intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError6(null, playlist.getId());
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								String[] sourceFileUris = resources.getStringArray(filesResId);
								String[] sourceTitles = resources.getStringArray(titlesResId);
								String[] sourceDescriptions = resources.getStringArray(descriptionsResId);
								String[] sourceTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).
										setStartIndex(playlist.getCurrentIndex()).
										setDescription(playlist.getDescription()).
										setImage(playlist.getImage()).
										addTracks(sourceFileUris, sourceTitles, sourceDescriptions, sourceTypes).build();
							}
						}
					}

					// Builder cancellation is checked after build() and overrides any expanded
					// result.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					}
					else if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError6(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
								loadedIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
								sendBroadcast(loadedIntent);
							}
							// Saving follows the EXPANDED broadcast, so the stored status then
							// moves on to SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist6(expandedPlaylist, destName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError6(null, playlistId);
						}
					}
				}
				else { // playlist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError6(null, null);
				}
			}

			else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist sourcePlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				String destName = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				savePlaylist6(sourcePlaylist, destName);
			}

			else if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles cancellation requests and passes all other intents to the base onStartCommand() method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect at once instead of waiting in the
		// IntentService queue behind the task in progress; the fields it sets are volatile because
		// the worker thread reads them.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44610.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still passed on and queued, which is why onHandleIntent() has an
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
