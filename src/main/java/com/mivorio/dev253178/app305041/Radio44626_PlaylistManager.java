/*
 * Runs playlist loading, expanding and saving in the background and reports each outcome as a
 * broadcast. An intent's action selects the job: onHandleIntent reads its extras and then calls
 * loadSavedPlaylist, the builder or savePlaylist, followed by one of the broadcast methods. A
 * cancel intent is caught earlier, in onStartCommand on the main thread. There it sets the shared
 * volatile flag and cancels the current serializer or builder, so running or queued work can see
 * it. Every setStatus call updates the field and also writes the value to private shared
 * preferences, so the static isLoading, isExpanding and isSaving queries work without a service
 * instance.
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
 * As an IntentService it handles queued intents one at a time on a worker thread; only
 * onStartCommand and onDestroy touch the fields from the main thread, which is why they are
 * volatile.
 */
public class Radio44626_PlaylistManager extends IntentService {
	private static final String TAG = "PlaylistManager";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";		
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";		
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";		
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";		
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";		
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		
	private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";	
	/**
	 * Each broadcast also gets the default category, so receivers filter on these action strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44626.PlaylistManager.broadcast.ERROR";	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours;
	private static final String packageName = "com.mivorio.dev253178.app305041";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * The status is kept under STATUS_KEY in this preferences file, shared by setStatus and the
	 * static getStatus.
	 */
	private static final String SHARED_PREFERENCES = packageName + ".Radio44626.PlaylistManager";	
	
	/**
	 * Replaced by each load or save, so a cancel reaches whichever serializer is current.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true, in onStartCommand, so every later intent this instance handles sees
	 * it.
	 */
	private volatile boolean cancelled;
	/**
	 * Only the in-memory copy starts as UNKNOWN; the preferences may still hold a value written
	 * earlier.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the saved
	 * timestamp is within the age limit; otherwise it returns null after setting NOT_FOUND, STALE
	 * or ERROR_LOADING, or leaves the status unchanged on cancel. Example: maxAge 86,400,000 and a
	 * file saved 90,000,000 ms ago gives STALE and null.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
		if (DEBUG) Log.v(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillisecs);
		
		Playlist loadedPlaylist = null;
		
		if (DEBUG) Log.d(TAG, "Checking for playlist: " + filename);
	 	playlistSerializer = new PlaylistSerializer();
	 	if (playlistSerializer != null) {
	 		try {
	 			// Taken before loading, so the time spent reading the file doesn't add to the age.
	 			long now = System.currentTimeMillis();
	 			playlistSerializer.load(this, filename);
	 			// If the serializer was cancelled, no status is set here and null is returned. The
	 			// caller then reports cancelled. A failed load is reported as ERROR_LOADING.
	 			if (! playlistSerializer.isCancelled() && ! playlistSerializer.isFailed()) {
	 		 		if (DEBUG) Log.d(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);
	 				// A timestamp later than now gives a negative age; with maxAge 1000 and
	 				// timestamp now+50, age is -50 and the playlist is rejected as stale.
	 				long age = now - playlistSerializer.timestamp; 
	 				// A max age of zero or less accepts a saved playlist of any age
	 	 			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
	 		 		 	loadedPlaylist =  playlistSerializer.readPlaylist(this);
	 		 		 	if (DEBUG) Log.d(TAG, "playlist ID = " + ((loadedPlaylist != null) ? loadedPlaylist.getId() : null));
	 		 			if (DEBUG) Log.d(TAG, "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
	 		 			setStatus(PlaylistStatus.FRESH);
	 		 		} else {
	 		 			if (DEBUG) Log.d(TAG, "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
	 		 			setStatus(PlaylistStatus.STALE);
	 		 		}
	 			} else if (playlistSerializer.isFailed()) {
	 				setStatus(PlaylistStatus.ERROR_LOADING);
	 			}
	 		} catch (FileNotFoundException e) {
	 			Log.w(TAG, "File not found, VAVAVOOM: " + filename);
	 			setStatus(PlaylistStatus.NOT_FOUND);
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 			setStatus(PlaylistStatus.ERROR_LOADING);
	 		}
	 	}

		return loadedPlaylist;
	}
	
	
	/**
	 * commit() writes synchronously, so a receiver reacting to the broadcast that follows already
	 * reads the new status through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
				if (DEBUG) Log.d(TAG, "got Status from prefs: " + status);
			}
		}
		return status;
	}
	

	public Radio44626_PlaylistManager() {
		super("Radio44626_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		if (DEBUG) Log.d(TAG, "onCreate()");
		super.onCreate();
	}

	/**
	 * A serializer that is saving is left alone so a write isn't cut off, but a running or pending
	 * builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (DEBUG) Log.d(TAG, "onDestroy()");
		if (status != PlaylistStatus.SAVING && playlistSerializer != null && (playlistSerializer.isRunning() || playlistSerializer.isPending())) {
			playlistSerializer.state = TaskState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "onHandleIntent() - action: " + action);
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					if (DEBUG) Log.v(TAG, "handleLoading: \"" + filename + "\", " + maxAgeMillisecs + ", mCancelled: " + cancelled);
					Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, from three sources: the flag, the
					// serializer, and any builder left over from an earlier expand. A cancel wins
					// even if a playlist was read.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);		
					} else {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							// The not-loaded broadcast carries the status set during the load,
							// such as STALE or NOT_FOUND, so receivers can tell why.
							broadcastNotLoaded(filename);
						}
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// the serializer.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);		
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					String playlistId = playlist.getId();
					// Each missing resource-id extra defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (DEBUG) Log.v(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);
					Playlist expandedPlaylist = null;
					// Catches a cancel that arrived before this intent reached the worker, so
					// nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								// The four arrays come from the resource ids in the intent and go
								// to addTracks together.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesStrings = res.getStringArray(trackTypesResId);
								expandedPlaylist = playlistBuilder
									.setTitle(playlist.getTitle()).setDescription(playlist.getDescription())
									.setImage(playlist.getImage()).setOptions(playlist.getOptions())
									.addTracks(files, titles, descriptions, trackTypesStrings)
									.build();
								if (DEBUG) Log.d(TAG, "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
								if (DEBUG) Log.d(TAG, "mPlaylistBuilder ID = " + playlistBuilder.getId());
								if (DEBUG) Log.d(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported before building
					} else if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
						// A builder cancelled while building, via onStartCommand or onDestroy, is
						// reported as a cancel even if build() returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);		
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// Saving runs in the same worker call after the expanded broadcast, so the
						// saved or error broadcast always follows EXPANDED.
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
				// SAVING is set before the work starts, so onDestroy won't cancel the serializer.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect at once
	 * instead of waiting behind queued work. The cancel intent still goes to super and is later
	 * handled by the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "onStartCommand() - action: " + action);
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) playlistSerializer.state = TaskState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts and
	 * returns early; any other path falls through to the error report below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (DEBUG) Log.d(TAG, "savePlaylist(), filename: " + filename);
		if (DEBUG) Log.v(TAG, "playlist: " + playlist);
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        if (DEBUG) Log.i(TAG, "Saving playlist to: \"" + filename + "\"");
	        // A new serializer replaces any earlier one, so the SAVING check in onDestroy applies
	        // to this write.
	        playlistSerializer = new PlaylistSerializer(playlist);
	        if (DEBUG) Log.d(TAG, "playlist ID = " + playlist.getId());
	 		if (DEBUG) Log.d(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);
	         
			if (playlistSerializer == null) return;
	        try {
				playlistSerializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Invalid arguments and failed saves are both reported as an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	/**
	 * The status name is always included; the filename and playlist id are added only when known,
	 * so receivers can match the failure to its request.
	 */
	private void broadcastError(String filename, String playlistId) {
		if (DEBUG) Log.d(TAG, "broadcastError(), status: " + status);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
	}
	/**
	 * Carries the playlist and filename but no status extra.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (DEBUG) Log.d(TAG, "broadcastLoaded(), status: " + status);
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
		if (DEBUG) Log.d(TAG, "broadcastNotLoaded(), status: " + status);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
	}	
	/**
	 * The id also goes in as a separate extra under the same key that error broadcasts use.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (DEBUG) Log.d(TAG, "broadcastExpanded(), status: " + status);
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
		if (DEBUG) Log.d(TAG, "broadcastSaved(), status: " + status);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);	        
	}
	/**
	 * Like the other queries below, it reads the stored preference rather than the field, so it
	 * reports the last status written, which can outlive the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
}
