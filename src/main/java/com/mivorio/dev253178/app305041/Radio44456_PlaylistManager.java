/*
 * An IntentService that loads, expands and saves playlists on its worker thread in response to
 * LOAD, EXPAND and SAVE actions, and reports each outcome by broadcast. Loading reads a saved file
 * through PlaylistSerializer and keeps it only if its timestamp is within a maximum age. Expanding
 * feeds string-array resources into a PlaylistBuilder, and saving writes a playlist back through
 * the serializer. Each outcome is written by setStatus into a field and into private shared
 * preferences, so the static checks can read progress from any context. A CANCEL action arrives
 * through onStartCommand on the main thread and flags the serializer or builder in use, which the
 * worker then notices.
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

public class Radio44456_PlaylistManager extends IntentService
{

	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy on the main
	 * thread read it while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	/**
	 * Created anew for each expansion; volatile for the same cross-thread reason as the
	 * serializer.
	 */
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * Set by a CANCEL action; once true, handleExpanding refuses to start and a LOAD result is
	 * reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError2 and broadcastNotLoaded copy its
	 * name into the STATUS extra, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio44456_PlaylistManager()
	{
		super("Radio44456_PlaylistManager");
	}

	/**
	 * These static checks read the persisted status rather than the field, so a caller holding any
	 * ContextWrapper can query progress without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the preferences hold no STATUS key; otherwise the stored string is
	 * turned back into a constant by valueOf, matching the name() that setStatus writes.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Example with a one-day limit of 86400000 ms: a file saved 3600000 ms ago gives age 3600000,
	 * so the playlist is read and the status is FRESH; one saved two days ago gives STALE and
	 * null. A future timestamp gives a negative age and so STALE. If the serializer reports
	 * cancelled or failed, no status is set and null is returned.
	 */
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		long age;

		final PlaylistStatus status;
		
		playlistSerializer = new PlaylistSerializer();

		if (playlistSerializer != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				final long statusTimeMillis = System.currentTimeMillis();
				playlistSerializer.load(this, filename);

				if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) { 

					age = statusTimeMillis - playlistSerializer.timestamp;
					// a non-positive max age accepts a saved playlist of any age
					if ((maxAgeMillis <= 0) ||
							((age >= 0) && (age <= maxAgeMillis))) {
						playlist = playlistSerializer.readPlaylist(this);
						status = PlaylistStatus.FRESH;
					} else {
						status = PlaylistStatus.STALE;
					}
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be told apart from ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename); 
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; a pending or running load is only marked cancelled,
		// while the builder is cancelled through its own method.
		if (status != PlaylistStatus.SAVING && playlistSerializer != null && 
				(playlistSerializer.isPending() || playlistSerializer.isRunning())) 
			playlistSerializer.state = TaskState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still being handled. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, which matches no branch for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) 
	{
		String action;

		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) playlistSerializer.state = TaskState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING with an error broadcast;
	 * otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist2(final Playlist playlistParam, final String filename)
	{

		if (playlistParam == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError2(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistSerializer = new PlaylistSerializer(playlistParam);
			if (playlistSerializer != null) {
				try {
					playlistSerializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError2(filename, null);
				} 
			}
		}
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus statusParam)
	{
		status = statusParam;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", statusParam.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The STATUS extra comes from the status field; the filename and playlist id extras are added
	 * only when non-null.
	 */
	private void broadcastError2(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so load, expand and
	 * save requests never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		String action;
		Playlist playlist, expandedPlaylist;
		long maxAgeMillis;
		String filename;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String savePlaylistFilename;
		boolean savePlaylist;

		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// With no extra supplied, the maximum age defaults to one day in milliseconds.
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError2(filename, null);
				} else {
					playlist = handleLoading(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist finished just
					// before a late cancel is still reported as cancelled.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || 
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError2(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// A null result without cancellation means stale, not found, a load error
						// or a serializer failure; in the last case the STATUS extra still reads
						// LOADING.
						broadcastNotLoaded(filename);
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError2(null, null);
				} else {
					final String playlistId = playlist.getId();
					filesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					savePlaylistFilename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since only the empty string is excluded;
					// savePlaylist2 then rejects it with ERROR_SAVING.
					savePlaylist = !"".equals(savePlaylistFilename) ?
							intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					expandedPlaylist = handleExpanding(playlist, filesResId, titlesResId, 
							descriptionsResId, trackTypesResId);
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expansion started; handleExpanding has already
						// set the status and sent the error broadcast.
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError2(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// The expanded broadcast is sent before saving, so receivers get the
						// playlist even if the save then fails.
						if (savePlaylist) {
							savePlaylist2(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError2(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				savePlaylist2(playlist, filename);
			}
		}
	}

	private Playlist handleLoading(final String filename, final long maxAgeMillis) 
	{
		return loadSavedPlaylist(filename, maxAgeMillis);
	}

	/**
	 * Resource ids default to 0 when their extras are absent, and getStringArray throws
	 * Resources.NotFoundException for an id that does not exist.
	 */
	private Playlist handleExpanding(final Playlist playlistParam, final int filesResId, final int titlesResId, 
			final int descriptionsResId, final int trackTypesResId) 
	{

		Playlist playlist = null;
		String[] files, titles, descriptions, trackTypes;

		// The cancel flag is checked only once, before building; a cancel during the build is
		// caught by the caller through playlistBuilder.isCancelled.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError2(null, playlistParam.getId());
		} else if (playlistParam != null) {
			final Resources res = getResources();
			if (res != null) {
				playlistBuilder = new PlaylistBuilder(playlistParam.getId(), playlistParam.getActivityClassName());
				if (playlistBuilder != null) {
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					playlist = playlistBuilder.setTitle(playlistParam.getTitle())
							.setDescription(playlistParam.getDescription()).setImage(playlistParam.getImage())
							.setCategory(playlistParam.getCategory()).addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			} 
		} 

		return playlist;
	}

	/**
	 * The filename is sent with the playlist so receivers can match the result to their LOAD
	 * request.
	 */
	private void broadcastLoaded(final Playlist playlistParam, final String filename)
	{
		if (playlistParam != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlistParam);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The playlist id is sent alongside the playlist so receivers can match it to their EXPAND
	 * request.
	 */
	private void broadcastExpanded(final Playlist playlistParam)
	{
		if (playlistParam != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlistParam);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistParam.getId());
			sendBroadcast(intent);
		}
	}

}
