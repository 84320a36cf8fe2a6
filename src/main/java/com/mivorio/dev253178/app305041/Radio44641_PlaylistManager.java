/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports every outcome
 * as a broadcast. onHandleIntent dispatches on the intent action. LOAD reads a serialized playlist
 * through PlaylistSerializer and rejects it if it is too old. EXPAND builds a full playlist from
 * string-array resources with PlaylistBuilder and can then save it. SAVE serializes a playlist
 * passed in the intent. Each stage records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static helpers can read progress through any context. CANCEL
 * is caught in onStartCommand, which sets a flag and cancels the current serializer or builder so
 * the handlers stop.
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

public class Radio44641_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.SAVE";
	
	// Extras
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	
	/**
	 * Optional long extra for LOAD. When it is absent the age limit is one day, and a value of
	 * zero or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string. A null filename still passes
	 * this test, and savePlaylist then rejects it and broadcasts ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the private preferences file. KEY_STATUS_PREF holds the current PlaylistStatus as
	 * its enum name.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev253178.app305041.Radio44641.PlaylistManager";
	private static final String KEY_STATUS_PREF = "STATUS"; 
	
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread. Each load or save replaces the serializer with a new one.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	

	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD checks it after reading, and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Changed only through setStatus, which also persists the value for the static query helpers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio44641_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio44641_PlaylistManager");
	}
	
	
	/**
	 * Returns a playlist only when the serializer finished without being cancelled or failing and
	 * the saved timestamp is within the age limit. Otherwise it returns null, and the status
	 * records the reason: STALE, NOT_FOUND or ERROR_LOADING. If the serializer was cancelled, the
	 * status stays LOADING and the caller detects the cancellation itself.
	 */
	private Playlist loadSavedPlaylist(final String fileName, final long maxAgeMilliSecs) {
		String LOG_TAG = "PlaylistManager";
		
		// Debug messages are built but not logged
		String msgBase = "loadSavedPlaylist: \"" + fileName + "\", " + maxAgeMilliSecs;
		Playlist loadedPlaylist = null;
		String checkingMsg = "Checking for playlist: " + fileName;
		playlistSerializer = new PlaylistSerializer();
		if(playlistSerializer != null) {
			try {
				// Taken before load, so the age is measured from when the read started.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, fileName);
				if (!playlistSerializer.isCancelled()  && !playlistSerializer.isFailed()) {
					String serializerIdMsg = "mPlaylistSerializer ID = " + playlistSerializer.id;
					long age = now - playlistSerializer.timestamp;
					// With a limit of 86,400,000 ms and a timestamp saved 90,000,000 ms ago, the
					// age is 90,000,000, which is over the limit, so the playlist is STALE and
					// null is returned. A negative age, meaning a timestamp in the future, is also
					// treated as stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						String staleMsg = "Playlist deemed stale, age: " + age + "ms, rejected: " + fileName;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// serialized playlist loaded
						loadedPlaylist = playlistSerializer.readPlaylist(this);
						String playlistIdMsg = "playlist ID = " + ((loadedPlaylist != null) ? loadedPlaylist.getId() : null);
						String freshMsg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + fileName;
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistSerializer.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				Log.w(LOG_TAG, "File not found, VAVAVOOM: " + fileName);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}


	/**
	 * Needs a non-null playlist and a non-empty file name. On success it sets SAVED and broadcasts
	 * the file name. Any other path falls through to ERROR_SAVING and an error broadcast that
	 * carries the file name, which may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		String saveMsg = "savePlaylist(), filename: " + fileName;
		String playlistMsg = "playlist: " + playlist;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			String savingMsg = "Saving playlist to: \"" + fileName + "\"";
			playlistSerializer = new PlaylistSerializer(playlist);
			String playlistIdMsg = "playlist ID = " + playlist.getId();
			String serializerIdMsg = "mPlaylistSerializer ID = " + playlistSerializer.id;
			if (playlistSerializer == null) {
				return;
			}
			try {
				playlistSerializer.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				
				// Skips the error status and error broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	/**
	 * Call this before any broadcast, because broadcastError puts the status field into its
	 * intent. commit writes synchronously, so a getStatus call made afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// Store the status so we can query it from a different thread if required
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS_PREF, status.name());
				editor.commit();
			}
		}
		
		
	}

	
	private void broadcastSaved(final String fileName) {
		String debugMsg = "broadcastSaved(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Sends nothing when the playlist is null.
	 */
	private void broadcastLoaded(final Playlist playlist, final String fileName) {
		String debugMsg = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(broadcastIntent);
		}
	}
	
	
	/**
	 * Uses the status parameter, which shadows the field. The load path passes the field's current
	 * value.
	 */
	private void broadcastNotLoaded(final PlaylistStatus status, final String fileName) {
		String debugMsg = "broadcastNotLoaded(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastExpanded(final Playlist playlist) {
		String debugMsg = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(broadcastIntent);
		}
	}

	
	/**
	 * Either identifier may be null, and a null one is simply left out of the intent. The status
	 * always comes from the field.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		String debugMsg = "broadcastError(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Provide the status to forward back to any listeners.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	// Static methods etc.
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;	
	}
	
	
	/**
	 * The status helpers read the persisted value rather than the field. They therefore work from
	 * any component with a context and report the last status written, even when the service is
	 * not running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. setStatus stores enum names, so valueOf
	 * maps them back.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			if (prefs.contains(KEY_STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
				String debugMsg = "got Status from prefs: " + status;
			}
		}
		return status;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * A serializer that is saving is left alone, so an in-progress write is not cut short when the
	 * service stops. Loading serializers and any active builder are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				playlistSerializer != null &&
				(playlistSerializer.isPending() || playlistSerializer.isRunning()) ) {
			playlistSerializer.state = TaskState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the single worker thread and handles one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		if (intent != null) {
			final String action = intent.getAction();
			String actionMsg = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age 1 day...
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					String loadingMsg = "handleLoading: \"" + fileName + "\", " + maxAgeMilliSecs + ", mCancelled: " + cancelled;
					result = loadSavedPlaylist(fileName, maxAgeMilliSecs);
					
					// Checked after the load returns, so a cancel that arrives during the read is
					// reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(playlistSerializer != null && playlistSerializer.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null); 
					}
					else if (result != null) {
						// broadcast playlist
						broadcastLoaded(result, fileName);
					}
					else {
						// Load failed, i.e. playlist not found or stale
						broadcastNotLoaded(status, fileName);
					}
				} else {
					// A missing or empty file name reaches here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist rawPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (rawPlaylist != null) {
					playlistId = rawPlaylist.getId();
					Resources resources = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// For example, a filename of "" forces this to false whatever the extra says,
					// while "list.ser" uses the extra, which defaults to false.
					final boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					String expandingMsg = "handleExpanding: \"" + fileName + "\", mCancelled: " + cancelled;
					// A cancel that arrived before expansion started skips building entirely and
					// returns straight away.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, rawPlaylist.getId());
						return;
					}
					
					else {
						if (rawPlaylist != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							
							resources = getResources();
							if (resources != null) {
								playlistBuilder = new PlaylistBuilder(rawPlaylist.getId(), rawPlaylist.getActivityClassName());
								if (playlistBuilder != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									// Copies the title, playlist mode, repeat mode and current
									// index from the raw playlist. It then adds tracks from the
									// four resource arrays, read from the resource ids given in
									// the extras.
									expandedPlaylist = playlistBuilder
												.setTitle(rawPlaylist.getTitle())
												.setPlaylistMode(rawPlaylist.getPlaylistMode())
												.setRepeatMode(rawPlaylist.getRepeatMode())
												.setStartIndex(rawPlaylist.getCurrentIndex())
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
									String playlistIdMsg = "playlist ID = " + rawPlaylist.getId() + ", activityClassName = " + rawPlaylist.getActivityClassName();
									String builderIdMsg = "mPlaylistBuilder ID = " + playlistBuilder.getId();
									String expandedIdMsg = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + rawPlaylist.getActivityClassName();
								}
							}
							
							
						}
					}
					// The builder may have been cancelled from the main thread while it was
					// building.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						
						// The save happens after the EXPANDED broadcast, so listeners receive the
						// expanded playlist first. The status then moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					// The intent carried no playlist extra, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist validates the playlist and file name itself, so null extras end in
				// ERROR_SAVING.
				savePlaylist((Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra((EXTRA_FILENAME)));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			String actionMsg = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					// Cancels by setting the serializer's state field directly, the same way
					// onDestroy does.
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();	
				}
				// Stops the service, which leads to onDestroy and its cancellation of any work
				// still pending. The CANCEL intent is still passed to super and queued, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
