/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. CANCEL requests are handled in onStartCommand on the main thread. There
 * they flag the current serializer and builder so that a running job can stop. onHandleIntent then
 * takes the LOAD, EXPAND and SAVE requests one at a time. Each status change is held in a volatile
 * field and also written to shared preferences, so the static is* helpers can report progress to
 * other components through readStoredStatus. Error and not-loaded broadcasts carry the current
 * status name, and broadcasts also carry the file name, the playlist or its ID as extras.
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

public class Radio44629_PlaylistManager extends IntentService 
{
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so once set every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean 			mCancelled;
	/**
	 * Mirrors the last setStatus call and starts as UNKNOWN. The broadcast helpers read it for
	 * EXTRA_STATUS, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus 	mStatus 			= PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each expansion and kept here so a cancel arriving on another thread can reach
	 * the builder while it is working.
	 */
	private volatile PlaylistBuilder 	mPlayListBuilder;
	/**
	 * Replaced for each load or save. Cancel sets its state field directly and does not call a
	 * method on it.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	
	public Radio44629_PlaylistManager() 
	{
		// The name given to the superclass names its worker thread.
		super("Radio44629_PlaylistManager");
	}
	
	/// Lifecycle
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String 			action;
		
		if(null != intent)
		{
			action = intent.getAction();
			
    			String onStartCommandMessage = "onStartCommand() - action: " + action;
			
			// Cancel is caught here rather than in onHandleIntent because intents there run one
			// after another. A queued cancel would only be seen after the job it should stop had
			// already finished.
			if(Radio44629_PlaylistManager.ACTION_CANCEL.equals(action))
    			{
				mCancelled = true;
			
				if(null != mPlaylistSerializer)
				{
					mPlaylistSerializer.state = TaskState.CANCELLED;
				}
				
				if(null != mPlayListBuilder)
				{
					mPlayListBuilder.cancel();
				}
				
				// stopSelf ends the service once its queue is done, and the cancel intent itself
				// is still queued below, where it does nothing.
				stopSelf();
    			}
    		}
    		
		// The superclass queues every intent, including CANCEL, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() 
	{
		// A serializer is only cancelled on destroy when the status is not SAVING, so a save in
		// progress runs to its end.
		if(mStatus != PlaylistStatus.SAVING && mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning()))
		{
			mPlaylistSerializer.state = TaskState.CANCELLED;
		}
		
		if(mPlayListBuilder != null && (mPlayListBuilder.isPending() || mPlayListBuilder.isRunning()))
		{
			mPlayListBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	/* Public Constants */
	public final static String ACTION_LOAD 										= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE 										= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND 									= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL 									= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.CANCEL";
	
	public final static String EXTRA_PLAYLIST									= "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	public final static String EXTRA_PLAYLIST_ID								= "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME									= "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID								= "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID 								= "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID 						= "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID 						= "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS 							= "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS 									= "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING						= "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public final static String BROADCAST_ERROR 								= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED 					= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED 				= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED 						= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED					= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/* Status Helpers */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it works from any component holding a context, not only
		// this service.
		return readStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus 	status = readStoredStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus 	status = readStoredStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		int	rawResId;
		
		if(intent != null) 
		{
			final String action = intent.getAction();
			
			String onHandleIntentMessage = "onHandleIntent() - action: " + action;
			
			if(ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A value
				// of zero or below turns the age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A null or empty file name skips loading entirely and is reported as
				// ERROR_LOADING.
				if(filename != null && !"".equals(filename)) 
				{
					// The labelled block lets a cancel break out before the loaded or not-loaded
					// broadcast is sent.
					handleLoading: {
						
							String handleLoadingMessage = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + mCancelled;
						
							final Playlist 	playlist = loadPlaylist(filename, maxAge);
					
							// Cancellation is checked only after loadPlaylist returns. For
							// example, a serializer cancelled mid-load makes loadPlaylist return
							// null, and this branch then turns that into CANCELLED_LOADING rather
							// than a not-loaded report.
							if(mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlayListBuilder != null && mPlayListBuilder.isCancelled()))
							{
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
								break handleLoading;
							}
					
							if(playlist != null) 
							{
								broadcastLoaded(playlist, filename);
							} 
							else 
							{
								// A null playlist here may mean NOT_FOUND, STALE or ERROR_LOADING,
								// which loadPlaylist set. It can also mean FRESH with nothing
								// read, and that status goes out as EXTRA_STATUS.
								broadcastNotLoaded(filename);
							}
	
						}
					
	
					
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
			} 
			else if(ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
					
				final Playlist rawPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				
				if(rawPlaylist != null) 
				{
					final String rawPlaylistId = rawPlaylist.getId();
					
					// A missing resource ID extra defaults to 0.
					rawResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);				
					final int filesResId = rawResId;
					
					rawResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);				
					final int titlesResId = rawResId;
					
					rawResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int descriptionsResId = rawResId;
					
					rawResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int trackTypesResId = rawResId;
					
					final String 	destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// True only when the flag is set and the name is not the empty string. A null
					// name passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean 	saveAfterExpanding = 
						("".equals(destinationFilename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
										
					{
				
						String handleExpandingMessage = "handleExpanding: \"" + destinationFilename + "\", mCancelled: " + mCancelled;
							
						Resources resources;
						
						Playlist expandedPlaylist;
							
						expandedPlaylist = null;
						resources = null;
						
						// A cancelled expansion still falls through to the result checks below
						if(mCancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, rawPlaylist.getId());
							expandedPlaylist = null;
						}
						else if(rawPlaylist != null) 
						{
							resources = getResources();
							
							if(resources != null) 
							{
								// The builder is stored in the field before the tracks are added
								// so a cancel from onStartCommand can reach it during addTracks
								// and build.
								mPlayListBuilder = new PlaylistBuilder(rawPlaylist.getId(), rawPlaylist.getActivityClassName());
												
								if(mPlayListBuilder != null) 
								{
									final String[] rawFiles = resources.getStringArray(filesResId);
									final String[] rawTitles = resources.getStringArray(titlesResId);
									final String[] rawDescriptions = resources.getStringArray(descriptionsResId);
									final String[] rawTrackTypes = resources.getStringArray(trackTypesResId);
									
									expandedPlaylist = mPlayListBuilder
										.setTitle(rawPlaylist.getTitle())
										.setPlaylistMode(rawPlaylist.getPlaylistMode())
										.setOptions(rawPlaylist.getOptions())
										.setImage(rawPlaylist.getImage())
										.addTracks(rawFiles, rawTitles, rawDescriptions, rawTrackTypes)
										.build();

									String expandingPlaylistMessage = "playlist ID = " + rawPlaylist.getId() + ", activityClassName = " + rawPlaylist.getActivityClassName();
									String expandingBuilderMessage = "mPlaylistBuilder ID = " + mPlayListBuilder.getId();
									String expandedPlaylistMessage = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + rawPlaylist.getActivityClassName();
								} 
								else 
								{
									expandedPlaylist = null;
								}
							} 
							else 
							{
								expandedPlaylist = null;
							}
						} 
						else 
						{
							expandedPlaylist = null;
						}

						// The order matters. A cancel already reported is not reported twice, a
						// builder cancel outranks any result it produced, and only then is a
						// non-null playlist taken as success.
						if(mStatus == PlaylistStatus.CANCELLED_EXPANDING)
						{
							// The cancel has already been reported above
						}
						else if(mPlayListBuilder != null && mPlayListBuilder.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, rawPlaylistId);
						}
						else if(expandedPlaylist != null) 
						{
							setStatus(PlaylistStatus.EXPANDED);
							broadcastExpanded(expandedPlaylist);
							
							if(saveAfterExpanding)
							{
								// The save runs after the EXPANDED broadcast, so listeners receive
								// the expanded playlist even if the save fails. The status then
								// moves on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, destinationFilename);
							}
						} 
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, rawPlaylistId);
						}
					}
				} 
				else 
				{
					// Without a playlist extra there is no ID to report, so both extras are left
					// out of the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} 
			} 
			else if(ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
			
				final Playlist playListToSave = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// All checks on the playlist and file name are done inside savePlaylist.
				savePlaylist(playListToSave, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) 
	{
		Playlist 	playlist;
		long		deltaTimestampMs;
		long		currentTimestampMs;
		
		playlist = null;
		
		final String loadSavedPlaylistMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAge; 
		
		final String message = "Checking for playlist: " + filename;
		
		// A new serializer per load, kept in the field so a concurrent cancel can mark it.
		mPlaylistSerializer = new PlaylistSerializer();
		
		if(mPlaylistSerializer != null) 
		{
			try 
			{
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				currentTimestampMs = System.currentTimeMillis();
				
				mPlaylistSerializer.load(Radio44629_PlaylistManager.this, filename);
				
				// Returns null. A failure sets ERROR_LOADING, and a cancel is reported by the
				// caller's cancel check.
				if(mPlaylistSerializer.isCancelled() || mPlaylistSerializer.isFailed())
				{
					if(mPlaylistSerializer.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				String getPlaylistMessage = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
				
				// Age is the time before loading minus the timestamp stored with the playlist. For
				// example, now = 10,000 and timestamp = 4,000 give 6,000 ms, which is stale when
				// maxAge is 5,000. A negative age, from a timestamp in the future, is also treated
				// as stale.
				deltaTimestampMs = currentTimestampMs - mPlaylistSerializer.timestamp;
				
				if(maxAge > 0 && (deltaTimestampMs < 0 || deltaTimestampMs > maxAge))
				{
					final String rejectImageMessage = "Playlist deemed stale, age: " + deltaTimestampMs + "ms, rejected: " + filename;
					
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// The playlist is read only when fresh, and FRESH is set even if readPlaylist
					// returns null.
					playlist = mPlaylistSerializer.readPlaylist(this);
					
					String playlistMessage = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
										
					final String acceptImageMessage = "Playlist deemed fresh, age: " + deltaTimestampMs + "ms, loaded: " + filename;
					
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				final String noPlaylistFileMessage = "File not found, VAVAVOOM: " + filename;
				Log.w("PlaylistManager", noPlaylistFileMessage);
				
				// A missing file becomes NOT_FOUND rather than an error. This catch must stay
				// before the IOException catch because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playListToSave, String filename)
	{
		String savePlaylistMessage1 = "savePlaylist(), filename: " + filename;
		
		String savePlaylistMessage2 = "playlist: " + playListToSave;
		
		// A null playlist or a null or empty file name reports ERROR_SAVING without touching
		// storage.
		if(playListToSave != null && filename != null && !"".equals(filename)) 
		{
			// SAVING is set again because the expand path reaches here with the status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			final String message = "Saving playlist to: \"" + filename + "\"";
			
			mPlaylistSerializer = new PlaylistSerializer(playListToSave);

			final String playListMessage = "playlist ID = " + playListToSave.getId();
			
			String playListSavedMessage = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
			
			if(mPlaylistSerializer != null) 
			{
				try 
				{
					mPlaylistSerializer.save(this, filename);
					
					// SAVED is only set once save returns without throwing, and the saved
					// broadcast follows it.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} 
		else 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/* Private Helpers */
	private static final String	PREFS_NAMESPACE	= "com.mivorio.dev253178.app305041.Radio44629.PlaylistManager";
	private static final String	PREFS_STATUS	= "STATUS";
	
	// Keeps the status in memory and persists it so other components can query it
	private void setStatus(PlaylistStatus status) 
	{
		mStatus = status;			

		// commit writes synchronously, so readStoredStatus in another component sees the new
		// status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
		
		if(prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if(editor != null) 
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast always carries the current status name, and adds the file name or
	 * playlist ID only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		String message = "broadcastError(), status: " + mStatus; 
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		
		if(filename != null) 
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
			
		sendBroadcast(intent);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) 
	{
		String message = "broadcastLoaded(), status: " + mStatus; 
		
		// A null playlist sends nothing at all, so listeners get no broadcast in that case.
		if(playlist != null) 
		{
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) 
	{
		Intent intent;
		String message;
		
		message = "broadcastNotLoaded(), status: " + mStatus; 
		
		intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells listeners why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) 
	{
		Intent intent;
		String message;
		
		message = "broadcastSaved(), status: " + mStatus; 
		
		intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) 
	{
		String message = "broadcastExpanded(), status: " + mStatus; 

		if(playlist != null) 
		{
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			// The ID is sent separately from the playlist as well.
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			
			sendBroadcast(intent);
		}
	}

	private static PlaylistStatus readStoredStatus(ContextWrapper context) 
	{
		SharedPreferences prefs;
		String statusName;
		PlaylistStatus status;
		String message;
		
		// Stays UNKNOWN when no status has ever been stored.
		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREFS_STATUS)) {
			statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
			
			message = "got Status from prefs: " + status;
		}
		
		return status;
	}
	
}
