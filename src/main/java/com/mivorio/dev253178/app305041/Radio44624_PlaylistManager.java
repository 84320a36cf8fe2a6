/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent picks the job by action: LOAD goes through
 * loadSavedPlaylist, SAVE through savePlaylist20, and EXPAND builds a full playlist from four
 * string-array resources with a PlaylistBuilder, then can save it. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers such as
 * isLoading can read it through any ContextWrapper. A CANCEL intent is acted on in onStartCommand,
 * on the main thread, by flagging the current serializer and builder, which the queued work checks
 * afterwards.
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

public class Radio44624_PlaylistManager extends IntentService {

    /**
     * Keys for the extras that clients put in start intents and read from the broadcasts; all of
     * them share this prefix.
     */
    public static final String EXTRA_BASE = "com.mivorio.dev253178.app305041.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST = EXTRA_BASE + "PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * 86,400,000 ms, the default freshness limit for a LOAD intent that carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DAY_MILLISECS = (24L * 60L * 60L * 1000L);

    private static final String TAG = "PlaylistManager";

	/**
	 * Preferences file and key that hold the status name; setStatus writes them and getStatus
	 * reads them.
	 */
	private static final String PREFS = "com.mivorio.dev253178.app305041.Radio44624.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_BASE = "com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_BASE = "com.mivorio.dev253178.app305041.Radio44624.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand; nothing shown here clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the serializer of the current load or save so that onStartCommand and onDestroy can
	 * mark it cancelled.
	 */
	private volatile PlaylistSerializer playlistSerializer;

	private volatile PlaylistBuilder playlistBuilder;

	public Radio44624_PlaylistManager() {
		super("Radio44624_PlaylistManager");
	}

	/**
	 * Returns the saved playlist only when the serializer loads it without failing or being
	 * cancelled and its timestamp is within maxAgeMillis; otherwise returns null, with the status
	 * set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the serializer reports
	 * failed or cancelled without throwing.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        String s = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;

		Playlist playlist = null;

        s = "Checking for playlist: " + filename;

		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The time is taken before the load, so age is measured from the moment of the
				// request.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if (!playlistSerializer.isFailed() && !playlistSerializer.isCancelled()) {
					s = "mPlaylistSerializer ID = " + playlistSerializer.id;

					long age = now - playlistSerializer.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. With one day as the
					// limit and a file saved two hours ago, age is 7,200,000, which is at most
					// 86,400,000, so the playlist is fresh. A timestamp later than now gives a
					// negative age and is rejected.
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = playlistSerializer.readPlaylist(this);
                        s = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);

						s = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;

						// FRESH is set even if readPlaylist returns null, and the caller then
						// reports not-loaded with this status.
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						s = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;

						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (java.io.FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);

				// A missing file gets its own status, which the caller passes on in the not-loaded
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * with the filename. Invalid arguments and an IOException both end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist20(Playlist playlist, String filename) {
        String s = "savePlaylist(), filename: " + filename;

        s = "playlist: " + playlist;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

            s = "Saving playlist to: \"" + filename + "\"";

			// Replaces the shared field, so a later cancel targets this save's serializer.
			playlistSerializer = new PlaylistSerializer(playlist);

            s = "playlist ID = " + playlist.getId();
            s = "mPlaylistSerializer ID = " + playlistSerializer.id;

			if (playlistSerializer == null) {
				return;
			}

			try {
				playlistSerializer.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				s = "broadcastSaved(), status: " + status;

				Intent intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(intent);

				// Returning here keeps the error path below for failures only.
				return;
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both for invalid arguments and after a caught IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError20(filename, null);
	}

	/**
	 * Set the Status of this service.
	 * @param status the new Status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so this instance sees the new status even while the preferences
		// write is in progress.
		this.status = status;

		// We make our status persistent so any other part of our process can reliably see it...
		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the stored status is on disk before any
				// broadcast that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the fact that an error has occurred
	 */
	private void broadcastError20(String filename, String id) {
        // EXTRA_STATUS carries the current status so receivers can tell which failure occurred;
        // filename and id are added only when non-null.
        String s = "broadcastError(), status: " + status;

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

		sendBroadcast(intent);
	}

	/**
	 * Check if the Status of this service is "expanding".
	 * @param contextWrapper the context wrapper
	 * @return true if it is expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value rather than the field, so it works from any component that has
		// a ContextWrapper.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the Status of this service is "loading" or "expanding".
	 * @param contextWrapper the context wrapper
	 * @return true if it is loading or expanding, false if not
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check if the Status of this service is "saving" or "expanding".
	 * @param contextWrapper the context wrapper
	 * @return true if it is saving or expanding, false if not
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

            String s = "got Status from prefs: " + status;
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A serializer that is saving is left to finish; a pending or running load is marked
		// cancelled. The builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistSerializer != null) && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}

		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
            String s = "onHandleIntent() - action: " + action;

            // Status is persisted as LOADING before the extras are read, so isLoading is already
            // true while the file is read.
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

                // A null or empty filename skips the load and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
					s = "handleLoading: \"" + filename + "\", " + maxAgeMillisecs + ", mCancelled: " + cancelled;

					Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillisecs);
					// A cancel request, a cancelled serializer or a cancelled builder end as
					// CANCELLED_LOADING.
					if (!cancelled && ((playlistSerializer == null) || !playlistSerializer.isCancelled()) && ((playlistBuilder == null) || ! playlistBuilder.isCancelled())) {
						if (loadedPlaylist != null) {
                            s = "broadcastLoaded(), status: " + status;

                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedIntent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(loadedIntent);
						}
						else {
                            s = "broadcastNotLoaded(), status: " + status;

                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // This is whatever status loadSavedPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, FRESH, or LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError20(filename, null);
					}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError20(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
                    String id = playlist.getId();

					// Each ID defaults to 0 and must name a string-array resource, since
					// getStringArray throws Resources.NotFoundException for an ID it cannot
					// resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag true
					// savePlaylist20 is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					s = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

					Resources resources = null;
					Playlist expandedPlaylist = null;

					// A cancel that is already recorded stops the job before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError20((String)null, playlist.getId());
						return;
					}
					else if ((playlist != null) && ((resources = getResources()) != null)) {
                        // The builder keeps the original id and activity class name; title,
                        // description, image and options are copied over and the tracks come from
                        // the four arrays.
                        playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
						if (playlistBuilder != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle())
									.setDescription(playlist.getDescription()).setImage(playlist.getImage())
									.setOptions(playlist.getOptions())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();

                            s = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                            s = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                            s = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
						}
					}

					// A builder cancelled during the build wins over a non-null result and reports
					// CANCELLED_EXPANDING.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError20((String)null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Playlist has been expanded...
                        s = "broadcastExpanded(), status: " + status;

                        Intent expandedIntent = new Intent();

                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        expandedIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                        // The expanded playlist is broadcast before the optional save, so
                        // receivers get it even if saving then fails with its own error broadcast.
                        sendBroadcast(expandedIntent);

                        if (saveAfterExpanding) {
                            // ...save it to the filename passed by the client.
                            savePlaylist20(expandedPlaylist, filename);
                        }
                    }
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError20((String)null, id);
					}
                }
                else {
                    // With no playlist extra there is neither filename nor id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError20((String)null, (String)null);
				}
			}
            else if (ACTION_SAVE.equals(action)) {
				// savePlaylist20 sets SAVING again, but only after checking its arguments; setting
				// it here covers the time spent reading the extras.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = (Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist20(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while an earlier job is still running.
        if (intent != null) {
            String action = intent.getAction();
            String s = "onStartCommand() - action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistSerializer != null) {
                    playlistSerializer.state = TaskState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf() without a start ID asks to stop the service regardless of other
                // started intents, which leads to onDestroy.
                stopSelf();
            }
        }

		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
