/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, picking the job
 * from the intent action and reporting each outcome as a broadcast. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences under "STATUS", so
 * the static isLoading, isExpanding and isSaving checks can read it from any ContextWrapper. The
 * serializer and builder fields hold the task in progress, so a CANCEL intent handled in
 * onStartCommand on the main thread, or onDestroy, can mark it cancelled while onHandleIntent is
 * still running. An expand can chain into a save when the intent asks for one.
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

public class Radio44645_PlaylistManager extends IntentService {
	/**
	 * Set to true by a CANCEL intent and reset nowhere in this class, so every later LOAD or
	 * EXPAND in the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastNotLoaded and broadcastError copy this value into their STATUS extra, so setStatus
	 * must run before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	
	public Radio44645_PlaylistManager() {
		super("Radio44645_PlaylistManager");
	}
	
	// Keeps the status in memory and persists it so other components can query it.
	private final void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(
						"com.mivorio.dev253178.app305041.Radio44645.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows, and a receiver that calls isLoading or isSaving sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	private static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(
						"com.mivorio.dev253178.app305041.Radio44645.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
				String temp = "got Status from prefs: " + status;
			}
		}
		return status;
	}
	
	static final boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and also in isSaving, so during an expand both checks return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A serializer is spared while the status is SAVING, so a save in progress can finish;
		// otherwise it is flagged by writing CANCELLED straight to its state field.
		if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning()))
			serializer.state = TaskState.CANCELLED;
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String temp = "onHandleIntent() - action: " + intent.getAction();
			final String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a value of zero or less turns off the
				// age check in loadSavedPlaylist.
				final long maxAgeMilliseconds = 
					intent.getLongExtra(
						"com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null filename gives an error broadcast with no FILENAME extra, while an empty
				// one includes the empty string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist;
					String temp1 = 
						"handleLoading: \"" + filename + "\", " + maxAgeMilliseconds + ", mCancelled: " + cancelled;
					playlist = loadSavedPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked only after the load returns, so a cancel that
					// arrives during loading wins even over a playlist that loaded.
					if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						String temp2 = "broadcastLoaded(), status: " + status;
						broadcastLoaded(playlist, filename);
					} else {
						String temp2 = "broadcastNotLoaded(), status: " + status;
						// The status sent along here can be STALE, NOT_FOUND or ERROR_LOADING,
						// LOADING when the serializer reported failure, or FRESH when readPlaylist
						// returned null.
						broadcastNotLoaded(filename);
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = (Playlist)intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlistToExpand.getId();
					// All four extras must name string-array resources; the default 0 is not a
					// valid resource ID, and getStringArray throws Resources.NotFoundException for
					// it.
					final int filesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; that case reaches savePlaylist after
					// EXPANDED has been broadcast and ends as ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String temp1 = 
						"handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					Playlist expandedPlaylist = null;
					// The flag is sampled once, so a CANCEL that arrives while the builder runs is
					// seen only through builder.isCancelled() below.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field rather than a local so onStartCommand and
								// onDestroy can cancel it mid-build.
								builder = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getActivityClassName());
								if (builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expandedPlaylist = builder
										.setTitle(playlistToExpand.getTitle())
										.setDescription(playlistToExpand.getDescription())
										.setImage(playlistToExpand.getImage())
										.setCategory(playlistToExpand.getCategory())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
									String temp2 = 
										"playlist ID = " + playlistToExpand.getId() + 
										", activityClassName = " + playlistToExpand.getActivityClassName();
									String temp3 = 
										"mPlaylistBuilder ID = " + builder.getId();
									String temp4 =
										"expandedPlaylist ID = " + expandedPlaylist.getId() + 
										", activityClassName = " + playlistToExpand.getActivityClassName();
								}
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is broadcast before the optional save, so receivers get the
						// playlist even if the save then fails; savePlaylist moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						String temp2 = "broadcastExpanded(), status: " + status;
						broadcastExpanded(expandedPlaylist);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources returned null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.SAVE".equals(action)) {
				// With SAVING set, onDestroy leaves the serializer running; savePlaylist sets
				// SAVING again and handles a null playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = 
					(Playlist)intent.getParcelableExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				final String filename = 
					intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String temp = "onStartCommand() - action: " + intent.getAction();
			final String action = intent.getAction();
			if ("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (serializer != null)
					serializer.state = TaskState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// Stopping the service leads to onDestroy, which also cancels a builder or
				// serializer that is still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed playlist, with the reason
	 * left in status. The clock is read before the load, and age is that time minus the saved
	 * timestamp: with a 86400000 ms limit, a file saved 90000000 ms earlier gets age 90000000, is
	 * over the limit and becomes STALE.
	 */
	private final Playlist loadSavedPlaylist(final String filename, final long maxAgeMilliseconds) {
		String temp = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliseconds;
		Playlist result = null;
		String temp1 = "Checking for playlist: " + filename;
		// A new serializer for each load, stored in the field so a cancel can reach it.
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				final long time = System.currentTimeMillis();
				serializer.load(this, filename);
				if (false == serializer.isCancelled() && false == serializer.isFailed()) {
					String temp2 = 
						"mPlaylistSerializer ID = " + serializer.id;
					final long playlistAge = time - serializer.timestamp;
					if (maxAgeMilliseconds > 0 && 
							(playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						String temp3 = 
							"Playlist deemed stale, age: " + playlistAge + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = serializer.readPlaylist(this);
						String temp3 = 
							"playlist ID = " + ((result != null) ? result.getId() : null);
						String temp4 = 
							"Playlist deemed fresh, age: " + playlistAge + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w("PlaylistManager",
						"File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private final void savePlaylist(final Playlist playlist, final String filename) {
		String temp = "savePlaylist(), filename: " + filename;
		String temp1 = "playlist: " + playlist;
		// Only IOException from save is caught below; any other exception thrown by the serializer
		// leaves this method.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			String temp2 = "Saving playlist to: \"" + filename + "\"";
			// Replaces any serializer left from an earlier load, so a later cancel or onDestroy
			// acts on this save.
			serializer = new PlaylistSerializer(playlist);
			String temp3 = "playlist ID = " + playlist.getId();
			String temp4 = "mPlaylistSerializer ID = " + serializer.id;
			if (serializer != null) {
				try {
					serializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					String temp5 = "broadcastSaved(), status: " + status;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private final void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_LOADED");
		// Receivers must match the action, and CATEGORY_DEFAULT is added to every broadcast in
		// this class.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	private final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	private final void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra lets a receiver tell stale, missing and failed loads apart.
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	private final void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
		}
		sendBroadcast(intent);
	}
	
	private final void broadcastError(String filename, String playlistId) {
		String temp = "broadcastError(), status: " + status;
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		// FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
		// optional.
		if (filename != null)
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
}
