/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a full playlist from string-array resources and may
 * then save it, and SAVE writes a playlist to internal storage. Each outcome is reported by
 * broadcast. The current status lives both in a field and in private SharedPreferences, so the
 * static query helpers can read it from any component. CANCEL is intercepted on the main thread in
 * onStartCommand, which sets flags that onHandleIntent checks after each step.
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
 * Initiates loading, expanding and saving of Playlist data, and
 * broadcasts the results.
 */
@SuppressWarnings("ConstantConditions")
public class Radio44632_PlaylistManager extends IntentService {

	// Fields...
	private volatile PlaylistSerializer	serializer;
	/**
	 * Set during EXPAND on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread; volatile so the cancel path sees the newest instance.
	 */
	private volatile PlaylistBuilder	builder;
	/**
	 * Mirrors the value setStatus last persisted; error and not-loaded broadcasts copy its name
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus 	status 		= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean			cancelled;



 	// Constructors...
	public Radio44632_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread.
		super(Radio44632_PlaylistManager.class.getSimpleName());
	}



	// Methods...
	/**
	 * Loads a PlaylistSerializer from a file in the app's internal storage
	 * area, if the file exists and is no more than maxAgeMillis old.
	 * @param filename -- the name of the file holding the serialized PlaylistSerializer
	 * @param maxAgeMillis -- the maximum age of the PlaylistSerializer in milliseconds;
	 *                     zero or less accepts any age
	 * @return the Playlist contained in the PlaylistSerializer, or null if the file doesn't
	 * exist, it can't be read, or it is more than maxAgeMillis old.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
		// Stays null unless the file was read and judged fresh, so a null return can mean stale,
		// missing, failed or cancelled; status tells which.
		Playlist playlist = null;

		serializer = new PlaylistSerializer();

		if (serializer != null) {
			try {
				// The clock is read before the load, so age is measured from the start of this
				// call.
				long epochMilliSecs = System.currentTimeMillis();
				serializer.load(this, filename);
				// A cancelled read returns null without setting a status, so status stays at
				// whatever the caller set, e.g. LOADING. A failed read sets ERROR_LOADING.
				if (!serializer.isCancelled() && !serializer.isFailed()) {
					long age = epochMilliSecs - serializer.timestamp;
					// With the default max age of 86400000 ms, a timestamp 90000000 ms old gives
					// age > max, so the result is STALE and null. A future timestamp gives a
					// negative age, which is also stale. A max age of zero or less skips both
					// tests.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = serializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (serializer.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				// NOT_FOUND is what the LOAD path later reports in PLAYLIST_NOT_LOADED's STATUS
				// extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Saves the Playlist as a PlaylistSerializer object to a file in the app's internal storage area.
	 * Broadcasts the status at the end, whether success or failure.
	 * @param playlist -- the Playlist to save to persistent storage
	 * @param filename -- the filename to save the Playlist to
	 */
	private void savePlaylist27(Playlist playlist, String filename) {
		// A null or empty argument reports ERROR_SAVING without creating a serializer.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError27(filename, (String)null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the shared serializer matters to onDestroy, which leaves it running while
			// status is SAVING.
			serializer = new PlaylistSerializer(playlist);

			if (serializer != null) {
				try {
					serializer.save(this, filename);
					// SAVED is persisted before the broadcast, so a receiver that queries the
					// status already sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError27(filename, (String)null);
				}
			}
		}
	}


	private void setStatus(PlaylistStatus status) {
		// The field is set first, then the preference is written with commit, which is
		// synchronous, so the stored value is current before any broadcast that follows.
		this.status = status;
		SharedPreferences sharedPrefs =
				getSharedPreferences("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				// The status is stored by enum name and getStatus parses it with valueOf, so
				// renaming a constant makes an old stored value throw IllegalArgumentException.
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}


	private void broadcastError27(String filename, String playlistId) {
		// Always carries the current status; the filename and playlist id are added only when
		// non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}


	/**
	 * The static helpers read the persisted status, not the field, so they work from any
	 * component. If the process stopped mid-task, the stored value still reads LOADING, EXPANDING
	 * or SAVING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}


	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Defaults to UNKNOWN when nothing has been stored yet.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				context.getSharedPreferences("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A serializer that is still saving is not cancelled, so a save in progress is left alone.
		// Other pending or running serializer work is marked cancelled by setting its state
		// directly.
		if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning())) {
			serializer.state = TaskState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// An absent extra defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError27(filename, (String)null);
				} else {
					Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so even a successful read is
					// reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
					if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError27(filename, (String)null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// If success...
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
								broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Otherwise...
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS holds whatever loadSavedPlaylist left, which lets receivers
							// tell stale, missing and failed files apart.
							broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				Playlist outputPlaylist = null;
				String playlistId = null;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError27((String)null, (String)null);
				} else {
					playlistId = playlist.getId();

					// Callers must supply all four array ids; an absent extra yields 0, which is
					// not a valid resource id.
					int filesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set, savePlaylist27 later
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding
							= (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel that arrived before the build skips resource loading entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError27((String)null, playlist.getId());

					} else  if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (builder != null) {
								// The four arrays are handed to addTracks in this order, so they
								// are expected to line up by index.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								outputPlaylist = builder.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setRepeatMode(playlist.getRepeatMode())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (cancelled || (builder != null && builder.isCancelled())) {
						// This guard stops a second CANCELLED_EXPANDING broadcast when the early
						// check above has already sent one.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError27((String)null, playlistId);
						}

					} else if (outputPlaylist != null) {
						// If success...
						setStatus(PlaylistStatus.EXPANDED);
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", outputPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// If successful expanded playlist is to be saved to disk:
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers get the
							// playlist first; status then moves to SAVING and on to SAVED or
							// ERROR_SAVING.
							savePlaylist27(outputPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError27((String)null, playlistId);
					}
				}

			} else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist27 does its own null and empty checks on the extras, so a missing
				// playlist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist27(
						(Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST"),
						intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would see it only
			// after the current task had finished. Setting the flags lets the worker stop at its
			// next check.
			if ("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}


}
