/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives a bound
 * AudioService mostly by sending it action intents. The playlist is either built directly from
 * string-array resources or, when expandable, loaded and expanded by Radio44640_PlaylistManager,
 * whose broadcasts the receiver classes apply back onto the fields here. onStart binds the audio
 * and cache services and registers the three receivers, and onStop saves, unbinds and unregisters,
 * so remote events only reach the UI between those calls. Shuffle and repeat modes persist in
 * shared preferences. Track info uses two dialogs: dialog 3 shows progress while a lookup task
 * runs, and dialog 2 displays the resulting trackInfo fields.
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
import android.widget.ListAdapter;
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

public class Radio44640 extends SherlockListActivity implements View.OnClickListener {

	// Shared instance state.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Added to list positions to turn them into playlist indices; nothing in this class assigns
	 * it, so at its default of 0 the two are equal.
	 */
	private int listOffset;
	/**
	 * True when the playlist goes through the playlist manager rather than being built locally;
	 * saved across recreation and checked in onStop before saving.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu shows the spinner once refreshItem is available.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is removed when false.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Shared with the receivers, which replace it when the playlist manager delivers a new one.
	 */
	Playlist playlist;
	/**
	 * Null while no service is connected, so callers either test it or go through
	 * isPlaylistPlaying, which tests it.
	 */
	AudioService audioService;
	PlaylistTask playlistTask;

	TextView timeCurrentView;
	SeekBar seekBar;

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from ThemeHelper.
	 */
	int themeColor = -1;

	// Track info dialog state.
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	TrackInfoTask currentTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and re-applied to the
	 * dialog's scroll view by a posted runnable.
	 */
	int trackInfoScrollY;
	/**
	 * Mirrors the text last put in the title view; it is saved across recreation, and the
	 * receivers compare it with the "no track" string.
	 */
	String statusText;

	private Toast statusToast = null;
	boolean serviceBound = false;
	/**
	 * Stops onStart from binding again while a bind is pending; both flags are reset together when
	 * onStop unbinds.
	 */
	private boolean serviceBindRequested = false;

	// Context menu related
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, the share action is removed from the options menu.
	 */
	private boolean shareEnabled = false;
	boolean ready = false;

	// UI values to avoid redundant lookups
	private TextView trackTitleView;
	private View trackInfoView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfiguration;

	/**
	 * Created with the activity on the main thread; track-info failures are posted through it
	 * instead of being handled inside onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new AudioServiceConnection7(
			this);

	// Download cache service
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new CacheServiceConnection14(
			this);

	/**
	 * Drives the blinking time text while playback is paused.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new BlinkRunnable9(this));
	/**
	 * Posted on the time view a second after updatePlaybackUi when the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable6(this);

	// Receivers
	private Radio44640$AudioServiceReceiver audioServiceReceiver;
	private Radio44640$SetRingtoneReceiver ringtoneReceiver;
	private Radio44640$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateSyncTaskAlt loadTask;

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}

	@Override
	public void onBackPressed() {
		// AdManager gets the back press before the default handling finishes the activity.
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Every control works through the service when it is bound; prev and next fall back to moving
	 * the local selection, and shuffle and repeat change modes only.
	 */
	@Override
	public void onClick(View target) {
		if (target != null) {
			int targetId = target.getId();
			if (targetId == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before the play intent, so TRACK_INDEX
					// refers to it; with no playlist the index is 0. PLAYER_TYPE 3 matches the
					// value sent when binding in onStart.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (targetId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (targetId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (targetId == R.id.prev) {
				// When the service plays this playlist it changes track itself; otherwise only the
				// highlighted row moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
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
			} else if (targetId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (targetId == R.id.indicator_shuffle_box) {
				// Toggles between the two modes; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					applyPlaylistMode(PlaylistMode.SHUFFLE,
							"Shuffle is on.");
				} else {
					applyPlaylistMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (targetId == R.id.indicator_repeat_box) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK,
							"Repeating current song.");
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS,
							"Repeating all songs.");
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the list position added in onCreateContextMenu and the group id
	 * picks the action; listOffset turns the position into a playlist index. Id -1 and unknown
	 * groups go to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem menuItem) {
		int position = menuItem.getItemId();
		boolean result;
		if (position != -1) {
			position += listOffset;
			switch (menuItem.getGroupId()) {
			case 1: // ringtone
				if (ringtoneAllowed) {
					setAsRingtone(position,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (notificationSoundAllowed) {
					setAsRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (alarmSoundAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if (shareAllowed) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String body = buildNowPlayingText(item);
							if (body.length() == 0) {
								String appName = ThemeHelper.getAppName(this,
										themeColor);
								body = getString(R.string.listening_to)
										+ " " + appName;
							}
							sharingIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(
									android.content.Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			// Keeps the chosen item and opens progress dialog 3; onPrepareDialog starts the lookup
			// for trackInfoItem.
			case 6: // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.getType().isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Downloads only cacheable, non-live items, through the bound cache service or, when
			// it is not bound, through a DOWNLOAD intent; this group sets autoplay to true and
			// group 12 sets it to false.
			case 11: // download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.getUri(),
									false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
									null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
									item.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.getUri(),
									false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
									null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
									item.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track; auto-resume is switched off first.
			case 16: // pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean needModelUpdate = false;
					// When the chosen row is the playing track, the player is released before the
					// cached entry is removed, and the list is redrawn even if the cache service
					// is not bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (cacheService != null) {
							cacheService.deleteItem(playlist
									.getEntry(position));
						}
						needModelUpdate = true;
					} else if (cacheService != null) {
						cacheService.deleteItem(playlist
								.getEntry(position));
						needModelUpdate = true;
					}
					if (needModelUpdate) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service or, if it is not bound, through a
			// DELETE intent carrying the item's URI.
			case 19: // delete download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null,
									this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI",
									item.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflates the radio controls into the stub; setInflatedId(-1) leaves the inflated
		// layout's own id in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up button presses.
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

		// Initialize themed background and ActionBar display.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeColor);
		}

		ListView view = getListView();
		registerForContextMenu(view);

		// Restore previous state or load the playlist.
		boolean showTrackInfo = false;
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a lookup was running when the activity was destroyed, so
			// the dialog state is treated as still showing.
			getTrackInfo = (trackInfoItem != null);
			showTrackInfo = (showingTrackInfo || getTrackInfo);
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title shown; setTrackTitle also stores it again in statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// Starts a load only if the manager is not already loading. An expandable playlist is
		// loaded with a maximum age of 0 while track info is on screen and 86,400,000 ms (24
		// hours) otherwise; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		if (!Radio44640_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio44640_track_types, R.array.Radio44640_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = ((showingTrackInfo || showTrackInfo) ? 0L
						: 86400000L);
				Intent intent = new Intent(
						"com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.LOAD",
						null, this, Radio44640_PlaylistManager.class);
				intent.putExtra(
						"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
						"Radio44640_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				startService(intent);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// bound to the list at once.
				playlist = new PlaylistBuilder(this)
						.setPath("Radio44640/radio_playlist_305041_253178_44640")
						.addTracks(
								this,
								R.array.Radio44640_track_files, R.array.Radio44640_track_titles,
								R.array.Radio44640_track_descriptions, R.array.Radio44640_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
						.build();
				updateListAdapter(view);
			}
		} else {
			// A load is already in progress and its broadcast will deliver the playlist; only the
			// flags are set, and the spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio44640_track_types, R.array.Radio44640_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44640_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);

		StartupHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View targetView,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, targetView, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Validity is checked on the offset index, but the items store the raw list position;
		// onContextItemSelected adds listOffset back.
		int position = (info.position + listOffset);
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info appears only for rows that resolve to an item; the remaining entries
				// depend on the allow flags.
				menu.add(6, info.position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				menu.add(1,
						info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2,
						info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3,
						info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4,
						info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 shows the track information, dialog 3 is the progress dialog for the lookup, and
	 * dialog 0 comes from DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog dialogInstance = null;
		switch (dialog) {
		case 0:
			dialogInstance = DialogFactory.create(this);
			break;
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			dialogInstance = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok,
							new DismissFlagClickListener(this))
					.setOnCancelListener(
							new DismissFlagCancelListener(this))
					.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialogInstance = progressDialog;
			progressDialog.setMessage(getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to CancelLookupListener, which receives the
			// activity.
			progressDialog
					.setOnCancelListener(new CancelLookupListener(this));
			break;
		}
		default:
			dialogInstance = super.onCreateDialog(dialog);
		}
		return dialogInstance;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider gets its intent at menu creation, so it shares the text that
		// createShareIntent builds at that moment.
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				shareActionProvider
						.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				shareActionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem is only kept when the refresh action exists; a spinner requested earlier is
		// shown now that the item is available.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();

		// Cancels any running track-info lookup, then drops the service, item and album-art
		// references.
		AudioService serviceCopy = audioService;
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView
					.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(
			ListView listView, View targetView, int position, long id) {
		// Only non-negative indices start playback.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, targetView, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Share, stop, refresh, repeat and goto_current_track mark the item consumed; shuffle
		// items leave consumed false, so they are also offered to ThemeHelper and the superclass.
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available,
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		if (!consumed) {
			consumed = ThemeHelper.handleOptionsItem(this, item);
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		// Saves the scroll position and current track every time the activity leaves the
		// foreground.
		saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional field shows its heading, divider line and text only when the value is
		// non-empty; a missing title shows the "no title" string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.no_title));
					}
				}
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView
						.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView
						.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView
						.findViewById(R.id.description_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						{
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out and
								// the description's height is known.
								scrollView
										.post(new ScrollToStoredPositionRunnable(
												this, scrollView));
							}
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					ServerStatusCallback callback = new ServerStatusCallback(this, item);
					InfoFetchTask task = new InfoFetchTask(callback);
					currentTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					TrackInfoCallback7 callback = new TrackInfoCallback7(this, item);
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(
								callback);
						currentTask = task;
						try {
							String path = item
									.getUri();
							// Assets live under the playlist's folder: folder "radio" and URI
							// "a.mp3" give "radio/a.mp3"; a null or empty folder leaves the URI as
							// it is.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(getAssets()
									.openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable4(
										this, item));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(
								callback);
						currentTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// A missing item, for example after recreation, posts the error runnable instead
				// of starting a lookup.
				if (handler != null) {
					handler.post(new ShowInfoErrorRunnable(this));
				}
			}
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// The list state is only stored here and applied in onResume, after the list has been
		// rebuilt.
		listState = state.getParcelable("listState");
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
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also refreshes listState, so the same object is what the bundle carries.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Keys match those read in onCreate; trackInfoItem is only present while a lookup is
		// running.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog view, since trackInfoScrollY is
				// otherwise only set on restore.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyTheme(actionBar, themeColor);
		// The player type is re-read from preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor pending; the cache service is bound whenever it is not
		// bound.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null; onStop unregisters it and nulls
		// the field, so a start/stop cycle registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio44640$AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio44640$SetRingtoneReceiver(
					this);
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio44640$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with any playback state that already exists.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already writing it.
		if (playlistExpandable && !Radio44640_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these view references makes later calls look them up again; trackTitleView
		// being null also lets updatePlaybackUi reset the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Hides the spinner because the receiver that would hide it is no longer registered.
		hideRefreshProgress();
		AdManager.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService serviceCopy = audioService;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then persists its name. The toast is shown only for non-empty text, and menu callers
	 * pass null.
	 */
	private void applyPlaylistMode(PlaylistMode mode, String statusText) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist playerList = null;
		if (audioService != null) {
			playerList = audioService.getPlaylist();
		}
		if (playerList != null) {
			playerList.setPlaylistMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; the mode read back by getPlaylistMode comes from the
				// playlists, not from this preference.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist and persists its name, which
	 * getRepeatMode reads back.
	 */
	private void applyRepeatMode(RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Builds the share text for an item: the "listening to" prefix, the title, then any of album,
	 * artist and year in parentheses, and the URI when the item allows sharing it. Title "Song",
	 * album "A" and year "1999" give "<prefix> Song (A, 1999)". With no title only the URI is
	 * used, and a null item, or one with no title and no URI, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String prefix = getString(R.string.listening_to);
			String trackText = item.getTitle();
			if (trackText != null && trackText.length() > 0) {
				nowPlayingText = prefix + " " + trackText;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist) {
							nowPlayingText += ", " + artist;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveArtist) {
						nowPlayingText += artist;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			} else {
				String streamUrl = item.getUri();
				if (streamUrl != null && streamUrl.length() > 0) {
					nowPlayingText = prefix + " " + item.getUri();
				}
			}
		}
		return nowPlayingText;
	}

	/**
	 * Prefers the service's now-playing text unless it is the "no track" placeholder, adding the
	 * URI when the current item allows it; otherwise describes the local current item; with
	 * nothing found it falls back to "listening to" plus the app name.
	 */
	private Intent createShareIntent() {
		String shareText = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String status = audioService.getNowPlayingText();
			if (status != null && status.length() > 0
					&& !status.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to) + " " + status;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			String appName = ThemeHelper.getAppName(this, themeColor);
			shareText = getString(R.string.listening_to) + " " + appName;
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Sends the manager a playlist built without tracks, carrying only path, modes and owner,
	 * together with the resource ids of the track arrays. The manager expands and saves it, and
	 * the result comes back as PLAYLIST_EXPANDED or ERROR; the spinner stays up until the receiver
	 * hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.EXPAND", null, this,
				Radio44640_PlaylistManager.class);
		Playlist localPlaylist = new PlaylistBuilder(this)
				.setPath("Radio44640/radio_playlist_305041_253178_44640")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
				.build();
		if (localPlaylist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST",
					localPlaylist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44640_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44640_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44640_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44640_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
					"Radio44640_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			// Recreate list adapter only.
			updateListAdapter(getListView());
		}
	}

	/**
	 * The local playlist's mode wins, then the service's, and SEQUENTIAL when neither exists.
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
	 * Starts playback of the track at the specified position.
	 */
	private void playTrack(int position) {
		// The playlist index and the adapter position are the same value here, with no listOffset
		// applied.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem element = (AudioItem) getListAdapter().getItem(position);
		if (element != null) {
			if (audioService != null) {
				Intent intent;
				audioService.setPlaylist(playlist);
				// The service gets this playlist before the play intent so TRACK_INDEX points into
				// it.
				audioService.refresh();
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi reset the title
				// from the service.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					// If the service is not bound yet, the play intent itself is used to bind,
					// with flag 1 (BIND_AUTO_CREATE); otherwise the controls are updated at once.
					bindService(intent, playerConnection, 1);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void saveListPosition() {
		// Records the first visible row and its pixel offset from the top, which updateListAdapter
		// passes to setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist
							.getPlayerState().name());
				}
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}

				editor.commit();
			}

		}
	}

	/**
	 * The manager writes the current playlist to the JSON file named in the extra.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44640.PlaylistManager.action.SAVE", null, this,
				Radio44640_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
				"Radio44640_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and, for the ringtone type only, a device with a phone radio. Each
	 * failure shows its own toast; otherwise SetRingtoneService receives the item, folder and
	 * type.
	 */
	private void setAsRingtone(int index, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) this
								.getSystemService(Context.TELEPHONY_SERVICE);
						boolean noPhone = (manager != null
								&& manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws.
	 */
	private String getTypeLabel(int type) {
		String label = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * The view is looked up lazily and reused; if it is not in the layout the text is dropped.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text still survives recreation.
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
	 * Without a refresh item the request is deferred through progressPending until
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Uses isSamePlaylist rather than identity, so a reloaded copy of the same playlist still
	 * counts.
	 */
	final boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	void updatePlayPauseButtons(boolean status) {
		// Pause is shown only when playback is active and the service plays this playlist; in
		// every other case play is shown.
		boolean isThisPlayerPlaying = status && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlayerPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlayerPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The first call creates the adapter; later calls give the existing adapter the new playlist.
	 * The scroll position saved by saveListPosition is then restored, defaulting to the top.
	 */
	void updateListAdapter(ListView view) {
		if (view != null) {
			ListAdapter existingAdapter = getListAdapter();
			if (existingAdapter == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio44640));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) existingAdapter;
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listPosition = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listPosition, top);
			}
		}
	}

	final void updatePlaybackUi() {
		// Acts only when the service plays this playlist. A position of -1 shows "0:00", and while
		// playing the progress updater is scheduled one second later on the time view.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Reuses one Toast so rapid mode changes replace the text instead of queueing toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}

	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it where possible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// A different playlist object that is the same playlist takes over the service's current
		// track. The service's index is kept if it still points at the playing item; otherwise the
		// item is searched for by identity and then by URI, so an item at index 5 that moved to 2
		// is found at 2. An unrelated playlist returns before the service is touched.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.checkState();
				if (activePlaylist != newPlaylist) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newPosition = activePlaylist.getCurrentIndex();
					if (newPosition == -1
							|| !AudioItem.isSame(activePlaylist.getItem(newPosition),
									audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							newPosition = newPlaylist.indexOf(nowPlayingItem);
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri(nowPlayingItem.getUri());
							}
						} else {
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cached file exists
	 * on disk.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	void stopBlinking() {
		if (timeBlinker != null && timeCurrentView != null) {
			// The time view is forced visible after the blinker stops.
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * These static flags describe this screen's player: not seekable, a live stream, showing
	 * now-playing text, and caching disabled.
	 */
	static boolean isSeekable() {
		return false;
	}

	static boolean isLiveStream() {
		return true;
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Reads the persisted repeat mode with OFF as the default; valueOf throws if the stored name
	 * is not a RepeatMode constant.
	 */
	RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(
				"com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
}
