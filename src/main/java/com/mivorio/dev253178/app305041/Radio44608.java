/*
 * Shows a fixed radio playlist, defined by resource arrays, as a list with play, pause and stop
 * controls, and drives playback through a bound audio service and an audio cache service. On
 * create it either asks a playlist manager service to load a saved JSON playlist, when the tracks
 * can be expanded, or builds the list in place; the manager's answers arrive through
 * PlaylistManagerReceiver, which installs the list and hands it to the audio service via
 * syncServicePlaylist. Services are bound and the three receivers registered in onStart and
 * released in onStop. Repeat and shuffle modes go to one shared preferences file, while list
 * scroll position and playback index go to the activity's own preferences. Track info is fetched
 * by background tasks started when dialog 3 is prepared and shown from the trackInfo fields in
 * dialog 2.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio44608 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Added to list and menu positions to turn them into playlist indexes; nothing here assigns
	 * it, so it stays 0 and the two coincide.
	 */
	private int listOffset;

	/**
	 * -1 means the theme has not been resolved yet; onCreate then asks ThemeHelper for it.
	 */
	int themeIndex = -1;
	/**
	 * When true, dialog 2 fills its fields and the track info scroll offset goes into the saved
	 * state.
	 */
	boolean showingTrackInfo;

	/**
	 * Looked up lazily and cached, because updatePlayButtons can run before or after onCreate has
	 * found them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Each receiver is non-null only while registered: onStart creates one only when the field is
	 * null, and onStop nulls it after unregistering, so a receiver is never registered twice.
	 */
	private Radio44608$AudioServiceReceiver audioServiceReceiver;
	private Radio44608$SetRingtoneReceiver setRingtoneReceiver;
	private Radio44608$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only when the refresh action is kept in the menu; null means a spinner has nowhere to go
	 * yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the tracks come from the playlist manager rather than being built in place; it
	 * also decides whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	boolean cacheBound;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection sets
	 * serviceBound does not bind again; onStop clears both flags.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Context-menu features; with these values the track menu only offers track info and Share,
	 * and the share action is removed from the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	private TextView trackTitleView;
	private ImageView artView;
	SeekBar seekBar;

	/**
	 * When null, the download and delete actions fall back to sending intents to the cache
	 * service.
	 */
	AudioCacheService audioCacheService;

	boolean serviceBound = false;
	AudioService audioService;
	Playlist playlist;
	boolean recentlyRestored = false;

	/**
	 * True means a refresh spinner is owed but the menu item did not exist when it was asked for;
	 * onCreateOptionsMenu shows it once the item is there.
	 */
	private boolean refreshInProgress;
	private boolean configRetained;

	/**
	 * Created with the activity, so the fallback tasks posted from onPrepareDialog run on the
	 * thread that created it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Mirrors the last text given to setTrackTitle, even when the view was missing; it is saved,
	 * restored and compared against the no-track string by the receiver.
	 */
	String statusText;

	// Handlers and runnables
	private ServiceConnection audioConnection = new PlayerServiceConnection2(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection22(
			this);
	/**
	 * Makes the current time text blink while playback is paused.
	 */
	ProgressIndicator progressTimer = new ProgressIndicator(
			new BlinkRunnable22(this));
	/**
	 * Posted on the time view one second after refreshPlaybackUi finds the service playing.
	 */
	Runnable positionUpdater = new ProgressUpdater22(this);

	PlaylistTask pendingOperation;

	// Saved instance state values
	String trackInfoTitle;

	/**
	 * The trackInfo strings feed dialog 2 and are saved in the instance state, so the dialog can
	 * be filled again after the activity is recreated.
	 */
	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; saved as GettingTrackInfo, and on recreation a
	 * non-null value makes the playlist load ignore the usual age limit.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cancelled and cleared in onDestroy.
	 */
	TrackInfoTask activeTask;

	/**
	 * Taken from the dialog's scroll view when the state is saved, and restored with a default of
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;

	static String getTag() {
		return "Radio44608";
	}

	/**
	 * Gives the same buttons and blinking as a Paused broadcast.
	 */
	final void showPausedState() {
		updatePlayButtons(false);
		startTimeBlinking();
	}

	private View trackInfoView;
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Priority is the activity's playlist, then the service's mode, then SEQUENTIAL; the
	 * PLAYLIST_MODE preference written by setShuffleMode is not read here, so the mode survives
	 * only while a list or the service holds it.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffle = audioService.getPlaylistMode();
			} else {
				shuffle = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * A null list view leaves everything unchanged; otherwise the first call creates the adapter
	 * and later calls only swap its playlist, so the list view keeps one adapter for the
	 * activity's life.
	 */
	void refreshList(ListView listView) {
		if (null != listView) {
			// Set the list adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio44608));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}
			// The activity's own preference file, separate from the AudioActivity file that holds
			// the modes; listIndex and listTop come from savePositionState, and both default to 0,
			// the top of the list.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// setSelectionFromTop uses the activity's list view, not the argument, so the two
				// are expected to be the same view.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * shuffle must be non-null because its name is stored; the mode goes to both the shown list
	 * and the service's list, which may be one object, so either way playback and display agree.
	 */
	private void setShuffleMode(PlaylistMode shuffle, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffle);
		}
		Playlist currentList = null;
		if (audioService != null) {
			currentList = audioService.getPlaylist();
		}
		if (currentList != null) {
			currentList.setPlaylistMode(shuffle);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// commit writes synchronously, so a following savedRepeatMode or restart sees the
				// new value.
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (null != msg && msg.length() > 0) {
			showToast(msg);
		}

	}

	/**
	 * One Toast reused for all status messages, so quick repeated toggles replace its text instead
	 * of queueing several toasts.
	 */
	private Toast statusToast = null;

	private void showToast(String msg) {
		if (null != msg && msg.length() > 0) {
			if (null == statusToast) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != statusToast) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	/**
	 * The service gets the mode through its own setter, not through its playlist, unlike
	 * setShuffleMode.
	 */
	private void setRepeatMode(RepeatMode repeat, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeat);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (null != msg && msg.length() > 0) {
			showToast(msg);
		}

	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
	 * RepeatMode name.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE",
				RepeatMode.OFF.name()));
	}

	/**
	 * The play flag counts only when this activity's list is the one playing: for example play
	 * true while the service plays another list still shows Play and hides Pause.
	 */
	void updatePlayButtons(boolean play) {
		boolean current = play && isPlayingPlaylist();

		// Show the Play button, unless we are currently playing a song from the
		// playlist
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Show the pause button, only if we are playing a song from the
		// playlist
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when either side is null or isSamePlaylist says the lists differ.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the given playlist to the audio service, keeping the position of
	// the track that is currently playing
	void syncServicePlaylist(Playlist newPlaylist) {
		// The service keeps its list when it holds a different playlist; with no list at all it
		// simply receives newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist workingList = audioService.getPlaylist();
			if (workingList != null) {
				Playlist.checkState();
				// If the service already holds newPlaylist itself, index recovery is skipped and
				// only the state is copied.
				if (workingList != newPlaylist) {
					// A different playlist means another list is playing, so newPlaylist is not
					// handed over.
					if (!workingList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If index 3 of the working list no longer holds the service's current item,
					// the item is looked up in newPlaylist, first as an item and then by uri; an
					// index of -1 leaves newPlaylist's current index as it was.
					int currentTrackIndex = workingList.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.isSame(
									workingList.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService
								.getCurrentItem();
						if (currentAudioItem != null) {
							currentTrackIndex = newPlaylist
									.indexOf(currentAudioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist
										.indexOfUri(currentAudioItem.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copies the service's state into the new list, so a paused or playing track keeps
				// its state across the swap.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Example: title Song, no album, artist A, year 1999 gives the listening_to text, then Song
	 * (A, 1999); a live stream then gets a space and its uri. With no title only the uri follows
	 * the prefix, and a null item or empty title and uri gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String info = "";
		if (null != audioItem) {
			String title = getString(R.string.listening_to);
			String trackTitle = audioItem.getTitle();
			if (null != trackTitle && trackTitle.length() > 0) {
				info = title + " " + trackTitle;
				// Append album, artist, year, etc. to information, if available
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				// Fields join with ", " in the order album, artist, year, and any empty field is
				// skipped, so no stray commas appear.
				if (hasAlbum || hasArtist || hasYear) {
					info += " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist)
							info += ", " + artist;
						if (hasYear)
							info += ", " + year;
					} else if (hasArtist) {
						info += artist;
						if (hasYear)
							info += ", " + year;
					} else if (hasYear) {
						info += year;
					}
					info += ")";
				}
				// If it's a live stream, append the stream's URI.
				if (audioItem.getType().isLiveStream()) {
					// The length check only avoids a leading space; info already holds the title
					// here, so a space is always added.
					if (info.length() > 0)
						info += " ";
					info += audioItem.getUri();
				}
			} else {
				// Without a title the uri stands alone after the prefix, and no album or stream
				// suffix is added.
				String uri = audioItem.getUri();
				if (null != uri && uri.length() > 0) {
					info = title + " " + audioItem.getUri();
				}
			}
		}
		return info;
	}

	/**
	 * Priority: the service's current track, then the highlighted playlist item, then the app
	 * name, so the shared text is never empty.
	 */
	private Intent createShareIntent() {
		String trackInfo = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			// Share currently playing song
			String trackTitle = audioService.getNowPlayingText();
			if (null != trackTitle && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				trackInfo = getString(R.string.listening_to) + " "
						+ trackTitle;
			}
			// If it's a live stream, append the stream's URI.
			AudioItem audioItem = audioService.getCurrentItem();
			if (null != audioItem && audioItem.getType().isLiveStream()) {
				if (trackInfo.length() > 0)
					trackInfo += " ";
				trackInfo += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Share currently highlighted song info
			trackInfo = buildNowPlayingText(playlist.getCurrentItem());
		}
		// Reached when the service's text was empty or the no-track string and the item was not a
		// live stream, or when the highlighted item gave no text.
		if (trackInfo.length() == 0) {
			// Fall back to sharing name of app
			String applicationName = ThemeHelper.getAppName(this, themeIndex);
			trackInfo = getString(R.string.listening_to) + " "
					+ applicationName;
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
		return intent;
	}

	/**
	 * A spinner requested before the menu exists is remembered in refreshInProgress; once it is
	 * shown on the item the flag is cleared so it is not applied twice.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later onCreateOptionsMenu does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless this activity's list is the one the service holds.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// Update Track Time and Duration
			if (audioService.hasCurrentTrack()) {
				// Update Track Title, if necessary
				if (trackTitleView == null) {
					// The title is rewritten only when the cached view is null, which playTrack
					// and onStop arrange.
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Update Position
				int position = audioService.getPosition();
				// A position of -1 means no position is known and is shown as the start.
				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				// Update Progressbar
				if (audioService.isPlaying()) {
					// The updater is posted only when the time view has been found, since it is
					// the view that schedules it.
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// Update Play button and Pause button
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * pos is a playlist index and is also used as an adapter position, which holds because
	 * listOffset is 0.
	 */
	private void playTrack(int pos) {
		if (null != playlist) {
			playlist.setCurrentIndex(pos);
		}
		AudioItem track = (AudioItem) getListAdapter().getItem(pos);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Turned off before the play request so the service does not resume something else on
			// its own.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
					pos);
			startService(intent);
			// Clearing the cached view makes refreshPlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind and refreshPlaybackUi is left
			// to the connection; otherwise the screen is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored before the view lookup, so the saved title is right even when the
	 * layout has no title view.
	 */
	void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(trackTitle);
		}
	}

	TextView currentTimeView;

	/**
	 * The view is looked up on first use and cached until onStop or a title change clears other
	 * views.
	 */
	void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Acts only once the time view is known; it forces the view visible so a blink stopped
	 * mid-cycle never leaves the time hidden.
	 */
	void stopTimeBlinking() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * Also looks the seek bar up if needed, so a Stopped broadcast can reset it before anything
	 * else has.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String fileType;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			fileType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			fileType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			fileType = getString(R.string.alarm_sound);
			break;
		default:
			// setAsSound calls this with the type it was given, so an unknown type throws before
			// any message is shown.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return fileType;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, phone able to ring; only then is SetRingtoneService started, and its result returns
	 * as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// We can read and write the media
			boolean connectedToMobileNetwork = true;
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (null != tm
							&& tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
						connectedToMobileNetwork = false;
					}
					if (!connectedToMobileNetwork
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's folder and the sound type travel as extras, so the
					// service needs no reference to this activity.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
							"com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra(
							"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the manager an unexpanded playlist description plus the resource arrays to build it
	 * from, asks it to save afterwards, and shows the refresh spinner until PLAYLIST_EXPANDED or
	 * ERROR reaches PlaylistManagerReceiver.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.EXPAND",
				null, this, Radio44608_PlaylistManager.class);
		// Repeat is built as OFF here, but the receiver replaces it with the saved repeat mode
		// when the expanded list arrives.
		Playlist expandable = new PlaylistBuilder(this)
				.setPath("Radio44608/radio_playlist_305041_253178_44608")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (expandable != null) {
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
					expandable);
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio44608_track_files);
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio44608_track_titles);
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio44608_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio44608_track_types);
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
					"Radio44608_playlist.json");
			intent.putExtra(
					"com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When no description could be built, the list is refreshed with whatever playlist is
			// already held.
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Sends the current playlist, which may still be null; the manager writes it to the same file
	 * the load reads.
	 */
	final void savePlaylist() {
		// Save the updated playlist in the background
		Intent intent = new Intent(
				"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.SAVE",
				null, this, Radio44608_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
				"Radio44608_playlist.json");
		intent.putExtra(
				"com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
				playlist);
		startService(intent);
	}

	/**
	 * Order matters: theme and player type first, then the service bindings, then the receivers,
	 * then a refresh that does nothing until a bound service holds this list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();
		// Initialize the color scheme
		ThemeHelper.applyTheme(getSupportActionBar(), themeIndex);
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the Audio Service if we are not already bound to it
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev253178.app305041.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Bind to the Audio Cache Service if we are not already bound to it
		if (!cacheBound) {
			// A cache bind is requested on every start until the connection sets cacheBound.
			Intent cacheIntent = new Intent(
					"com.mivorio.dev253178.app305041.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Register for broadcasts from the Audio Service
		if (audioServiceReceiver == null) {
			// TRACK_CHANGED is registered as well, though the receiver ignores it.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver holds this activity, so it is unregistered in onStop to drop that
			// reference.
			audioServiceReceiver = new Radio44608$AudioServiceReceiver(this);
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for broadcasts from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio44608$SetRingtoneReceiver(this);
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for broadcasts from PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio44608$PlaylistManagerReceiver(this);
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restore the saved list state
		if (listState != null) {
			// listState is set in onRestoreInstanceState and cleared here, so the list state is
			// applied once and a later resume keeps the user's scrolling.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		// Runs on every pause, so the list position and current track are stored before the
		// activity can be stopped.
		savePositionState();
		configRetained = false;
	}

	void savePositionState() {
		// Save position in list and currently playing track
		int idx = getListView().getFirstVisiblePosition();
		// The first child's top offset lets refreshList scroll back to the same pixel position; an
		// empty list stores 0.
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt("listIndex", idx);
				editor.putInt("listTop", top);
				if (null != playlist) {
					// The player state name and current index are written only when a playlist
					// exists; nothing in this class reads them back.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the updated playlist when we leave the Activity
		if (playlistExpandable && !Radio44608_PlaylistManager.isSavingOrExpanding(this)) {
			// Saved only when the manager is not already saving or expanding, so two writes of the
			// same file are not in flight at once.
			savePlaylist();
		}

		// Cancel background tasks now that the Activity has stopped
		if (null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Disconnect from the Audio Service
		if (serviceBound) {
			// Both bind flags are cleared together so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Disconnect from the Audio Cache Service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Disconnect from Receivers
		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next lookups find the views again, and refreshPlaybackUi
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		// A spinner cannot survive the stop; a running expansion shows it again on recreation
		// through onCreate.
		hideRefreshProgress();

		AdManager.onStop();
	}

	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();

		// Cancel background tasks now that the Activity has been destroyed
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		trackInfoItem = null;

		// Dispose of image drawable
		audioService = null;
		// The art view loses both drawables before its reference is dropped.
		if (null != artView) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Everything written here is read back in onCreate, except listState, which
	 * onRestoreInstanceState reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the current list state
		listState = getListView().onSaveInstanceState();
		// Also kept in the field, so onResume in the same instance can apply it.
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while dialog 2 is showing and its view exists.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The pending spinner flag is saved under its own key, so a refresh started before the
		// menu existed still shows after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the controls, wires the buttons, applies the theme, restores the saved fields, and
	 * then either starts a playlist load, builds the list in place, or waits for the manager's
	 * running job.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Hookup the music control buttons to button click listeners
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (null == musicControls) {
				// A stub that inflated nothing is hidden so it takes no space.
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up only after the stub is inflated, since they live in the
		// inflated controls.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		// Initialize the color scheme
		if (themeIndex == -1) {
			// Resolved once; a value already set is kept.
			themeIndex = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeIndex);
		}

		// Register context menu for list items
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		boolean gettingInfo = false;

		// Restore saved fields
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved item means a track info fetch was still running when the state was saved.
			gettingInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service broadcast arrives.
			if (null != statusText)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// If the manager is already loading or expanding, for example after a rotation, no new
		// request is sent and the result arrives through the receiver.
		if (!Radio44608_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio44608_track_types,
							R.array.Radio44608_track_files);
			if (playlistExpandable) {
				boolean showingOrGettingTrackInfo = showingTrackInfo || gettingInfo;
				// An expandable list keeps the refresh action so the user can expand it again.
				needRefreshAction = true;
				// Load the playlist; it may be at most one day old unless
				// track info is being shown
				long maxAge = showingOrGettingTrackInfo ? 0 : 24 * 3600000;
				Intent loadService = new Intent(
						"com.mivorio.dev253178.app305041.Radio44608.PlaylistManager.action.LOAD",
						null, this, Radio44608_PlaylistManager.class);
				loadService.putExtra(
						"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
						"Radio44608_playlist.json");
				loadService
						.putExtra(
								"com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAge);
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver start an expansion.
				startService(loadService);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown at once, with no manager request.
				PlaylistBuilder builder = new PlaylistBuilder(this)
						.setPath("Radio44608/radio_playlist_305041_253178_44608")
						.addTracks(this, R.array.Radio44608_track_files,
								R.array.Radio44608_track_titles,
								R.array.Radio44608_track_descriptions,
								R.array.Radio44608_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName());
				playlist = builder.build();
				refreshList(listView);
			}
		} else {
			// After recreation the flags come from the bundle; on a fresh start they are worked
			// out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio44608_track_types,
								R.array.Radio44608_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner again for an expansion still running, so the user sees it is not
			// finished.
			if (Radio44608_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Update the volume keys so that they adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);

		StartupHelper.init(this);
	}

	/**
	 * The share item is removed unless shareMenuEnabled is set; the refresh item stays only when
	 * needRefreshAction is set, and a spinner that was owed is shown on it here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// showRefreshProgress now finds the menu item and clears the pending flag.
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that leave handled false still pass to ThemeHelper and then to the superclass, so
	 * those can act on the same item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePositionState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// Shuffle changes here show no toast because the message is null.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Repeat items are handled only when a playlist exists; without one they fall through to
		// ThemeHelper and the superclass.
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Always shows that no current track is available, whatever is playing.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Short-circuits, so ThemeHelper and the superclass only see items this switch did not
		// handle.
		return handled || ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		// Ids 0, 2 and 3 are built here; any other id goes to the superclass.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			// Track info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's fields.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok,
							new DialogOkListener(this))
					.setOnCancelListener(new DialogCancelListener2(this))
					.create();
			break;
		case 3:
			// Progress dialog while the track info is loaded
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to LoadCancelListener, which gets this activity.
			progressDialog.setOnCancelListener(new LoadCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, with each empty section hidden; preparing
	 * dialog 3 is what starts the background fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Nothing is filled when showingTrackInfo is false or the dialog view is missing.
			if (showingTrackInfo && null != trackInfoView) {
				// Title
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (null != textView) {
					// A missing title shows the no_title string instead of leaving the field
					// blank.
					if (null == trackInfoTitle || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				// Artist
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each follow the same rule: with
				// text, the heading, divider line and text are shown; with none, all three are
				// hidden.
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (null != trackInfoDescription
						&& trackInfoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scroll the track info once it has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// Posted rather than run at once, so the scroll happens after the
							// dialog has been laid out.
							scrollView.post(new ScrollToBottomTask(this,
									scrollView));
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// A null item means nothing was selected, and the fetch is replaced by a posted toast
			// task.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams are queried by uri with InfoFetchTask; other items go through
				// TrackInfoLoader.
				if (audioItem.getType().isLiveStream()) {
					trackInfoItem = audioItem;
					TrackInfoCallback22 callback = new TrackInfoCallback22(this,
							audioItem);
					InfoFetchTask streamInfoTask = new InfoFetchTask(callback);
					activeTask = streamInfoTask;
					streamInfoTask.execute(new String[] { audioItem.getUri() });
				} else {
					// Load the track info in the background
					trackInfoItem = audioItem;
					TrackInfoLoader loader = new TrackInfoLoader(this,
							audioItem);
					// Asset items are read from the APK's assets; any other item is fetched from
					// its uri.
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(
								loader);
						activeTask = metadataLoader;
						try {
							final String fileName = audioItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder music and uri a.mp3 give music/a.mp3; a null or
							// empty folder leaves just a.mp3.
							String relativePath = folder != null
									&& !"".equals(folder) ? folder + "/"
									+ fileName : fileName;
							metadataLoader.execute(getAssets().openFd(
									relativePath));
						} catch (IOException e) {
							// When the asset cannot be opened, the task and item are cleared and
							// TrackInfoFallback is posted with the item, so the dialog still gets
							// an answer.
							e.printStackTrace();
							activeTask = null;
							trackInfoItem = null;
							if (null != handler) {
								handler.post(new TrackInfoFallback(this,
										audioItem));
							}
						}
					} else {
						// The loader task is kept in activeTask so onDestroy can cancel it.
						UrlLoadTask task = new UrlLoadTask(loader);
						activeTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				if (null != handler) {
					handler.post(new TrackInfoToastTask(this));
				}
			}
		}
	}

	/**
	 * Carries the list state from onSaveInstanceState and onRestoreInstanceState to onResume,
	 * which applies it and clears it.
	 */
	private Parcelable listState;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask3 loadTask;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the list selection
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isLoaded();
		}
	}

	/**
	 * The flag stays true only until the next onPause clears it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Item ids carry the adapter position and group ids carry the action: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm and 4 share, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// selectedIndex is a playlist index; rows beyond the playlist get no menu items.
		int selectedIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem selectedItem = playlist.getItem(selectedIndex);
			if (selectedItem != null) {
				// Add menu item to show track info dialog
				menu.setHeaderTitle(selectedItem.getTitle());
				// Track info is offered only when the row has an item; the other entries depend on
				// the feature flags.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// Context menu item for "Set as Ringtone"
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				// Context menu item for "Set as Notification Sound"
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				// Context menu item for "Set as Alarm Sound"
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				// Context menu item for "Share"
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean resultHandled = true;
		int itemId = aItem.getItemId();
		// An id of -1 is not a row position, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(aItem);
		}
		int groupId = aItem.getGroupId();
		// Converts the row position back to a playlist index, matching onCreateContextMenu.
		itemId += listOffset;
		switch (groupId) {
		case 1:
			// Set as ringtone
			if (ringtoneEnabled) {
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// Set as notification sound
			if (notificationEnabled) {
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// Set as alarm sound
			if (alarmEnabled) {
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 4:
			// Share the selected track
			if (shareEnabled) {
				Intent appShareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String info = buildNowPlayingText(audioItem);
						if (info.length() == 0) {
							// Fall back to sharing name of app
							String applicationName = ThemeHelper.getAppName(this,
									themeIndex);
							info = getString(R.string.listening_to) + " "
									+ applicationName;
						}
						appShareIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						appShareIntent.setType("text/plain");
						appShareIntent
								.putExtra(android.content.Intent.EXTRA_TEXT,
										info);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_attached_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (null != appShareIntent) {
					startActivity(appShareIntent);
				}
			}
			break;
		case 6:
			// Show the track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						trackInfoItem = audioItem;
						// Sets the item first, because preparing dialog 3 reads trackInfoItem to
						// choose and start the fetch.
						showDialog(3);
					} else {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				// Only cacheable items that are not live streams can be downloaded.
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						// Group 11 passes true as the last argument where group 12 passes false,
						// matching the AUTOPLAY extra each sends when the cache service is not
						// bound.
						audioCacheService.download(audioItem.getUri(), false, true);
					} else {
						// Cache service is not bound, send it an intent
						Intent download = new Intent(
								"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
								null, this, AudioCacheService.class);
						download.putExtra(
								"com.mivorio.dev253178.app305041.extra.FROM_URI",
								audioItem.getUri());
						download.putExtra(
								"com.mivorio.dev253178.app305041.extra.AUTOPLAY",
								true);
						startService(download);
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.download(audioItem.getUri(), false, false);
					} else {
						// Cache service is not bound, send it an intent
						Intent download = new Intent(
								"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
								null, this, AudioCacheService.class);
						download.putExtra(
								"com.mivorio.dev253178.app305041.extra.FROM_URI",
								audioItem.getUri());
						download.putExtra(
								"com.mivorio.dev253178.app305041.extra.AUTOPLAY",
								false);
						startService(download);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Cancelling needs the bound cache service; without it nothing is sent.
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
		case 14:
			playTrack(itemId);
			break;
		case 15:
			playTrack(itemId);
			break;
		case 16:
			// Pause the selected track if it is the current one
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				// Pausing applies only to the current index of the list the service is playing, so
				// another row's menu cannot pause a different track.
				audioService.refresh();
				audioService.setAutoResume(false);
				startService(new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 17:
			// Stop the selected track if it is the current one
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.refresh();
				audioService.setAutoResume(false);
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 18:
			// Remove the cached copy of the selected track
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					// The player is released before the cached file of the playing track is
					// deleted.
					audioService.releasePlayer();
					if (null != audioCacheService) {
						audioCacheService.deleteItem(
								playlist.getEntry(itemId));
					}
					refresh = true;
				} else if (null != audioCacheService) {
					audioCacheService.deleteItem(
							playlist.getEntry(itemId));
					refresh = true;
				}
				if (refresh) {
					// Rows are redrawn only when a delete was requested.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the downloaded track
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (null != audioCacheService) {
						// Group 19 deletes by uri, while group 18 deletes the playlist entry.
						audioCacheService.deleteItem(audioItem.getUri());
					} else {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
								null, this, AudioCacheService.class);
						deleteIntent.putExtra(
								"com.mivorio.dev253178.app305041.extra.FROM_URI",
								audioItem.getUri());
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			resultHandled = super.onContextItemSelected(aItem);
			break;
		}
		return resultHandled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Start playing the selected track
		int selectedIndex = position + listOffset;
		// Negative indexes are ignored; the superclass still receives the click.
		if (selectedIndex >= 0) {
			playTrack(selectedIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play the current track of the playlist
				if (audioService != null) {
					// Play always hands this activity's list to the service and sends its current
					// index, or 0 when no playlist exists.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause currently playing track
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this list is playing the service moves to the previous track; otherwise
				// only the highlighted row moves.
				if (isPlayingPlaylist()) {
					Intent previousIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// Moves the highlight manually without starting playback.
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The toggle reads the mode from the lists via getShuffleMode and shows a toast
				// with the new state.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							"Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
				// preference rather than the playlist's own mode.
				switch (savedRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							"Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							"Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
