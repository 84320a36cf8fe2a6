/*
 * Runs playlist jobs on an IntentService worker thread: it loads a saved playlist under an age
 * limit, expands a playlist with tracks read from string-array resources, and saves one to a file.
 * Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static status checks can read it from any ContextWrapper without
 * binding to the service. Results and failures go out as broadcasts in the default category,
 * carrying the playlist, file name, playlist id or status name as extras. A cancel intent is
 * handled on the main thread in onStartCommand, and the load and expand paths check for it and
 * report a cancelled status.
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

public class Radio44620_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; CANCEL takes effect in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.CANCEL";

	public static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Ids of the four string arrays that EXPAND reads; they are read with a default of 0, which is
	 * not a valid resource id, so callers supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the age check in loadSavedPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.ERROR";

	private static final String TAG = "PlaylistManager";
	/**
	 * Shared by setStatus (writer) and the static getStatus (reader).
	 */
	private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44620.PlaylistManager";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status that setStatus also persists; the error broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the serializer and builder of the current job so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio44620_PlaylistManager() {
		super("Radio44620_PlaylistManager");
	}

	/**
	 * Load a previously saved Playlist; a playlist older than maxAge (when maxAge > 0) is rejected as stale.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Each load uses a fresh serializer and stores it in the field so that a cancel can reach
		// it.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				// A cancelled or failed load sets no status here, so the caller's LOADING stays
				// and null is returned.
				if (!playlistSerializer.isCancelled()) {
					if (!playlistSerializer.isFailed()) {
						long age = now - playlistSerializer.timestamp;
						// With maxAge 86400000 and a timestamp 90000000 ms before now, age is
						// 90000000 and the playlist is STALE; a timestamp later than now gives a
						// negative age and is also rejected.
						if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
							playlist = playlistSerializer.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the Playlist
	 */
	private void savePlaylist16(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			playlistSerializer = new PlaylistSerializer( playlist);

			if (playlistSerializer == null) {
				return;
			}
			try {
				// SAVED is set and broadcast only when save returns without an IOException; the
				// early return keeps the error path below from running after a success.
				playlistSerializer.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved16(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError16(filename, null);
	}

	private void setStatus(PlaylistStatus status1 ) {
		// commit writes synchronously, so a getStatus call made after setStatus returns reads the
		// new value.
		status = status1;		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status1.name());
				edit.commit();
			}
		}
	}

	private void broadcastSaved16(String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename );

		sendBroadcast(intent);
	}

	/**
	 * Broadcast an Error
	 */
	private void broadcastError16(String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last, so callers set the failure status
		// before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name() );
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename );
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
		}

		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a service instance.
	 */
	static boolean isExpanding( ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context) {
		PlaylistStatus status2 = getStatus(context);
		return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context) {
		PlaylistStatus status2 = getStatus(context);
		return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus( ContextWrapper context) {
		PlaylistStatus status1 = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored key the result is UNKNOWN; valueOf only ever sees names written by
			// setStatus.
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status1 = PlaylistStatus.valueOf( statusName);
			}
		}

		return status1;
	}

	@Override
	public void onCreate() {
		super.onCreate();        
	}

	@Override
	public void onDestroy() {
		// During a save the serializer is left running, so a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning()) ) {           
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}

		if (playlistBuilder != null) {
			// Only a builder that has not finished is cancelled.
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();            
			}
		}        

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * 
	 * This is the main switchboard to the PlaylistManager and is triggered via startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// default maximum age: one day
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadSavedPlaylist( filename, maxAge);
					// Any of three signals counts as a cancel: the service flag, a cancelled
					// serializer or a cancelled builder.
					if (cancelled == false && (playlistSerializer == null || playlistSerializer.isCancelled() == false)
							&& (playlistBuilder == null || playlistBuilder.isCancelled() == false) ) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_PLAYLIST, playlist );
							loadedIntent.putExtra(EXTRA_FILENAME, filename );
							sendBroadcast(loadedIntent);
						}
						else {
							// A null playlist without a cancel means stale, not found, a load
							// error or a failed serializer; EXTRA_STATUS tells receivers which
							// status was stored last.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name() );
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename );
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError16(filename, null);
					}
				}
				else {
					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError16( filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first, so both isExpanding and isSavingOrExpanding are true
				// while tracks are added.
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = (Playlist)intent.getParcelableExtra( EXTRA_PLAYLIST );
				if (playlist != null) {
					final String playlistId = playlist.getId();
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Only an empty filename turns saving off; a null filename with the flag set
					// reaches savePlaylist16, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals( filename ) == false
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before expansion starts returns at once with
					// CANCELLED_EXPANDING.
					if (cancelled == false) {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The playlist is rebuilt from scratch: its id and activity class
								// name seed the builder, and its title, repeat mode, playlist mode
								// and current index are copied over.
								playlistBuilder = new PlaylistBuilder( playlist.getId(), playlist.getActivityClassName());
								if (playlistBuilder != null) {
									// The four arrays go to addTracks in files, titles,
									// descriptions, types order.
									String[] originalFiles = resources.getStringArray( filesResId);
									String[] trackTitles = resources.getStringArray( titlesResId);
									String[] trackDescriptions = resources.getStringArray( descriptionsResId);
									String[] TrackTypes = resources.getStringArray( trackTypesResId);

									playlist = playlistBuilder.setTitle( playlist.getTitle() )
											.setRepeatMode( playlist.getRepeatMode() )
											.setPlaylistMode( playlist.getPlaylistMode() )
											.setStartIndex( playlist.getCurrentIndex() )
											.addTracks( originalFiles, trackTitles, trackDescriptions, TrackTypes)
											.build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError16(null, playlist.getId());
						playlist = null;
						return;
					}

					// A builder cancelled during build wins over a built playlist, so a late
					// cancel is still reported as CANCELLED_EXPANDING.
					if (playlistBuilder != null && playlistBuilder.isCancelled() == true) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError16(null, playlistId);
					}
					else if (playlist != null) {
						setStatus( PlaylistStatus.EXPANDED );

						// The expanded playlist is broadcast before the save, so receivers get it
						// even if the save then fails.
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						expandedIntent.putExtra(EXTRA_PLAYLIST, playlist );
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId() );
						sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							savePlaylist16( playlist, filename );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError16(null, playlistId);
					}
				}
				else {
					// Without a parcelable playlist there is no id to report, so both error extras
					// are left out.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError16(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist16 sets SAVING again and reports every failure, including a missing
				// playlist or filename.
				setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = intent.getParcelableExtra( EXTRA_PLAYLIST );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist16( playlist, filename );
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles a cancel request right away, before the intent is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, before the intent is queued, so a cancel can act while the
		// worker is busy.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					// The serializer's state is set directly because it is cancelled through that
					// field rather than a cancel method.
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();            
				}
				// Stopping the service leads to onDestroy, which cancels any job still pending or
				// running.
				this.stopSelf();
			}
		}

		// A cancel intent is still queued by super; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
