/*
 * A list activity that shows a radio playlist built from resource arrays, plays its tracks through
 * a bound AudioService, and mirrors playback state in play and pause buttons, a time view, a seek
 * bar and a title. onCreate either asks the playlist manager service to load a saved copy (when
 * the tracks are expandable) or builds the playlist directly. Results come back as broadcasts to
 * receivers that onStart registers and onStop removes, alongside the audio and cache service
 * bindings. The playlist field is shared by the activity, its receivers and the service;
 * applyRepeatAndPlaylistMode hands a newly loaded playlist to the service while keeping the
 * service's current track. Shuffle and repeat modes are kept in a named preferences file, and the
 * list scroll position in the activity's own preferences. Long-pressing a row opens a context menu
 * offering track info shown in dialogs, sharing, and setting the track as a ringtone or other
 * sound.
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

public class Radio44645 extends SherlockListActivity
implements View.OnClickListener {
	int themeId = -1; // -1 until a theme has been chosen for this activity
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position goes to
	 * getPreferences(0) instead.
	 */
	final static String PREFS_FILENAME = "com.mivorio.dev253178.app305041.AudioActivity";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_CONFIRM_QUIT = 0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the row position, so each value must stay distinct.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_SOUND = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_DELETE_FROM_CACHE = 13;
	private final static int MENU_GROUP_PLAY = 14;
	private final static int MENU_GROUP_REPLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_CACHE = 18;
	private final static int MENU_GROUP_DELETE = 19;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved only while it is showing and restored in
	 * onCreate (0 when absent).
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings survive recreation through the instance state; onPrepareDialog hides
	 * each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem; // Not null means we're currently tracking info (retrieving or displaying).
	boolean showingTrackInfo; // Keep track of whether showing, so we don't show unless we have data for the dialog.
	private Radio44645$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private SeedLoadTask seedLoadTask;
	/**
	 * Result of Playlist.isExpandable on the track resources. It decides between loading and
	 * building in onCreate and whether onStop saves the playlist, and it is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Tracks the cache service binding: onStart binds only while it is false, and onStop unbinds
	 * and clears it.
	 */
	boolean serviceActive;
	/**
	 * While false, onCreateOptionsMenu removes the share action item.
	 */
	private boolean shareMenuEnabled = false;
	/**
	 * Decides whether the options menu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean trackInfoEnabled = false;
	/**
	 * Added to adapter positions to turn them into playlist indices in click and context menu
	 * handling.
	 */
	private int listOffset;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Pending flag: set when showRefreshProgress runs before the menu exists, so
	 * onCreateOptionsMenu can show the spinner later.
	 */
	private boolean refreshInProgress;
	/**
	 * List view state taken from the restored bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	static String getTag() {
		return "Radio44645";
	}

	/**
	 * Clearing trackInfoItem ends the track info flow, so onSaveInstanceState stops saving it and
	 * a recreated activity will not treat the dialog as showing.
	 */
	final void dismissTrackInfoTask() {
		currentTask = null;
		trackInfoItem = null;
	}

	/**
	 * Same UI as the receiver's Paused branch: the play button is shown and the progress indicator
	 * is started.
	 */
	final void showPausedState() {
		updatePlayButtons(false);
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Builds share text from an item's metadata. With a title, the non-empty album, artist and
	 * year follow in parentheses, joined by ", "; for example title "Song", no album, artist "A"
	 * and year "1999" give "<listening_to> Song (A, 1999)". Without a title, the URI is used
	 * instead. An item that is null or has neither title nor URI yields "".
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String listeningTo = getString(R.string.listening_to);
			String trackTitle = audioItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				result = listeningTo + " " + trackTitle;

				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of album, artist or year is
				// present.
				if (haveAlbum || haveArtist || haveYear) {
					result += " (";
					if (haveAlbum) {
						result += album;
						if (haveArtist) {
							result += ", " + artist;
						}
						if (haveYear) {
							result += ", " + year;
						}
					}
					else if (haveArtist) {
						result += artist;
						if (haveYear) {
							result += ", " + year;
						}
					}
					else if (haveYear) {
						result += year;
					}

					result += ")";
				}

				// The URI is appended only in the titled branch; an untitled item already shows
				// its URI.
				if (audioItem.shouldShareUri()) {
					if (result.length() > 0) {
						result += " ";
					}

					result += audioItem.getUri(); // Append URI
				}
			}
			else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					result = listeningTo + " " + audioItem.getUri();
				}
			}
		}

		return result;
	}

	/**
	 * The first call creates the adapter; later calls only swap in the current playlist. Either
	 * way the scroll position saved by savePosition is then restored. A null list view does
	 * nothing.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44645));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences uiState = getPreferences(0);
			if (uiState != null) {
				int listIndex = uiState.getInt("listIndex", 0);
				int listTop = uiState.getInt("listTop", 0);
				// Positions the activity's own list view, falling back to index 0 and offset 0
				// when nothing was saved.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	// True if the track with this URI has a cached file on storage.
	boolean isCached(String uri) {
		// Maps the URI to the cache service's file path and checks that a file exists there. It
		// returns false without a bound cache service or for a null or empty URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The button and text views are looked up lazily on first use and may be cleared to force a
	 * fresh lookup.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView currentTimeView;
	/**
	 * Cleared in onStop; the receiver's Stopped branch looks it up again.
	 */
	SeekBar seekBar;
	/**
	 * Cleared in onStop and playTrack so the next update finds it, and updatePlaybackUi sets the
	 * title only while it is null.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	PlaylistTask pendingTask;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists. It is saved in the
	 * instance state and compared with no_track by the receivers.
	 */
	String statusText;

	/**
	 * Sends the item at itemNumber to SetRingtoneService with the playlist folder and the
	 * RingtoneManager type. Storage must be mounted, the index valid, and the item not a live
	 * stream, and ringtones also need a device with phone hardware. getSoundTypeName throws for
	 * any other type, but only on the paths that build a message with it.
	 */
	private void setAsSound(int itemNumber, int type) {
		// Try to set selected track as ringtone, notification sound, or alarm sound.

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemNumber)) {
					audioItem = playlist.getItem(itemNumber);
				}

				if (audioItem != null) {

					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(Radio44645.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						audioItem = null;
					}
					else {
						// Check whether the device has no phone (wifi only)
						boolean onWifi = false;
						// Without a TelephonyManager, onWifi stays false and the ringtone is
						// allowed.
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								// Device without phone, e.g. wifi-only tablet, so assume we're on wifi
								onWifi = true;
							}
							else {
								// Device with phone, so assume it isn't on wifi
								onWifi = false;
							}
						}

						// Only ringtones are refused on phone-less devices; notification and alarm
						// sounds still go ahead.
						if (onWifi && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							audioItem = null;
						}
					}

					if (audioItem != null) {
						// The outcome arrives later as a broadcast to
						// Radio44645$SetRingtoneReceiver.
						Intent intent = new Intent(Radio44645.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Radio44645.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be a
	 * different object, then stores the mode name. A null or empty message shows no toast.
	 */
	private void applyPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}

		SharedPreferences uiState = getSharedPreferences(PREFS_FILENAME, 0);
		if (uiState != null) {
			SharedPreferences.Editor editor = uiState.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the service first, then the playlist, then stores the name that savedRepeatMode
	 * reads back, so the repeat button cycle follows the stored value.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences uiState = getSharedPreferences(PREFS_FILENAME, 0);
		if (uiState != null) {
			SharedPreferences.Editor editor = uiState.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	final RepeatMode savedRepeatMode() {
		// Defaults to OFF when nothing is stored. valueOf throws if the stored text is not a
		// RepeatMode name.
		return RepeatMode.valueOf(getSharedPreferences(PREFS_FILENAME, 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * A single Toast is reused so rapid toggles replace the text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the argument is true and the service is playing this
	 * activity's playlist; otherwise the play button shows. For example, true while the service
	 * plays another playlist still shows play.
	 */
	void updatePlayButtons(boolean buffering) {
		boolean playingPlaylist = buffering && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Checked for null before each use; onDestroy clears it.
	 */
	AudioService audioService;
	private Radio44645$AudioServiceReceiver audioReceiver;

	/**
	 * Makes itemNumber the playlist's current index, hands the playlist to the service, turns off
	 * auto-resume, and starts the service's play action with the track index. It binds if the
	 * service is not bound yet; otherwise it refreshes the UI at once.
	 */
	private void playTrack(final int itemNumber) {
		if (playlist != null) {
			// Tell the playlist which track to start playing.
			playlist.setCurrentIndex(itemNumber);
		}

		// The list adapter must already exist (refreshList creates it). With no track or no
		// service, nothing starts, but the playlist's current index has already moved.
		AudioItem track = (AudioItem)getListAdapter().getItem(itemNumber);
		if (track != null && audioService != null) {
			// Set the track index to the selected item
			audioService.setPlaylist(playlist);
			// set the ready state so we can play with play()
			audioService.refresh();
			// Clear the completion flag, since we've been told which track to play.
			audioService.setAutoResume(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", itemNumber);
			startService(serviceIntent);
			trackTitleView = null; // Look up the title view again on the next update.
			// bindRequested stops onStart from issuing a second bind while this one is pending.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Does nothing when the layout has no time view.
	 */
	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		// Only the three RingtoneManager types have names; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * statusText is set before the view check, so the title survives recreation even when no view
	 * is present.
	 */
	void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sends the playlist manager an EXPAND request with a descriptor playlist (fixed path and
	 * owner, repeat off, the current playlist mode), the four resource array ids, the file name,
	 * and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR at
	 * Radio44645$PlaylistManagerReceiver.
	 */
	final void expandPlaylist() {
		// Ask the playlist manager to expand the playlist in the background.
		String playlistId = "Radio44645/radio_playlist_305041_253178_44645";
		Intent expandIntent = new Intent("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.EXPAND", null, this, Radio44645_PlaylistManager.class);
		Playlist loadedPlaylist = new PlaylistBuilder(this)
				.setPath(playlistId)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
		if (loadedPlaylist != null) {
			expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
		}
		else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshList(getListView());
			return;
		}

		expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44645_track_files);
		expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44645_track_titles);
		expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44645_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44645_track_types);
		expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44645_playlist.json");
		expandIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		// Shown after the service is started; the playlist receiver hides it on PLAYLIST_EXPANDED
		// or ERROR_EXPANDING.
		showRefreshProgress();
	}

	/**
	 * Order of preference: the activity's playlist, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			// Try to get the playlist mode from the list
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first visible row and its top pixel offset (0 when the list has no children),
	 * plus the playlist's player state and current track. refreshList reads the two list values
	 * back.
	 */
	private void savePosition() {
		// Save the current scroll position in the list.
		int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int listTop =  topView == null ? 0 : topView.getTop();

		SharedPreferences uiState = getPreferences(0);
		if (uiState != null) {
			SharedPreferences.Editor editor = uiState.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Stopped by the audio receiver when playback is preparing, playing or stopped, and started
	 * when it is paused.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnableAlt(this));
	/**
	 * Created with the activity on the main thread; onPrepareDialog uses it to post error reports
	 * instead of raising them inside dialog preparation.
	 */
	private final Handler handler = new Handler();

	/**
	 * Compares with isSamePlaylist rather than ==, and returns false until both the service and a
	 * playlist exist.
	 */
	final boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(playingPlaylist);
		}
		else {
			return false;
		}
	}

	// Hand the given playlist to the service, keeping the service's current track and state.
	void applyRepeatAndPlaylistMode(Playlist newPlaylist) {
		// With no service or a null new playlist, nothing happens. When the service has no
		// playlist, the new one is handed over without any index sync.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != newPlaylist) {
					// A different playlist returns early, so the service keeps playing its own
					// list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise the now-playing item is looked up in the new playlist, first
					// as an item and then by URI. For example, index 3 with the current track now
					// at position 5 becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								index = newPlaylist.indexOfUri(nowPlaying.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 leaves the new playlist's own current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Runs for the same object as well, so the list always shows the service's
				// playback state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * updatePlaybackUi posts this one second later while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater3(this);

	// Build a share intent describing the current track
	final private Intent createShareIntent() {
		AudioService audioServiceCopy = audioService;
		Playlist playlistCopy = playlist;
		String musicText = ""; // Should get overwritten

		if (audioServiceCopy != null && audioServiceCopy.hasCurrentTrack()) {
			String trackTitle = audioServiceCopy.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				musicText = getString(R.string.listening_to) + " " + trackTitle;
			}

			AudioItem nowPlaying = audioServiceCopy.getCurrentItem();
			if (nowPlaying != null && nowPlaying.shouldShareUri()) {
				if (musicText.length() > 0) {
					musicText += " ";
				}

				musicText += nowPlaying.getUri(); // Append URI
			}
		}
		else if (playlistCopy != null && playlistCopy.getCurrentIndex() != -1) {
			AudioItem currentTrack = playlistCopy.getCurrentItem();
			musicText = getNowPlayingText(currentTrack);
		}

		if (musicText.length() == 0) {
			String themeTitle = ThemeHelper.getAppName(this, themeId);
			musicText = getString(R.string.listening_to) + " " + themeTitle;
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, musicText);
		return share;
	}

	/**
	 * With the menu item present, the spinner is set and the pending flag cleared. Otherwise the
	 * flag is set so onCreateOptionsMenu shows the spinner once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service is playing this activity's playlist. Position -1 shows
	 * "0:00". Each call while playing posts progressUpdater with a one second delay.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// Update State
			if (audioService.hasCurrentTrack()) {
				// The title is only set here after trackTitleView has been cleared by playTrack or
				// onStop.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int duration = audioService.getPosition();
				if (duration != -1) {
					String durationString = TimeFormat.format(duration);
					setCurrentTime(durationString);
				}
				else {
					setCurrentTime("0:00");
				}
				boolean playing = audioService.isPlaying();
				if (playing && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTime("0:00");
			}

			// Update buttons
			boolean playing = audioService.isPlaying();
			// Button state follows isPlaying, so preparing or paused shows the play button here.
			updatePlayButtons(playing);
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the shared JSON file; the
	 * PLAYLIST_SAVED reply needs no action in the receiver.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.SAVE", null, this, Radio44645_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44645_playlist.json");
		saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		this.startService(saveIntent);
	}

	private ServiceConnection audioConnection = new AudioServiceConnectionAlt(this);
	Playlist playlist;
	private Radio44645$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each flag is checked both when building the context menu and when handling a choice; of
	 * these, only sharing starts out enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
	AudioCacheService audioCacheService;
	/**
	 * serviceBound and bindRequested are reset together in onStop, and only when the service was
	 * bound.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in onPrepareDialog for the track info fetch, cancelled in onDestroy.
	 */
	TrackInfoTask currentTask;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Ad handling runs before the default back action finishes the activity.
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Previous and next go to the service only while it plays this
	 * playlist; otherwise they just move the playlist cursor and redraw the list. Shuffle flips
	 * between SEQUENTIAL and SHUFFLE (any other mode becomes SEQUENTIAL). Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back, starting from the stored value.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the track index to the selected item
					audioService.setPlaylist(playlist);
					// set the ready state so we can play with play()
					audioService.refresh();
					final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, the play request asks for track 0.
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// isPlayingPlaylist being true implies audioService is non-null.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode thePlaylistMode = getPlaylistMode();
				if (thePlaylistMode == PlaylistMode.SEQUENTIAL) {
					applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = savedRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean used;

		int pos = item.getItemId();
		if (pos != -1) {
			pos = pos + listOffset;
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE: {
				if (ringtoneAllowed) {
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case MENU_GROUP_SOUND: {
				if (notificationAllowed) {
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case MENU_GROUP_ALARM: {
				if (alarmAllowed) {
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			case MENU_GROUP_SHARE: {
				if (shareAllowed) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							// An item with no title or URI is shared as "<listening_to> <app
							// name>".
							if (shareText.length() == 0) {
								String themeTitle = ThemeHelper.getAppName(this, themeId);
								shareText = getString(R.string.listening_to) + " " + themeTitle;
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
			}
			break;

			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						audioItem.getType().isLiveStream();
						// Storing the item before showDialog lets onPrepareDialog pick it up and
						// start the matching fetch task.
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			}
			break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				// Download-and-play and plain download accept only cacheable, non-live items. They
				// use the bound cache service when present, and otherwise start AudioCacheService
				// with a DOWNLOAD intent whose AUTOPLAY extra differs between the two groups.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, true);
						}
						else {
							Intent urlIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							urlIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selectedItem.getUri());
							urlIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
							startService(urlIntent);
						}
					}
				}
			}
			break;

			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, false);
						}
						else {
							Intent urlIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							urlIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selectedItem.getUri());
							urlIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
							startService(urlIntent);
						}
					}
				}
			}
			break;

			case MENU_GROUP_DELETE_FROM_CACHE: {
				// Needs both a playlist and a bound cache service; the item's URI is passed to
				// cancelDownload.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
			}
			break;

			case MENU_GROUP_PLAY: {
				playTrack(pos);
			}
			break;

			case MENU_GROUP_REPLAY: {
				playTrack(pos);
			}
			break;

			case MENU_GROUP_PAUSE:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_CACHE: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing track, auto-resume is turned off and the player released
					// before the cached entry is deleted. That path marks the list changed even
					// without a cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playlist.getEntry(pos));
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.deleteItem(playlist.getEntry(pos));
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							// Deletes by URI, while the cache group passes the playlist entry;
							// without a bound service, a DELETE intent is sent instead.
							audioCacheService.deleteItem(selectedItem.getUri());
						}
						else {
							Intent urlIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							urlIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selectedItem.getUri());
							startService(urlIntent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
			}
			used = true;
		}
		else {
			used = super.onContextItemSelected(item);
		}

		return used;
	}

	/**
	 * Inflates the radio controls, wires the play, pause and stop buttons, applies the theme, and
	 * restores saved state. It then gets the playlist in one of three ways: wait for a load
	 * already in progress, ask the manager to load a saved copy, or build the playlist from
	 * resources. Services and receivers are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the radio controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated controls keep the ids from their own layout.
			stub.setInflatedId(-1);
			View infView = stub.inflate();
			if (infView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// -1 marks a theme not yet chosen, so the theme is picked only once per instance.
		if (themeId == -1) {
			// Pick a theme for a new activity
			themeId = ThemeHelper.getThemeId(this);
		}

		// Apply the theme to the action bar
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeId);
		}

		ListView listView = getListView();

		// Register the list for long-press context menus
		registerForContextMenu(listView);

		boolean wasShowing = false;
		if (savedInstanceState != null) {
			// wasShowing also turns true when a track info fetch was in progress, because the
			// saved item is present.
			wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowing;
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so onCreateOptionsMenu can show the spinner again once the menu exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A load already running is not started again. Only a fresh start recomputes the flags,
		// and the spinner is shown only while an expansion is running.
		if (Radio44645_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio44645_track_types, R.array.Radio44645_track_files);
			if (Radio44645_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44645_track_types, R.array.Radio44645_track_files);
			if (playlistExpandable) {
				// Expandable, so ask the playlist manager to load the playlist
				needRefreshAction = true;

				// A maximum age of 1000*60*60*24 = 86,400,000 ms (one day) is sent normally, and 0
				// when track info is being restored.
				long maxAge = 0L;
				if (!wasShowing) {
					maxAge = 1000L * 60L * 60L * 24; // One day
				}

				Intent loadIntent = new Intent("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.action.LOAD", null, this, Radio44645_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44645_playlist.json");
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				// Non-expandable tracks are built straight from the four resource arrays and shown
				// at once, with no manager round trip.
				playlist = new PlaylistBuilder(this).setPath("Radio44645/radio_playlist_305041_253178_44645").addTracks(this, R.array.Radio44645_track_files, R.array.Radio44645_track_titles, R.array.Radio44645_track_descriptions, R.array.Radio44645_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
				refreshList(listView);
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		Tracker.start(this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Since we're using a cached list, the actual position is the current position
		// plus the list window offset
		int pos = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_CONFIRM_QUIT: {
			result = DialogFactory.create(this);
		}
		break;
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		}
		break;
		case DIALOG_TRACK_INFO: {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new OkClickListener(this))
			.setOnCancelListener(new CancelClickListener(this))
			.create();
		}
		break;
		default:
			result = super.onCreateDialog(id);
		break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add the default options menu
		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		AdManager.onDestroy();

		super.onDestroy();
		AudioService audioServiceCopy = audioService;
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// NOTE: The current cached list window starts at position listOffset.
		//       This offset must be added to the position before the track
		//       is played.
		int itemNumber = position + listOffset;

		// Make sure the index is in range
		if (itemNumber >= 0) {
			playTrack(itemNumber);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				// stop playback
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
		}
		break;

		case R.id.refresh: {
			// The scroll position is saved first so refreshList can restore it when
			// PLAYLIST_EXPANDED arrives.
			savePosition();
			expandPlaylist();
			result = true;
		}
		break;

		case R.id.share: {
			startActivity(createShareIntent());
			result = true;
		}
		break;

		case R.id.shuffle_mode_on: {
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
		}
		break;

		case R.id.shuffle_mode_off: {
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		}
		break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		}
		break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		break;

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		break;

		case R.id.goto_current_track: {
			if (playlist != null) {
				AudioService audioServiceCopy = audioService;
			}

			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			result = true;
		}
		break;
		}

		return result || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		AdManager.prepare();
		AdManager.onPause();
		super.onPause();

		// Save the track position in the list,
		// since onSaveInstanceState() is not always called.
		savePosition();

		// Cleared on every pause; only onRetainNonConfigurationInstance sets it.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll the view once it has been laid out
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollToEnd(this, scrollView));
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams are queried by URI with InfoFetchTask. Assets are read through an
				// asset file descriptor with MetadataLoader, and any other item by URI with
				// UrlLoadTask.
				if (audioItem.getType().isLiveStream()) {
					trackInfoItem = audioItem;
					InfoCallbackAlt infoCallback = new InfoCallbackAlt(this, audioItem);
					InfoFetchTask infoFetchTask = new InfoFetchTask(infoCallback);

					currentTask = infoFetchTask;
					infoFetchTask.execute(audioItem.getUri());
				}
				else {
					trackInfoItem = audioItem;
					MetadataCallback metadataCallback = new MetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
						currentTask = metadataLoader;
						try {
							String filename = audioItem.getUri();
							String playlistFolder = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder is prefixed to the asset name, so folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filename = playlistFolder + "/" + filename;
							}
							metadataLoader.execute(getAssets().openFd(filename));
						} catch (IOException ie) {
							ie.printStackTrace();

							final AudioItem item = audioItem;
							// On failure the task and item are cleared before the error is posted,
							// so the flow is treated as ended.
							currentTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new ErrorPoster(this, item));
							}
						}
					}
					else {
						UrlLoadTask urlLoadTask = new UrlLoadTask(metadataCallback);
						currentTask = urlLoadTask;
						urlLoadTask.execute(audioItem.getUri());
					}
				}
			}
			else if (handler != null) {
				// With no item to fetch, a NoItemPoster is posted instead of starting any task.
				handler.post(new NoItemPoster(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.isLoaded();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// At this point ListView is already restored,
		// so have to directly access our listState here,
		// to avoid conflicting with ListView internals.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Applied after the list has been rebuilt and then cleared, so later resumes keep the
		// user's scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdManager.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list position and the track info state,
		// so they can be restored when the activity is recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Saved only while a fetch or display is active; onCreate treats its presence as a dialog
		// that was showing.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdManager.isEnabled();

		// Update colors for action bar and labels
		final ActionBar actionBar = this.getSupportActionBar();
		ThemeHelper.applyTheme(actionBar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent activateIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
			// Same player type value that the play button sends.
			activateIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(activateIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!serviceActive) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio44645$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio44645$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44645.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio44645$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio44645_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (seedLoadTask != null) {
			seedLoadTask.cancel(true);
			seedLoadTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceActive) {
			unbindService(cacheConnection);
			serviceActive = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are found again lazily by later updates.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdManager.onStop();
	}

	@Override
	protected void onUserLeaveHint () {
		AudioService audioServiceCopy = audioService;
	}
}
