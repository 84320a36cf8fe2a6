/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome by broadcast. LOAD reads a saved playlist through a
 * PlaylistSerializer and rejects it when it is too old. EXPAND builds a full playlist from
 * string-array resources with a PlaylistBuilder and may then save it. SAVE writes a playlist
 * through the serializer. Every status change goes through setStatus, which also stores it in
 * private shared preferences so the static is-helpers can read it from any context. CANCEL is
 * handled in onStartCommand on the calling thread: it sets a volatile flag and cancels the current
 * serializer and builder, and the worker checks these flags around its own steps.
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

public class Radio44616_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.broadcast";
	private static final String ACTION_PREFIX = "com.mivorio.dev253178.app305041.Radio44616.PlaylistManager.action";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev253178.app305041.Radio44616.PlaylistManager";

	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
	 * starts as UNKNOWN for each new instance, while the preferences may still hold the last
	 * status of an earlier instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset here. Once it is set, any later LOAD or EXPAND handled by
	 * the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent serializer so that onStartCommand and onDestroy can cancel a running
	 * load from another thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;

	public Radio44616_PlaylistManager() {
		super("Radio44616_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load succeeds and the data is fresh. Otherwise it returns
	 * null, and every handled path has already set the status to STALE, NOT_FOUND or
	 * ERROR_LOADING. A maxAge of zero or less turns the age check off.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge) {

		String message = "loadSavedPlaylist: \"" + filename + "\", "
				+ maxAge;
		Playlist playlist = null;

		message = "Checking for playlist: " + filename;

		// The field is replaced before loading so that a CANCEL arriving during the load reaches
		// this serializer.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The clock is read before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();

				playlistSerializer.load(this, filename);

				// When the serializer reports cancelled or failed, this returns null and sets
				// the status to ERROR_LOADING.
				if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {

					message = "mPlaylistSerializer ID = "
							+ playlistSerializer.id;

					long playlistAge = now - playlistSerializer.timestamp;

					// With the default maxAge of 86400000, a timestamp 90000000 ms ago gives an
					// age above the limit, so the playlist is STALE and null is returned. A
					// timestamp in the future gives a negative age, which is also rejected.
					if (maxAge > 0
							&& (playlistAge < 0 || playlistAge > maxAge)) {
						message = "Playlist deemed stale, age: "
								+ playlistAge + "ms, rejected: "
								+ filename;
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistSerializer
								.readPlaylist(this);
						message = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);

						message = "Playlist deemed fresh, age: "
								+ playlistAge + "ms, loaded: "
								+ filename;
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException nfe) {
				message = "File not found, VAVAVOOM: " + filename;
				Log.w("PlaylistManager", message);
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING through an ERROR
	 * broadcast that has no playlist id. Otherwise the status goes SAVING, then SAVED with a
	 * PLAYLIST_SAVED broadcast that carries the filename, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist12(Playlist playlist, String filename) {

		String message = "savePlaylist(), filename: " + filename;
		message = "playlist: " + playlist;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError12(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			message = "Saving playlist to: \"" + filename
					+ "\"";

			playlistSerializer = new PlaylistSerializer(playlist);

			message = "playlist ID = " + playlist.getId();
			message = "mPlaylistSerializer ID = "
					+ playlistSerializer.id;

			if (playlistSerializer != null) {
				try {
					playlistSerializer.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls isSaving
					// already sees the save as finished.
					setStatus(PlaylistStatus.SAVED);

					message = "broadcastSaved(), status: " + this.status;
					Intent intent = new Intent();
					intent
							.setAction(BROADCAST_PREFIX
									+ ".PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent
							.putExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError12(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus from another context sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist status so that it can be read back by getStatus().

		SharedPreferences prefs = this.getSharedPreferences(
				Radio44616_PlaylistManager.SHARED_PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(
						Radio44616_PlaylistManager.SHARED_PREFS_KEY_STATUS,
						status.name());

				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra takes the current field value, so callers set the failure status before
	 * calling this. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError12(String filename, String playlistId) {

		String message = "broadcastError(), status: " + status;
		Intent intent = new Intent();
		intent.setAction(Radio44616_PlaylistManager.BROADCAST_PREFIX
				+ ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Radio44616_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also in isSaving, so both return true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio44616_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Radio44616_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the status of this object, from shared preferences.
	 * 
	 * @param context
	 *            context
	 * @return current PlaylistStatus, or {@link PlaylistStatus}.UNKNOWN if it
	 *         could not be obtained
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// If the key is absent the result stays UNKNOWN. valueOf throws if the stored string is
		// not the name of a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				Radio44616_PlaylistManager.SHARED_PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null
				&& prefs
						.contains(Radio44616_PlaylistManager.SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs
					.getString(
							Radio44616_PlaylistManager.SHARED_PREFS_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));

			String message = "got Status from prefs: " + status;
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The serializer is left alone while SAVING so that a write is not cut off. The builder is
	 * cancelled in every state where it is pending or running.
	 */
	@Override
	public void onDestroy() {

		// Do not cancel saving operations.
		if (status != PlaylistStatus.SAVING) {

			if (playlistSerializer != null) {
				if (playlistSerializer.isPending()
						|| playlistSerializer.isRunning()) {
					playlistSerializer.state = TaskState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending()
					|| playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			String message = "onHandleIntent() - action: " + action;

			if (ACTION_LOAD.equals(action)) {

				// LOAD

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError12(filename, null);
				} else {

					message = "handleLoading: \"" + filename + "\", "
							+ maxAge + ", mCancelled: " + cancelled;

					playlist = loadSavedPlaylist(filename, maxAge);

					// Cancellation is checked before the result. A playlist that loaded fine is
					// still dropped, and its FRESH status is replaced by CANCELLED_LOADING.
					if (cancelled
							|| (playlistSerializer != null && playlistSerializer
									.isCancelled())
							|| (playlistBuilder != null && playlistBuilder
									.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError12(filename, null);

					} else if (playlist != null) {

						message = "broadcastLoaded(), status: "
								+ status;

						if (playlist != null) {
							// broadcast playlist

							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PREFIX
									+ ".PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							intent1
									.putExtra(
											"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
											playlist);
							intent1
									.putExtra(
											"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(intent1);
						}
					}
					else {
						
						// Trouble loading
						message = "broadcastNotLoaded(), status: "
								+ status;
						// The status sent here is whatever loadSavedPlaylist left. It can be FRESH
						// when readPlaylist returned null.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PREFIX
								+ ".PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);

						intent1.putExtra(
										"com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS",
										status.name());
						intent1.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
								filename);
						this.sendBroadcast(intent1);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// EXPAND

				setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = (Playlist) intent
						.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError12(null, null);
				} else {
					String playlistId = inputPlaylist.getId();
					// Any resource-id extra that is missing defaults to 0.
					int fileNamesResId = intent.getIntExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set it still
					// reaches savePlaylist12, which then reports ERROR_SAVING.
					boolean saveIt = (!"".equals(filename))
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					message = "handleExpanding: \"" + filename + "\""
							+ ", mCancelled: " + cancelled;

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this intent stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError12(null, inputPlaylist.getId());
					} else if (inputPlaylist != null) {

						Resources resources = this.getResources();

						if (resources != null) {
							// The builder is stored in the field before building so that CANCEL or
							// onDestroy can cancel it in the middle of the build.
							playlistBuilder = new PlaylistBuilder(
									inputPlaylist.getId(),
									inputPlaylist.getActivityClassName());
							if (playlistBuilder != null) {

								String[] fileNames = resources
										.getStringArray(fileNamesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The four arrays are passed to addTracks in this order: file
								// names, titles, descriptions, track types.
								expandedPlaylist = playlistBuilder
										.setTitle(
												inputPlaylist
														.getTitle())
										.setCategory(
												inputPlaylist
														.getCategory())
										.setDescription(
												inputPlaylist
														.getDescription())
										.setOwner(
												inputPlaylist
														.getActivityClassName())
										.addTracks(
												fileNames,
												titles,
												descriptions,
												trackTypes)
										.build();
								message = "playlist ID = "
										+ inputPlaylist.getId()
										+ ", activityClassName = "
										+ inputPlaylist.getActivityClassName();
								message = "mPlaylistBuilder ID = "
										+ playlistBuilder.getId();
								message = "expandedPlaylist ID = "
										+ expandedPlaylist.getId()
										+ ", activityClassName = "
										+ inputPlaylist.getActivityClassName();
							}
						}
					}

					// if we were cancelled, broadcast an error
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					} else if (playlistBuilder != null
							&& playlistBuilder.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A builder cancelled during build() is reported here with the id read
						// from the input playlist.
						broadcastError12(null,
								playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored and broadcast before any save, so with saveIt the
						// status then moves on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						message = "broadcastExpanded(), status: "
								+ status;

						if (expandedPlaylist != null) {
							// broadcast playlist
							Intent intent1 = new Intent();
							intent1
									.setAction(BROADCAST_PREFIX
											+ ".PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1
									.putExtra(
											"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
											expandedPlaylist);
							intent1
									.putExtra(
											"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist
													.getId());
							sendBroadcast(intent1);
						}
						if (saveIt) {
							savePlaylist12(
									expandedPlaylist, filename);
						}
					} else {
						// Reached when there were no resources, or when the builder produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError12(null, inputPlaylist.getId());
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				// SAVE

				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = (Playlist) intent
						.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
				String filename = intent
						.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME");

				// The SAVING status set above is set again by savePlaylist12, or replaced by
				// ERROR_SAVING when the input is invalid.
				savePlaylist12(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// CANCEL is handled in onStartCommand().
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is busy with an earlier intent. The CANCEL intent is still passed to super and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			String message = "onStartCommand() - action: " + action;

			if (ACTION_CANCEL.equals(action)) {

				// CANCELLED!!

				cancelled = true;

				if (playlistSerializer != null) {
					// The serializer is cancelled by setting its state directly, while the builder
					// is cancelled through cancel().
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// stop this service if not already doing so
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
