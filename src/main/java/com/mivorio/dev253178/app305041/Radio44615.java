/*
 * Runs the radio playlist screen: it shows a track list that is either built from resource arrays
 * or loaded and expanded by the playlist manager service, and drives an AudioService for playback
 * and an AudioCacheService for downloads. onStart binds both services and registers three
 * broadcast receivers that write back into this activity's package-visible fields; onStop undoes
 * each of these and saves an expandable playlist. Buttons, list taps and menus become
 * start-service intents carrying a track index, and state coming back is shown through
 * refreshPlaybackState and the receivers. Repeat and shuffle modes are applied to both the
 * activity's and the service's playlist and stored in shared preferences.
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
import android.content.res.AssetFileDescriptor;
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

public class Radio44615 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Given to PlaylistBuilder both in onCreate and in expandPlaylist, so the built-in and the
	 * expanded playlist share one path.
	 */
	static final String PLAYLIST_CACHE_KEY = "Radio44615/radio_playlist_305041_253178_44615";
	/**
	 * File name sent with the LOAD, SAVE and EXPAND requests to the playlist manager.
	 */
	static final String PLAYLIST_FILENAME = "Radio44615_playlist.json";
	/**
	 * PLAYER_STATE, CURRENT_TRACK, LIST_INDEX and LIST_TOP go into this activity's getPreferences
	 * file through saveListPosition; REPEAT_MODE and PLAYLIST_MODE go into the named AudioActivity
	 * preferences file.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	/**
	 * Bundle key for the list view's own saved scroll state.
	 */
	private static final String LIST_STATE = "listState";
	
	// Dialog IDs
	private static final int QUEUE_ERROR = 0;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * fills it on every show.
	 */
	private static final int TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;
	
	// Identifiers for context menu items
	private static final int GROUP_SET_AS_RINGTONE = Menu.NONE + 1;
	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected, while the item
	 * id carries the list position.
	 */
	private static final int GROUP_SET_AS_NOTIFICATION_SOUND = Menu.NONE + 2;
	private static final int GROUP_SET_AS_ALARM_SOUND = Menu.NONE + 3;
	private static final int GROUP_NOW_PLAYING_SHARE = Menu.NONE + 4;
	private static final int GROUP_TRACK_INFO = Menu.NONE + 6;
	private static final int GROUP_CACHE_AND_PLAY = Menu.NONE + 11;
	private static final int GROUP_DOWNLOAD_TO_CACHE = Menu.NONE + 12;
	private static final int GROUP_CLEAR_FROM_CACHE = Menu.NONE + 13;
	private static final int GROUP_PLAY_FROM_BEGINNING = Menu.NONE + 14;
	private static final int GROUP_StartPlaying = Menu.NONE + 15;
	private static final int GROUP_PAUSE = Menu.NONE + 16;
	private static final int GROUP_STOP = Menu.NONE + 17;
	private static final int GROUP_CANCEL_DOWNLOAD_AND_CLEAR_FROM_CACHE = Menu.NONE + 18;
	private static final int GROUP_CLEAR_FROM_CACHE2 = Menu.NONE + 19;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	SeekBar seekBar;
	/**
	 * Set by onRestoreInstanceState and applied once in onResume, which then clears it.
	 */
	private Parcelable listState;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it later; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it follows playlistExpandable.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;

	/**
	 * Last text passed to setTrackTitle, kept even without a title view, saved in the instance
	 * state and compared against the no-track string by the receivers.
	 */
	String statusText;
	/**
	 * -1 means the theme id has not been read yet; onCreate fills it.
	 */
	int themeColor = -1;
	private Toast toast = null;
	/**
	 * Cleared in onStop after unbinding the cache service; onStart binds that service only while
	 * this is false.
	 */
	boolean cacheAvailable;
	Playlist playlist;
	/**
	 * bound is read before binding and unbinding; bindRequested keeps onStart and playTrack from
	 * binding a second time while a bind is pending. onStop clears both.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	AudioService audioService;
	private PlayerType streamType = PlayerType.STREAM;
	boolean interactive = false;
	/**
	 * Whether the playlist is loaded and expanded through the manager service rather than built in
	 * place; drives loading in onCreate and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Each flag gates both adding a context menu entry and acting on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;

	/**
	 * Set true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * Used by onPrepareDialog to post result runnables so they run after the dialog preparation
	 * returns.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; non-null while a fetch is pending and saved in the
	 * instance state, so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private ServiceConnection audioServiceConnection = new Radio44615PlaybackConnection(this);
	private ServiceConnection secondaryConnection = new Radio44615CacheConnection(this);
	AudioCacheService audioCacheService;
	/**
	 * Background fetch for the track info dialog; kept so onDestroy can cancel it.
	 */
	TrackInfoTask pendingLoader;
	PlaylistTask pendingAction;
	private Radio44615CacheSyncTask pendingTask;
	/**
	 * Driven by startTimeBlinking and stopTimeBlinking.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new Radio44615BlinkRunnable(this));
	TextView timeView;
	private ImageView albumArtView;
	/**
	 * Added to adapter positions to get playlist indices; it is never assigned in this class, so
	 * it stays 0 and list position equals playlist index.
	 */
	private int listOffset;
	private Radio44615$AudioServiceReceiver audioServiceReceiver;
	private Radio44615$SetRingtoneReceiver setRingtoneReceiver;
	private Radio44615$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Builds share text for one item: the listening-to prefix, the title, then album, artist and
	 * year in parentheses joined by commas, then the URI when shouldShareUri allows it. Example:
	 * title "Song", no album, artist "Band", year "1999" gives prefix + " Song (Band, 1999)".
	 * Without a title, the prefix is followed by the URI instead. A null item, or one with neither
	 * title nor URI, gives an empty string, which the callers replace with the app name.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String remainder;
		String nowPlaying = "";

		if (trackInfo != null) {
			remainder = getString(R.string.listening_to);

			String name = trackInfo.getTitle();
			if (name != null && name.length() > 0) {
				nowPlaying = remainder + " " + name;

				String album = trackInfo.getAlbum();
				String artist = trackInfo.getArtist();
				String year = trackInfo.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				
				if (trackInfo.shouldShareUri()) {
					remainder = trackInfo.getUri();
					if (nowPlaying.length() > 0) {
						remainder = " " + remainder;
					}
					nowPlaying += remainder;
				}
			} else {
				// The URI is only checked for emptiness here; the prefix then replaces it in
				// remainder.
				remainder = trackInfo.getUri();
				if (remainder != null && remainder.length() > 0) {
					remainder = getString(R.string.listening_to);
					nowPlaying = remainder + " " + trackInfo.getUri();
				}
			}
		}

		return nowPlaying;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream and, for ringtones only, that the device has a phone;
	 * then hands the item, the playlist folder and the type to SetRingtoneService. Each failed
	 * check shows its own toast. getTypeLabel throws for anything but the three RingtoneManager
	 * types, so only those may be passed.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem trackInfo = null;
			if (playlist.isValidIndex(position)) {
				trackInfo = playlist.getItem(position);
			}

			if (trackInfo != null) {
				boolean liveStream = trackInfo.getType().isLiveStream();
				if (liveStream) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show(); 
				} else {
					TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as a phone being present; only
					// PHONE_TYPE_NONE blocks ringtones, while notification and alarm sounds are
					// still allowed.
					boolean mobileAvailable = !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
					if (!mobileAvailable && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); 
					} else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", trackInfo);
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show(); 
		}
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so the list keeps
	 * one adapter across loads. It then scrolls to the row index and pixel offset stored by
	 * saveListPosition, defaulting to the top. A null list view does nothing.
	 */
	void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44615));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				int index = settings.getInt(LIST_INDEX, 0);
				int top = settings.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist separately, since
	 * they can be different objects, then stores its name under PLAYLIST_MODE. getPlaylistMode
	 * reads the playlist, not this stored value. A null or empty message shows no toast, which the
	 * options menu uses.
	 */
	private void setPlaylistMode(PlaylistMode type, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(type);
		}

		Playlist controlledPlaylist = null;
		if (audioService != null) {
			controlledPlaylist = audioService.getPlaylist();
		}

		if (controlledPlaylist != null) {
			controlledPlaylist.setPlaylistMode(type);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, type.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode directly and the activity's playlist separately, then the name is
	 * stored; getRepeatMode reads this stored value, so the repeat cycle in onClick depends on the
	 * save. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode type, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(type);
		}

		if (playlist != null) {
			playlist.setRepeatMode(type);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, type.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so rapid taps replace its text instead of queueing
	 * new toasts.
	 */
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
	 * Pause is shown and play hidden only when playing is true and the service holds this
	 * activity's playlist; otherwise play is shown. Example: the service is playing another
	 * screen's playlist, so play stays visible. Each button is looked up if it was not found
	 * earlier.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean show = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Makes position the playlist's current index, gives the playlist to the service and sends the
	 * play action with that index. Nothing is sent without a bound service or an adapter item at
	 * that position. Without a bind yet, the same intent is used to bind; otherwise the controls
	 * refresh at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem trackInfo = (AudioItem) getListAdapter().getItem(position);
		if (trackInfo != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio44615.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
			startService(intent);
			// refreshPlaybackState sets the title only while trackTitleView is null, so dropping
			// the cached view makes it write the new track's text.
			trackTitleView = null;

			if (!bound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	// Carries the service's current track over to a newly loaded or expanded playlist.
	void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens; when the service had no playlist,
		// the new one is simply handed over. Otherwise the index comes from the old playlist when
		// its current item still matches the service's current item, and is otherwise searched for
		// in the new playlist; -1 or an index outside the new playlist leaves its current index as
		// it was.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Starts a comparison pass before the isSamePlaylist checks below.
				Playlist.checkState();
				// If the service already holds newPlaylist itself, the index mapping is
				// skipped and only the state is copied. A service playlist that is not the same
				// playlist leaves the service untouched.
				if (currentPlaylist != newPlaylist) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// Example: the old playlist says index 4 but the service's current item is a
					// different one, so that item is searched for in the new playlist instead.
					if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								// Used only when indexOf finds no match for the item.
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied even when the service already holds newPlaylist itself.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// refresh follows each setPlaylist here, as it does everywhere else in the class.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * The clock view is looked up lazily; without it the text is dropped.
	 */
	void setElapsedTime(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	/**
	 * statusText is updated even when the view is missing, so the saved and compared text always
	 * matches the last request.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reads the stored name and defaults to OFF when nothing has been stored yet.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString(REPEAT_MODE, RepeatMode.OFF.name()));
	}
	
	/**
	 * Builds a playlist template with no tracks, the shared cache path, automatic expansion, the
	 * current shuffle mode and repeat OFF, and asks the manager to fill it from the four resource
	 * arrays and save the result. The receiver later re-applies the stored repeat mode. The
	 * refresh spinner starts here; if the builder yields null, a toast is shown and the current
	 * playlist is redrawn instead.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.EXPAND", null, this, Radio44615_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this)
		.setPath(PLAYLIST_CACHE_KEY)
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44615_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44615_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44615_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44615_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}
	
	/**
	 * Prefers the activity's playlist, then the service's, then SEQUENTIAL; unlike getRepeatMode
	 * it never reads the stored PLAYLIST_MODE value.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and its top edge in pixels so populateList can return to the
	 * same scroll position, plus the player state and current track index. Example: row 5 scrolled
	 * 12 px above the top is stored as index 5, top -12. An empty list stores top 0.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, index);
				editor.putInt(LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt(CURRENT_TRACK, trackIndex);
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Gate used by the receivers and the controls so that playback of another playlist leaves this
	 * screen alone.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * With a current track in the service, uses its now-playing text unless it is the no-track
	 * string, adding the URI when allowed. Otherwise it describes the playlist's current item. An
	 * empty result becomes the listening-to prefix plus the app name. The text goes into a
	 * plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String name = audioService.getNowPlayingText();
			if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
				String remainder = getString(R.string.listening_to);
				nowPlaying = remainder + " " + name;
			}

			AudioItem trackInfo = audioService.getCurrentItem();
			if (trackInfo != null && trackInfo.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += trackInfo.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem trackInfo = playlist.getCurrentItem();
				nowPlaying = describeTrack(trackInfo);
			}
		}

		if (nowPlaying.length() == 0) {
			String appName = ThemeHelper.getAppName(this, themeColor);
			nowPlaying = getString(R.string.listening_to) + " " + appName;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return intent;
	}

	void stopTimeBlinking() {
		// Does nothing until timeView has been looked up; after stopping, the clock is set
		// visible.
		if (progressIndicator != null && timeView != null) {
			progressIndicator.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Without the menu item only the request is recorded; onCreateOptionsMenu calls this again
	 * once refreshMenuItem exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Also clears the pending request, so a menu created later does not show the spinner again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Called when a track info fetch ends or is dropped, so onSaveInstanceState no longer records
	 * it as pending.
	 */
	final void clearPendingLoad() {
		pendingLoader = null;
		trackInfoItem = null;
	}

	/**
	 * Looks up the seek bar if needed, then sets it and the clock to zero.
	 */
	void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedTime("0:00");
	}
	
	/**
	 * Acts only while the service plays this playlist. The clock shows the service position, or
	 * 0:00 when the position is -1 or there is no current track. setElapsedTime runs first and
	 * looks up timeView, so positionUpdater can be posted one second later while playing. The
	 * buttons follow isPlaying.
	 */
	final void refreshPlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int curPosition = audioService.getPosition();
				if (curPosition != -1) {
					setElapsedTime(TimeFormat.format(curPosition));
				} else {
					setElapsedTime("0:00");
				}

				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setElapsedTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Sends the current playlist and file name to the manager's SAVE action; the result arrives as
	 * PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.SAVE", null, this, Radio44615_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Counterpart of stopTimeBlinking, used while paused.
	 */
	void startTimeBlinking() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands the activity's playlist to the service and sends its current index (0 without a
	 * playlist) with player type 3. Pause and stop act only with a service. Prev and next go
	 * through the service when it plays this playlist; otherwise the selection moves locally and
	 * only the list redraws, and without a playlist a toast is shown.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio44615.this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else  if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio44615.this, audioService.getClass()));
				}
			} else  if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio44615.this, audioService.getClass()));
				}
			} else  if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio44615.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else  if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Radio44615.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else  if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}

			} else  if (id == R.id.indicator_repeat_box) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step saved and announced with a
				// toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				}
			}
		}
	}
	
	/**
	 * Item id -1 goes to the superclass. Otherwise the id is the list position from
	 * onCreateContextMenu plus listOffset, and the group id picks the action. Every listed group
	 * returns true, even when its feature flag is off or nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;

		int itemId = item.getItemId();
		if (itemId == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			itemId += listOffset;
			int group = item.getGroupId();
			switch (group) {
			case GROUP_SET_AS_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case GROUP_SET_AS_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case GROUP_SET_AS_ALARM_SOUND:
				if (alarmSoundEnabled) {
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			case GROUP_NOW_PLAYING_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(itemId);
						if (trackInfo != null) {
							String nowPlaying = describeTrack(trackInfo);
							if (nowPlaying.length() == 0) {
								String appName = ThemeHelper.getAppName(this, themeColor);
								nowPlaying = getString(R.string.listening_to) + " " + appName;
							}

							intent = new Intent(Intent.ACTION_SEND);  
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);  
					}
				}
				break;
				
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(itemId);
					if (trackInfo != null) {
						trackInfo.getType().isLiveStream();
						trackInfoItem = trackInfo;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
				
			case GROUP_CANCEL_DOWNLOAD_AND_CLEAR_FROM_CACHE:
				if (playlist != null) {
					boolean needRefresh = false;

					if (audioService != null) {
						// When this exact track is the service's current one, the player is
						// refreshed and released before its cache entry is deleted. Without a
						// bound service nothing is deleted and the list is not redrawn.
						boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (playingThisTrack) {
							needRefresh = true;
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.releasePlayer();

							if (audioCacheService != null) {
								audioCacheService.deleteItem(playlist.getEntry(itemId));
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(playlist.getEntry(itemId));
								needRefresh = true;
							}
						}
					}

					if (needRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case GROUP_PLAY_FROM_BEGINNING:
				playTrack(itemId);
				break;
				
			case GROUP_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(itemId);
					// Items that are not cacheable and live streams are skipped. With the cache
					// service bound the download is requested directly, the third argument
					// matching AUTOPLAY in the intent path; otherwise the service is started with
					// the URI and the autoplay flag.
					if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackInfo.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", trackInfo.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
				
			case GROUP_DOWNLOAD_TO_CACHE:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(itemId);
					// Same as cache-and-play, except that playback is not started after the
					// download.
					if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackInfo.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", trackInfo.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case GROUP_CLEAR_FROM_CACHE:
				// Cancels the item's download; nothing happens unless the cache service is bound.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem trackInfo = playlist.getItem(itemId);
						if (trackInfo != null) {
							audioCacheService.cancelDownload(trackInfo.getUri());
						}
					}
				}
				break;

			case GROUP_CLEAR_FROM_CACHE2:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(itemId);
					if (trackInfo != null) {
						// Deletes the cached file directly when the cache service is bound,
						// otherwise through a DELETE intent carrying the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(trackInfo.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", trackInfo.getUri());
							startService(intent);
						}
					}
				}
				break;

			case GROUP_StartPlaying:
				playTrack(itemId);
				break;
				
			case GROUP_PAUSE:
				// Pause and stop are sent only for the track the service is currently playing from
				// this playlist.
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (playingThisTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, Radio44615.this, audioService.getClass()));
					}
				}
				break;
				
			case GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (playingThisTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, Radio44615.this, audioService.getClass()));
					}
				}
				break;
				
			default:
				handled = super.onContextItemSelected(item);
			}
		}

		return handled;
	}
	
	/**
	 * Inflates the controls stub, wires the buttons, applies the theme and registers the list for
	 * context menus, then restores track info and menu flags from the saved state. After that it
	 * either asks the manager to LOAD a saved playlist (expandable case), builds the playlist
	 * directly from the resource arrays, or, while the manager is already loading, only sets the
	 * menu flags and spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		boolean gettingTrackInfo = false;

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep their own layout id, so the findViewById calls
			// below find the buttons.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		
		// Read once; a later call sees a value other than -1 and keeps it.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeColor);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Skipped while the manager is already loading, so a recreated activity does not start a
		// second load and waits for the broadcast instead.
		if (!Radio44615_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44615_track_types, R.array.Radio44615_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A saved playlist may be up to a day old, unless track info was being shown or fetched.
				boolean haveSavedMetaInfo = (showingTrackInfo || gettingTrackInfo);
				// 86400000 ms is 24 h × 3600 s × 1000 ms.
				long expirationMillis = (haveSavedMetaInfo ? 0 : 86400000L);
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.LOAD", null, this, Radio44615_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
				startService(intent);
			} else {
				// Not expandable: the playlist is built at once from the four arrays and shown,
				// with no manager round trip and no refresh menu item.
				playlist = new PlaylistBuilder(this)
				.setPath(PLAYLIST_CACHE_KEY)
				.addTracks(this, R.array.Radio44615_track_files, R.array.Radio44615_track_titles, R.array.Radio44615_track_descriptions, R.array.Radio44615_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				populateList(listView);
			}
		} else {
			// A fresh start while the manager is busy decides refresh availability here; a
			// restored activity keeps the flags it saved.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44615_track_types, R.array.Radio44615_track_files);
				refreshPending = playlistExpandable;
			}

			if (Radio44615_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		Tracker.start(this);
	}

	/**
	 * Items carry the adapter position as their id and onContextItemSelected adds listOffset back.
	 * Entries are added only for a valid playlist index; the track info entry also needs a
	 * non-null item, and the other entries each need their flag.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int position = info.position + listOffset;
		AudioItem trackInfo = null;

		if (playlist != null && playlist.isValidIndex(position)) {
			trackInfo = playlist.getItem(position);
			if (trackInfo != null) {
				menu.setHeaderTitle(trackInfo.getTitle());
				menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info); 
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); 
			}

			if (ringtoneEnabled) {
				menu.add(GROUP_SET_AS_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone); 
			}
			if (notificationSoundEnabled) {
				menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound); 
			}
			if (alarmSoundEnabled) {
				menu.add(GROUP_SET_AS_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound); 
			}
			if (shareEnabled) {
				menu.add(GROUP_NOW_PLAYING_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog can fill it;
	 * GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel listener stops the
	 * pending fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case QUEUE_ERROR:
			dialog = DialogFactory.create(this);
			break;
		case TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new Radio44615ClickListener(this))
			.setOnCancelListener(new Radio44615CancelListener(this))
			.create();
			break;
		case GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Radio44615CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * The share item stays only with shareActionEnabled, and its provider gets an intent built
	 * now, reflecting the track at menu creation. The refresh item stays only when refreshPending,
	 * and a spinner requested earlier is shown now that refreshMenuItem exists; otherwise
	 * refreshMenuItem is nulled so later requests stay pending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				String fileName = "share_history.xml";
				provider.setShareHistoryFileName(fileName);
				Intent intent = createShareIntent();
				provider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();

		AudioService audioService = this.audioService;
		
		// A running track info fetch is cancelled with interruption allowed, so its callback does
		// not touch this destroyed activity.
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		
		trackInfoItem = null;
		this.audioService = null;

		// Both drawables are dropped before the view reference is cleared.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative positions are ignored rather than played.
		int trackPosition = position + listOffset;
		if (trackPosition >= 0) {
			playTrack(trackPosition);
		}
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * Shuffle items apply the mode but leave handled false, so the item still goes on to
	 * ThemeHelper and the superclass; repeat items count as handled only with a playlist. The
	 * current-track item always shows the no-current-track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so populateList can restore it when the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			this.startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled ? true : (ThemeHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item));
	}
	
	/**
	 * The list position and player state are saved on every pause, not only when leaving for good.
	 */
	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();

		saveListPosition();
		configChanging = false;
	}
	
	/**
	 * For TRACK_INFO, each optional field (artist, album, year, shoutcast, description) shows its
	 * heading, divider line and text only when non-empty and hides all three otherwise; the title
	 * falls back to no_title. For GETTING_TRACK_INFO, a fetch starts each time the progress dialog
	 * is prepared: live streams through InfoFetchTask, assets through MetadataLoader on an asset
	 * file descriptor, other URIs through UrlLoadTask. Each task is kept in pendingLoader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Radio44615ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case GETTING_TRACK_INFO:
			AudioItem trackInfo = trackInfoItem;

			if (trackInfo != null) {
				boolean liveStream = trackInfo.getType().isLiveStream();
				if (liveStream) {
					trackInfoItem = trackInfo;
					Radio44615StreamInfoCallback callback = new Radio44615StreamInfoCallback(this, trackInfo);
					InfoFetchTask task = new InfoFetchTask(callback);
					pendingLoader = task;
					task.execute(trackInfo.getUri());
				} else {
					trackInfoItem = trackInfo;
					Radio44615TrackInfoCallback callback = new Radio44615TrackInfoCallback(this, trackInfo);
					if (trackInfo.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						pendingLoader = loader;
						try {
							String name = trackInfo.getUri();
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; with no folder the URI is used as the asset name.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							loader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio44615ResetRunnable(this, trackInfo));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(callback);
						pendingLoader = task;
						task.execute(trackInfo.getUri());
					}
				}
			} else if (handler != null) {
				// Without an item to fetch, an error toast is posted instead.
				handler.post(new Radio44615ErrorToast(this));
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isLoaded();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume and then cleared, so it is used only once.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AdManager.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Each key written here is read back in onCreate, except LIST_STATE, which
	 * onRestoreInstanceState reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable(LIST_STATE, listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is refreshed only while the dialog is shown; otherwise the last known
		// value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service once, with bindRequested preventing a second bind until onStop, and
	 * binds the cache service while it is not available. Each receiver is created and registered
	 * only if none is held, since onStop nulls them. The final refresh does nothing until the
	 * connection has set audioService.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AdManager.isEnabled();

		ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
		// Re-read on every start, so a change made elsewhere in the preferences applies when the
		// screen returns.
		streamType = PodcastPreferences.getPlayerType(Radio44615.this);
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, Radio44615.this, AudioService.class);
			intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheAvailable) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, Radio44615.this, AudioCacheService.class);
			bindService(cacheIntent, secondaryConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio44615$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio44615$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio44615$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackState();
	}

	/**
	 * Mirrors onStart: it unbinds both services, unregisters and nulls each receiver so onStart
	 * registers fresh ones, and saves an expandable playlist unless the manager is already saving.
	 * trackTitleView and seekBar are dropped so they are looked up again, and the spinner is
	 * hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio44615_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (pendingTask != null) {
			// A running cache sync task is cancelled with interruption allowed and dropped.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (bound) {
			unbindService(audioServiceConnection);
			bound = false;
			bindRequested = false;
		}
		if (cacheAvailable) {
			unbindService(secondaryConnection);
			cacheAvailable = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		AdManager.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Posted one second ahead by refreshPlaybackState while the service is playing.
	 */
	Runnable positionUpdater = new Radio44615ProgressUpdater(this);
}
