/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports each
 * outcome as a broadcast in the default category. A load reads a saved playlist through
 * PlaylistSerializer and rejects it when it is older than a maximum age. An expand builds a full
 * playlist from four string-array resources with PlaylistBuilder and can chain into a save; a save
 * writes a parcelled playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can query it from other components. A cancel intent is acted on at once in
 * onStartCommand, before it is queued, by setting flags that the worker checks after each step.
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

public class Radio44644_PlaylistManager extends IntentService
{
	private static final String TAG = "PlaylistManager";

	private static final String PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.Radio44644.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by setStatus on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
	 * expand in this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save so a cancel can reach whichever serializer task is current.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	public Radio44644_PlaylistManager()
	{
		super("Radio44644_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can take effect while
	 * onHandleIntent is still busy with an earlier task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String logMsg;
		if (intent != null)
		{
			String action = intent.getAction();
			logMsg = "onStartCommand() - action: " + action;

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// A serializer is left alone while saving, so a write that has started is allowed
				// to finish.
				if (status != PlaylistStatus.SAVING && serializer != null)
					serializer.state = TaskState.CANCELLED;
				if (builder != null)
					builder.cancel();

				stopSelf();
			}
		}

		// The cancel intent still goes to the superclass and is queued, where onHandleIntent
		// treats it as a no-op.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy()
	{
		// Applies the same rule as a cancel, skipping the serializer during a save, and touches
		// only tasks that are pending or running.
		if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning()))
			serializer.state = TaskState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String logMsg;
		if (intent != null)
		{
			final String action = intent.getAction();
			logMsg = "onHandleIntent() - action: " + action;

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
				// A null or empty filename skips loading and reports ERROR_LOADING with a null
				// filename extra.
				if (filename != null && !"".equals(filename))
				{
					logMsg = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;

					final Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Cancellation is checked after the load whatever its result, so a playlist
					// read just before a cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						logMsg = "broadcastLoaded(), status: " + status;

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Here status holds whatever loadSavedPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, and it is sent as a name so receivers can
						// tell the cases apart.
						logMsg = "broadcastNotLoaded(), status: " + status;

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist initialPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (initialPlaylist != null)
				{
					final String initialPlaylistID = initialPlaylist.getId();
					Playlist expandedPlaylist = null;
					// An absent extra yields 0, which Resources.getStringArray rejects with a
					// NotFoundException because no resource has that ID.
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename, "".equals(null) is false, so doSave can be true;
					// savePlaylist then reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					logMsg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

					// Check for cancellation before doing any expansion (which is the next step)
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.getId()); // Pass in the expanding playlist ID
					}
					else if (initialPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before building so a cancel arriving from
							// onStartCommand can call cancel() on it mid-build.
							builder = new PlaylistBuilder(initialPlaylist.getId(), initialPlaylist.getActivityClassName());
							if (builder != null)
							{
								final String[] filenames = resources.getStringArray(filesResourceID);
								final String[] titles = resources.getStringArray(titlesResourceID);
								final String[] descriptions = resources.getStringArray(descriptionsResourceID);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
								// Copies title, description, current index (as start index) and
								// mode from the initial playlist, then adds tracks from the four
								// arrays, which are read position by position.
								expandedPlaylist = builder.setTitle(initialPlaylist.getTitle()).setDescription(initialPlaylist.getDescription()).setStartIndex(
										initialPlaylist.getCurrentIndex()).setPlaylistMode(initialPlaylist.getPlaylistMode()).addTracks(filenames, titles, descriptions,
										trackTypes).build();
								logMsg = "playlist ID = " + initialPlaylist.getId() + ", activityClassName = " + initialPlaylist.getActivityClassName();
								logMsg = "mPlaylistBuilder ID = " + builder.getId();
								logMsg = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + initialPlaylist.getActivityClassName();
							}
						}
					}

					// CANCELLED_EXPANDING can only be set at this point by the early check above,
					// which has already broadcast the error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported
					}
					else if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						logMsg = "broadcastExpanded(), status: " + status;

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR.
						if (doSave)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// Reached when resources are null or build() returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before unpacking so that a cancel arriving now leaves the serializer
				// unmarked.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// NOP, all cancellations handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; every other outcome returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge)
	{
		String logMsg;
		logMsg = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;

		Playlist inputPlaylist = null;
		logMsg = "Checking for playlist: " + filename;
		serializer = new PlaylistSerializer();
		if (serializer != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long curTime = System.currentTimeMillis();
				serializer.load(this, filename);
				// A cancelled serializer leaves status at LOADING and returns null; the caller's
				// cancellation check then reports it.
				if (!serializer.isCancelled())
				{
					if (!serializer.isFailed())
					{
						logMsg = "mPlaylistSerializer ID = " + serializer.id;

						final long saveTime = serializer.timestamp;
						final long age = curTime - saveTime;
						// A maxAge of 0 or less disables the check. Example: with maxAge
						// 86,400,000 and a save 90,000,000 ms ago, age exceeds maxAge and the
						// playlist is STALE. A negative age means the saved timestamp lies in the
						// future, and that is rejected too.
						if (maxAge > 0 && (age < 0 || age > maxAge))
						{
							logMsg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;

							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							inputPlaylist = serializer.readPlaylist(this);
							logMsg = "playlist ID = " + ((inputPlaylist != null) ? inputPlaylist.getId() : null);

							logMsg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;

							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnf)
			{
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (inputPlaylist);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		String logMsg;
		logMsg = "savePlaylist(), filename: " + filename;
		logMsg = "playlist: " + playlist;

		// Input is checked before touching the serializer, so no file is opened for a missing
		// playlist or filename.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Set again here because the expand path arrives with status EXPANDED, and SAVING is
			// what shields the new serializer from a cancel.
			setStatus(PlaylistStatus.SAVING);

			logMsg = "Saving playlist to: \"" + filename + "\"";

			serializer = new PlaylistSerializer(playlist);
			logMsg = "playlist ID = " + playlist.getId();
			logMsg = "mPlaylistSerializer ID = " + serializer.id;

			if (serializer == null)
				return;

			try
			{
				serializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				logMsg = "broadcastSaved(), status: " + status;

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the shared failure path below, which any IOException falls
				// through to.
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers rely on this to keep the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Since this is an IntentService, there will only be one instance used, so:
		// 1. No need to load setting at start of every call.
		// 2. Can 'cache' it in the status field, so functions that run async, can immediately check it.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS_KEY, status.name());
				// commit() writes synchronously on the worker thread, so another component reading
				// the preference after this returns sees the new status.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Each extra is added only when it is non-null: load and save errors carry a filename, expand
	 * errors carry a playlist ID, and all carry the current status name.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		String logMsg;
		logMsg = "broadcastError(), status: " + status;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expand may be followed by a save.
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Takes any ContextWrapper, such as an Activity or Service, and returns UNKNOWN when no status
	 * has been stored yet.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context)
	{
		String logMsg;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS_KEY))
			{
				final String statusName = prefs.getString(PREF_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusName);

				logMsg = "got Status from prefs: " + result;
			}
		}

		return result;
	}
}
