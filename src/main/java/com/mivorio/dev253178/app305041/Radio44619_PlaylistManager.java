/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. ACTION_LOAD reads a saved playlist and
 * rejects it when it is older than a maximum age. ACTION_EXPAND builds a full playlist from
 * string-array resources and can then save it, and ACTION_SAVE writes a playlist to a file. Each
 * action first records a PlaylistStatus both in the status field and in private SharedPreferences,
 * so broadcasts can carry it and the static isLoading, isSaving and isExpanding queries can read
 * it from any context. ACTION_CANCEL is acted on in onStartCommand on the main thread, where it
 * marks the live serializer or builder cancelled and stops the service; the worker checks those
 * flags when each step returns.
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

public class Radio44619_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file shared by saveStatus and getStatus; both must use the
	 * same name so the static queries see what the worker wrote.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44619.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	public static final String KEY_STATUS = "STATUS";
	public static final String DEFAULT_STATUS_STR = PlaylistStatus.UNKNOWN.name();
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product is exact before it is
	 * widened to long.
	 */
	private static final long MSECS_IN_A_DAY = 24 * 60 * 60 * 1000;
	public static final long DEFAULT_MAX_AGE_MILLISECS = MSECS_IN_A_DAY;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * the service is stopped right after it is set, so a later start gets a new instance with it
     * false.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to saveStatus; onDestroy reads it to spare a save in progress, and the
     * error and not-loaded broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Serializer of the current load or save, replaced by each one; kept in a field so
     * onStartCommand and onDestroy, on the main thread, can mark it cancelled while the worker
     * uses it.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * Builder of the current expand, kept in a field for the same reason as the serializer; it
     * also stays set after the expand ends, which handleLoading checks.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    public Radio44619_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Radio44619_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A save under way is left to finish: only when the last status is not SAVING is a pending
    	// or running serializer marked cancelled. The builder is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	    	if (mPlaylistSerializer != null) {
	    		if (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning()) {
	    			mPlaylistSerializer.state = TaskState.CANCELLED;
	    		}
	    	}
    	}
    	if (mPlaylistBuilder != null) {
    		if (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning()) {
    			mPlaylistBuilder.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onHandleIntent() - action: " + action;
            if (ACTION_LOAD.equals(action)) {
            	saveStatus(PlaylistStatus.LOADING);
            	// Get the playlist filename and loading parms
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; a value of 0 or less later turns the age
                // check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	handleLoading(filename, maxAgeMillis);
            }
            else if (ACTION_EXPAND.equals(action)) {
            	saveStatus(PlaylistStatus.EXPANDING);
            	// Get the basic, unexpanded playlist and associated parms
            	Playlist playlist = (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST);
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	boolean saveAfterExpanding = false;
            	String filename = "";
            	if (playlist != null) {
	            	String playlistId = playlist.getId();
	            	// Each id must name a string-array resource; absent extras default to 0.
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// getStringExtra returns null when the extra is absent, and null is not equal
	            	// to the empty string, so the save flag is still read; savePlaylist then
	            	// rejects the null name with ERROR_SAVING.
	            	if (!"".equals(filename)) {
	            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	String msg2 = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
		            Playlist expandedPlaylist = handleExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
		            // Outcomes are tested in order: a status of CANCELLED_EXPANDING, then a
		            // builder cancelled during the build, and only otherwise is the result judged
		            // as expanded or failed.
		            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		            	// handleExpanding has already saved and broadcast the cancellation.
		            }
		            else if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
		            	saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            else {
		            	if (expandedPlaylist != null) {
		            		// EXPANDED is broadcast before the optional save, so receivers get the
		            		// playlist even if the save then fails; the save moves the status on
		            		// to SAVED or ERROR_SAVING.
		            		saveStatus(PlaylistStatus.EXPANDED);
				            broadcastExpanded(expandedPlaylist);
				            if (saveAfterExpanding) {
				            	savePlaylist(expandedPlaylist, filename);
				            }
		            	}
		            	else {
		            		saveStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            	}
		            }
            	}
            	else {
            		// Without a playlist extra there is no id to report, so the error broadcast
            		// carries only the status.
            		saveStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	saveStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before IntentService queues it, so a
    	// cancel takes effect while the worker is still busy with an earlier intent. The cancel
    	// intent itself is still queued by the super call and then matches no work in
    	// onHandleIntent.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	String msg = "onStartCommand() - action: " + action;
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (mPlaylistSerializer != null) {
	    			mPlaylistSerializer.state = TaskState.CANCELLED;
	    		}
	    		if (mPlaylistBuilder != null) {
	    			mPlaylistBuilder.cancel();
	    		}
	    		// stopSelf without an id ends the service, and IntentService quits its worker
	    		// looper on destroy, so intents still waiting in the queue are not handled; the
	    		// one running carries on until it sees the cancel flags.
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the read was cancelled or
     * failed. The reason is left in the saved status, except for cancel, which leaves it
     * unchanged.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
    	String msg12 = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
    	Playlist playlist = null;
    	String msg = "Checking for playlist: " + filename;
    	boolean abortLoading = false;
    	mPlaylistSerializer = new PlaylistSerializer();
	    if (mPlaylistSerializer != null) {
		    try {
		    	// The clock is read before the file is loaded, so time spent reading does not
		    	// count toward the playlist's age.
		    	final long thisSystemTime = System.currentTimeMillis();
		    	mPlaylistSerializer.load(this, filename);
	        	// Cancel is tested before failure, so a read that is both cancelled and failed
	        	// counts as cancelled and handleLoading reports it as CANCELLED_LOADING.
	        	abortLoading = mPlaylistSerializer.isCancelled();
	        	if (!abortLoading) {
	        		abortLoading = mPlaylistSerializer.isFailed();
	        		if (abortLoading) {
	        			saveStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        	}
		    	if (!abortLoading) {
		    		String msg5 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
		    		boolean playlistTooOld = false;
		    		// Example: with the default limit of 86,400,000 ms, a timestamp written
		    		// 90,000,000 ms ago gives an age above the limit and the file is STALE; a
		    		// timestamp in the future gives a negative age and is rejected too.
		    		final long playlistAge = (thisSystemTime - mPlaylistSerializer.timestamp);
		    		// A non-positive maximum age accepts a playlist of any age
		    		if (maxAgeMillis > 0) {
		    			if (playlistAge < 0 || playlistAge > maxAgeMillis) {
		    				playlistTooOld = true;
		    				String msg2 = "Playlist deemed stale, age: " + playlistAge + "ms, rejected: " + filename;
		    				saveStatus(PlaylistStatus.STALE);
		    			}
		    		}
		    		if (!playlistTooOld) {
		    			// FRESH is recorded even if readPlaylist returns null; handleLoading then
		    			// broadcasts not-loaded carrying that status.
		    			playlist = mPlaylistSerializer.readPlaylist(this);
		    			String msg4 = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
		    			String msg3 = "Playlist deemed fresh, age: " + playlistAge + "ms, loaded: " + filename;
		    			saveStatus(PlaylistStatus.FRESH);
		    		}
		    	}
		    	else {
		    		playlist = null;
		    	}
		    }
		    catch (FileNotFoundException e) {
		    	Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
		        saveStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	saveStatus(PlaylistStatus.ERROR_LOADING);
		    }
	    }
	    return playlist;
    }
    
    private void handleLoading(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	String msg = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;
    	// A null or empty filename never reaches the serializer and is reported as ERROR_LOADING.
    	if (filename != null && !"".equals(filename)) {
	    	playlist = loadSavedPlaylist(filename, maxAgeMillis);
	    	// Any cancel flag wins over the load result: even a playlist read in full is dropped
	    	// and CANCELLED_LOADING is broadcast. The builder is checked as well, and it may
	    	// remain from an earlier expand in the same service instance.
	    	if (cancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
	    		saveStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    	}
	    	else {
	    		if (playlist != null) {
	    			broadcastLoaded(playlist, filename);
	    		}
	    		else {
	    			// Not-loaded covers NOT_FOUND, STALE, ERROR_LOADING and a FRESH read that gave
	    			// null; the status extra tells receivers which.
	    			broadcastNotLoaded(filename);
	    		}
	    	}
    	}
    	else {
    		saveStatus(PlaylistStatus.ERROR_LOADING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Copies title, mode, description and options from the basic playlist into a new builder with
     * the same id and activity class name, adds tracks from the four string arrays and returns the
     * built playlist, or null when cancelled beforehand or when no Resources are available.
     */
    private Playlist handleExpanding(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist expandedPlaylist = null;
    	
    	// A cancel that came before this intent was dequeued is reported here, and the caller
    	// recognises it by the CANCELLED_EXPANDING status.
    	if (cancelled) {
    		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlist.getId());
    	}
    	else {
	    	if (playlist != null) {
		    	Resources r = this.getResources();
		    	if (r != null) {
		    		// Stored in the field before building so a cancel or onDestroy during the
		    		// build can reach it.
		    		mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
		    		if (mPlaylistBuilder != null) {
		    			String[] files = r.getStringArray(filesResId);
		    			String[] titles = r.getStringArray(titlesResId);
		    			String[] descriptions = r.getStringArray(descriptionsResId);
		    			String[] trackTypes = r.getStringArray(trackTypesResId);
		    			expandedPlaylist = mPlaylistBuilder.setTitle(playlist.getTitle()).setPlaylistMode(playlist.getPlaylistMode())
		    					.setDescription(playlist.getDescription()).setOptions(playlist.getOptions())
		    					.addTracks(files, titles, descriptions, trackTypes).build();
		    			String msg3 = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
				    	String msg2 = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
				    	String msg = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
		    		}
		    	}
    		}
    	}
    	
    	return expandedPlaylist;
    }
    
    /**
     * Shared by ACTION_SAVE and save-after-expand. A null playlist or a null or empty filename is
     * reported as ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	String msg2 = "savePlaylist(), filename: " + filename;
    	String msg = "playlist: " + playlist;
    	if (playlist == null || filename == null || "".equals(filename)) {
    		saveStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else {
    		// SAVING is set again because the expand path arrives here with status EXPANDED;
    		// onDestroy relies on SAVING to leave the serializer running.
    		saveStatus(PlaylistStatus.SAVING);
    		String msg3 = "Saving playlist to: \"" + filename + "\"";
    		// A new serializer replaces any earlier one, so a cancel from now on targets this
    		// save.
    		mPlaylistSerializer = new PlaylistSerializer(playlist);
    		String msg4 = "playlist ID = " + playlist.getId();
    		String msg5 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
    	    if (mPlaylistSerializer != null) {
    		    try {
					mPlaylistSerializer.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
			    catch (IOException e) {
			    	e.printStackTrace();
			    	saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    	    }
    	}
    }
	
	/**
	 * Updates the field first, then the preferences; commit writes synchronously, so a getStatus
	 * call that follows sees the new value. Callers set the status before broadcasting, since the
	 * error and not-loaded broadcasts copy it into EXTRA_STATUS.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
		    	editor.putString(KEY_STATUS, status.name());
		    	editor.commit();
	    	}
    	}
	}
	
	/**
	 * The playlist travels as a parcelable extra with the filename it came from; nothing is sent
	 * for a null playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		String msg = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		String msg = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		String msg = "broadcastSaved(), status: " + status;
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the status name so receivers of one action can tell every failure and cancel kind
	 * apart; filename and playlist id are added only when known, so receivers must allow either to
	 * be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		String msg = "broadcastError(), status: " + status;
		final Intent intent = new Intent();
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
	
	private void broadcastNotLoaded(String filename) {
		String msg = "broadcastNotLoaded(), status: " + status;
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Reads only the persisted status, so it works from any component without a reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving as well.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN until any status has been written. valueOf needs the stored text to be
	 * exactly a PlaylistStatus constant name, which saveStatus provides by writing status.name().
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
            	String statusString = settings.getString(KEY_STATUS, DEFAULT_STATUS_STR);
            	status = PlaylistStatus.valueOf(statusString);
            	String msg = "got Status from prefs: " + status;
            }
    	}
    	return status;
	}

}
