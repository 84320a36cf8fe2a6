/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, dispatching on the intent action in onHandleIntent.
 * Each step records a PlaylistStatus with setStatus, which keeps it in a field and in
 * SharedPreferences, and each job ends by broadcasting its outcome. A CANCEL intent is acted on in
 * onStartCommand: it sets a volatile flag and cancels the serializer or builder that the worker is
 * using, and the worker checks these after its long steps. The static helpers read the persisted
 * status, so other components can ask what the service is doing without binding to it.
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

public class Radio44609_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
	 * or EXPAND handled by this instance reports cancellation; volatile because it is written on
	 * the main thread and read on the worker thread.
	 */
	private volatile boolean mCancelled;

	/**
	 * Last status set; broadcastError and broadcastNotLoaded copy its name into the STATUS extra,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save, and kept in a field so that onStartCommand and onDestroy can
	 * cancel the task the worker is running.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;

	private volatile PlaylistBuilder mPlaylistBuilder;

	public Radio44609_PlaylistManager() {
		super("Radio44609_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is allowed to finish; loading and expanding are cancelled
		if (mStatus != PlaylistStatus.SAVING
				&& mPlaylistSerializer != null
				&& (mPlaylistSerializer.isPending() || mPlaylistSerializer
						.isRunning())) {
			mPlaylistSerializer
					.state = TaskState.CANCELLED;
		}
		if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending()
				|| mPlaylistBuilder.isRunning())) {
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// Playlists older than this default of 86400000 ms (24 hours) are treated as
				// stale.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A missing or empty filename skips loading and reports ERROR_LOADING, with the
				// filename extra added only if it is not null.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Checked after loadPlaylist returns because a CANCEL can arrive while the
					// file is read; any of the flag, the serializer or the builder being cancelled
					// turns the result into CANCELLED_LOADING.
					if (!mCancelled
							&& ((mPlaylistSerializer == null) || (!mPlaylistSerializer
									.isCancelled()))
							&& ((mPlaylistBuilder == null) || (!mPlaylistBuilder
									.isCancelled()))) {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);
						} else {
							// A null result covers the STALE, NOT_FOUND and ERROR_LOADING cases;
							// the STATUS extra tells receivers which one it was.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = intent
						.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

				Playlist expandedPlaylist = null;

				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist
							.getId();
					// Each resource id defaults to 0 when its extra is absent.
					final int filenamesResId = intent
							.getIntExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int trackDetailsResId = intent
							.getIntExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypeResId = intent
							.getIntExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing filename (null) passes this empty-string test, so saving may be
					// requested without one; savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false)) {
						saveAfterExpanding = true;
					}

					// Cancellation that is already known is reported here, and building is
					// skipped.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							mPlaylistBuilder = new PlaylistBuilder(
									sourcePlaylist.getId(),
									sourcePlaylist.getActivityClassName());
							if (mPlaylistBuilder != null) {
								// The four arrays are passed to addTracks together.
								String[] files = res
										.getStringArray(filenamesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] trackDetails = res
										.getStringArray(trackDetailsResId);
								String[] trackType = res
										.getStringArray(trackTypeResId);

								expandedPlaylist = mPlaylistBuilder
										.setPlaylistMode(sourcePlaylist
												.getPlaylistMode())
										.setStartIndex(sourcePlaylist
												.getCurrentIndex())
										.addTracks(files, titles,
												trackDetails,
												trackType).build();
							}
						}

					}

					// The order matters: a cancel already reported here is not reported twice, a
					// builder cancelled during build() wins over any partial result, and only then
					// is a non-null playlist treated as success.
					if (mStatus == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above
					} else if (mPlaylistBuilder != null
							&& mPlaylistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// The expanded broadcast goes out first; the save then moves the status
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST"),
						intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here, on the main thread, because onHandleIntent only reaches an intent
			// after the job in progress has finished, which is too late to cancel that job.
			if ("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.action.CANCEL"
					.equals(action)) {
				mCancelled = true;
				if (mPlaylistSerializer != null) {
					mPlaylistSerializer
							.state = TaskState.CANCELLED;
				}
				if (mPlaylistBuilder != null) {
					mPlaylistBuilder.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING before any serializer
		// is created.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so that a CANCEL arriving during save() can mark it cancelled.
			mPlaylistSerializer = new PlaylistSerializer(
					playlistToSave);

			if (mPlaylistSerializer != null) {
				try {
					if (false) {
						throw (new IOException());
					}

					mPlaylistSerializer.save(this,
							filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; in every other case it returns
	 * null, with mStatus set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		long ageMillis = 0;

		mPlaylistSerializer = new PlaylistSerializer();
		if (mPlaylistSerializer != null) {
			try {
				// Taken before load(), so the age is measured from when the request started.
				final long currentTime = System.currentTimeMillis();
				mPlaylistSerializer.load(this, filename);
				// On cancel or failure null is returned; a failure sets ERROR_LOADING.
				if (mPlaylistSerializer.isCancelled()
						|| mPlaylistSerializer.isFailed()) {
					// Cancelled or failed, nothing to load
					if (mPlaylistSerializer.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With maxAge 86400000 and a timestamp 90000000 ms before currentTime,
					// ageMillis is 90000000, which exceeds the limit and gives STALE; a timestamp
					// later than currentTime makes ageMillis negative and is also STALE.
					ageMillis = (currentTime - mPlaylistSerializer.timestamp);

					// A non-positive max age accepts playlists of any age
					if (maxAgeMillisecs > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = mPlaylistSerializer.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: "
						+ filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * commit() writes synchronously, so when this returns, readStatus in another component already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus sStatus) {
		mStatus = sStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev253178.app305041.Radio44609.PlaylistManager",
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						sStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);

		bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", mStatus.name());

		if (filename != null) {
			bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			bi.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(bi);
	}

	private void broadcastSaved(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(bi);
	}

	private void broadcastLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			Intent bi = new Intent();
			bi.setAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_LOADED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", newPlaylist);
			bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

			sendBroadcast(bi);
		}

	}

	private void broadcastNotLoaded(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", mStatus.name());
		bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(bi);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent bi = new Intent();
			bi.setAction("com.mivorio.dev253178.app305041.Radio44609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
					playlist);
			bi.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID",
					playlist.getId());

			sendBroadcast(bi);
		}
	}

	/**
	 * True while the stored status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True while the stored status is LOADING or EXPANDING, so an expand counts as both loading
	 * and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	// Reads the last status persisted by setStatus()
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivorio.dev253178.app305041.Radio44609.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs
					.contains("STATUS")) {
				// Stored names come only from setStatus through name(), so valueOf finds a
				// matching constant; if the key is missing, the result stays UNKNOWN.
				result = PlaylistStatus
						.valueOf(prefs
								.getString(
										"STATUS",
										PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

}
