/*
 * A list screen for a fixed radio playlist that drives a separate audio playback service. onCreate
 * builds the playlist directly from resource arrays, or asks the playlist manager service to load
 * or expand it, with the result coming back through a broadcast receiver. onStart binds the audio
 * and cache services and registers three receivers, and onStop reverses them, so receivers and
 * bindings live only between those two calls. Commands reach the audio service as start-service
 * intents built from its action strings, the receivers push state back through package-level
 * setters, and isPlayingPlaylist decides whether the service's state belongs to this screen.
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
import android.text.format.DateUtils;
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

public class Radio44623 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Passed to bindService and later to unbindService; the same instance has to be used for both
	 * calls or unbinding fails.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection3(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null.
	 */
	private Radio44623$AudioServiceReceiver audioReceiver;
	private Radio44623$SetRingtoneReceiver ringtoneReceiver;
	private Radio44623$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track details for the info dialog, saved and restored through the instance state bundle; an
	 * empty value hides its row, or for the title shows no_title.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	Playlist playlist;
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; set before the fetch dialog is shown and read by
	 * onPrepareDialog to pick the task.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, captured on save and read back from the
	 * bundle in onCreate.
	 */
	int infoScrollY;
	boolean pausedByUser = false;
	private CacheSyncTask22 expandTask;
	PlaylistTask pendingRequest;
	/**
	 * Found lazily in resetProgress and cleared in onStop, so a view from an earlier start is not
	 * reused.
	 */
	SeekBar seekBar;
	boolean cacheBound;
	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	static String getTag() {
		return "Radio44623";
	}

	final void showPausedState() {
		updatePlayPause(false);
		startBlinking();
	}

	/**
	 * Plays the playlist entry at position: the playlist's current index is moved first, then the
	 * service gets the playlist and a play intent carrying TRACK_INDEX. The position is used both
	 * as a playlist index and as an adapter position, so the two must line up.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem toPlay = (AudioItem) getListAdapter().getItem(position);
		if (toPlay != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
			startService(audioIntent);

			// Clearing the cached title view makes the next refreshPlayback write the service's
			// now-playing text, since it only sets the title when this field is null.
			titleView = null;
			// When not yet bound, the service is bound with the same intent and bindingPending
			// keeps onStart from binding a second time; when bound, the screen is refreshed at
			// once.
			if (! serviceBound) {
				bindingPending = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayback();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if nothing
		// comes back the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated so views that came from the
		// inflated layout are reachable; a missing button is simply skipped.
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

		// -1 marks a theme that has not been resolved yet.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeId);
		}

		ListView lv = getListView();

		// Long presses on rows then go to onCreateContextMenu.
		registerForContextMenu(lv);

		// needDownload is true when the saved state shows the info dialog was open or a fetch was
		// under way.
		boolean needDownload = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needDownload = showingTrackInfo;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needDownload = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown again at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Three start paths: with no load running and a non-expandable playlist, the playlist is
		// built here from resource arrays; with an expandable one, the manager is asked to load
		// the saved JSON and answers through playlistReceiver; with a load already running,
		// nothing new starts and only the flags and spinner are restored.
		if (! Radio44623_PlaylistManager.isLoading(this)) {
			if (! Playlist.isExpandable(this, R.array.Radio44623_track_types, R.array.Radio44623_track_files)) {
				playlistExpandable = false;
				playlist = new PlaylistBuilder(this)
					.setPath("Radio44623/radio_playlist_305041_253178_44623")
					.addTracks(this, R.array.Radio44623_track_files, R.array.Radio44623_track_titles, R.array.Radio44623_track_descriptions, R.array.Radio44623_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
				setupList(lv);
			} else {
				playlistExpandable = true;
				needRefresh = true;
				long maxAge;
				// A normal start accepts a saved playlist up to one day old
				// (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); restoring with the info dialog open or
				// a fetch pending passes 0 instead.
				if (! showingTrackInfo && ! needDownload) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAge = 0;
				}
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.LOAD", null, this, Radio44623_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44623_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
		} else {
			// Flags are recomputed only on a fresh start; otherwise the bundle already restored
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44623_track_types, R.array.Radio44623_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio44623_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showInterstitial(this);
		StartupHelper.init(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item stays only when shareVisible is set; its provider gets the intent from
		// buildShareIntent.
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				Intent intent = buildShareIntent();
				actionProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed (startProgressWhenActionReady) is started now that the item can hold it.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View target) {
		if (target != null) {
			switch (target.getId()) {
			case R.id.play:
				// Play hands the playlist to the service first, then starts its current track, or
				// index 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					audioIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(audioIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// isPlayingPlaylist already implies audioService is non-null; otherwise only the
				// local playlist index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				// Shuffle switches SEQUENTIAL to SHUFFLE, and any other mode back to SEQUENTIAL.
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
				break;
			case R.id.indicator_repeat_box:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
				// setting.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Syncs title, elapsed time and buttons with the service, but only when the service is playing
	 * this screen's playlist. A position of -1 shows as 0:00, and while audio plays
	 * progressUpdater is posted on the time view to run one second later.
	 */
	final void refreshPlayback() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormat.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTime("0:00");
				}
				updatePlayPause(audioService.isPlaying());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Shuffle choices leave handled false, so the item is still offered to ThemeHelper and the
		// superclass; repeat choices count as handled only with a playlist.
		switch(item.getItemId()) {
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
				AudioService s = audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the reload so setupList can restore it when the
			// expanded playlist arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}

		// Falls through to ThemeHelper and then the superclass only when no case handled the item.
		return handled || ThemeHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list's scroll state goes into the bundle and is also kept in listState for onResume.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is written only while it is showing; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();

		AdManager.isEnabled();

		ThemeHelper.applyTheme(getSupportActionBar(), themeId);

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Skipped while bound or while a bind is already pending, so a second bindService is not
		// issued for the same connection.
		if (! serviceBound) {
			if (! bindingPending) {
				bindingPending = true;
				Intent audioIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
				audioIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (! cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each filter lists exactly the actions its receiver's onReceive compares against.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio44623$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio44623$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio44623$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date in case the service is already connected from an earlier
		// start.
		refreshPlayback();

	}

	/**
	 * Resolves the shuffle mode from the activity's playlist, then the service's, defaulting to
	 * SEQUENTIAL when neither exists.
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

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving one.
		if (playlistExpandable) {
			if (! Radio44623_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
		// Each release mirrors a step of onStart, and the flags and fields are reset so the next
		// onStart repeats that step.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		hideProgress();

		AdManager.onStop();

	}

	/**
	 * Cancels a running info fetch and drops the service and item references; the art view's
	 * images are cleared before the view itself is released.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onPause();
		super.onDestroy();
		AudioService s = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (artView != null) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	/**
	 * Drives the blinking time display used for the paused state; startBlinking starts it and
	 * stopBlinking stops it.
	 */
	ProgressIndicator autoHide = new ProgressIndicator(new BlinkRunnable7(this));

	/**
	 * Posted on the time view by refreshPlayback while audio plays.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable3(this);

	/**
	 * Used to post error follow-ups from onPrepareDialog so they run after it returns.
	 */
	private final Handler uiHandler = new Handler();

	int themeId = -1;

	TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	private TextView titleView;
	private ImageView artView;
	/**
	 * Last text passed to setTrackTitle, kept even without a title view; the receivers compare it
	 * with the no-track string and it survives in the instance state.
	 */
	String statusText;

	/**
	 * serviceBound is true while the audio service is bound; bindingPending is set when
	 * bindService is called and is cleared in onStop together with serviceBound.
	 */
	boolean serviceBound = false;
	private boolean bindingPending = false;

	private View infoView;
	/**
	 * Gate the matching context menu entries and their handlers; shareVisible separately gates the
	 * share item in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = false;
	AudioService audioService;
	AudioCacheService cacheService;

	/**
	 * Null until the options menu is built, and whenever the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu then starts
	 * it.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefresh;
	private boolean playlistExpandable;

	/**
	 * Added to list positions to convert them into playlist indices.
	 */
	private int listOffset;
	/**
	 * Saved list scroll state waiting to be applied in onResume.
	 */
	private Parcelable listState;

	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		// The list position is written to preferences every time the screen leaves the foreground,
		// and configChanging is reset.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isLoaded();
		}
	}

	@Override
	protected void onResume () {
		super.onResume();
		// The saved scroll state is applied once and then dropped, so later resumes keep the
		// user's own scrolling.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.onActivityResumed(this);
	}

	private boolean configChanging;

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Stored here and applied in onResume, which runs after this method.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService s = audioService;
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Example: with listOffset 0, tapping row 2 plays playlist index 2; negative indices are
		// ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * The group id of each entry encodes its action and the item id holds the row position, so
	 * onContextItemSelected adds listOffset back to reach the playlist index. Entries appear only
	 * for a valid index, and the track info entry only when that index has an item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids map to actions: 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6
	 * fetches track info, 11 to 13 download with autoplay, download, or cancel, 14 and 15 play, 16
	 * and 17 pause or stop, 18 and 19 delete cached data. An item id of -1 and unknown groups go
	 * to the superclass; every other case counts as handled even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int index = listOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							String text = buildTrackText(selected);
							// Empty share text falls back to the listening_to string followed by
							// the app name.
							if (text.length() == 0) {
								String title = ThemeHelper.getAppName(this, themeId);
								text = getString(R.string.listening_to) + " " + title;
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						selected.getType().isLiveStream();
						// The item is stored before showDialog because onPrepareDialog reads it to
						// pick the fetch task.
						trackInfoItem = selected;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					// Live streams and items that are not cacheable are not downloaded; with no
					// bound cache service the request goes out as a DOWNLOAD intent instead.
					if (selected != null && selected.isCacheable() && !selected.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selected.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selected.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null && selected.isCacheable() && !selected.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selected.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selected.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						cacheService.cancelDownload(selected.getUri());
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop act only when the service holds this same playlist and the chosen
				// entry is its current track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Deleting the current track first releases the service's player; for other
					// entries only the cache entry is deleted, and rows are redrawn only when
					// something was deleted.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (cacheService != null) {
							cacheService.deleteItem(playlist.getEntry(index));
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.deleteItem(playlist.getEntry(index));
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selected.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selected.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist is attached, the index holds an
	 * item and that item is not a live stream, then hands the item, its folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device reporting PHONE_TYPE_NONE is refused only for TYPE_RINGTONE, so
						// notification and alarm sounds still go through; a missing telephony
						// service counts as a phone.
						boolean noPhone = telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
	 * index and pixel offset stored by savePosition, or to the top when none are stored.
	 */
	void setupList(ListView view) {
		if (view != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44623));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Stores the first visible row and its top edge in pixels, e.g. row 5 scrolled 20 px past the
	 * top saves listIndex 5 and listTop -20, which setupList passes back to setSelectionFromTop.
	 * The playlist's player state and current index are stored alongside.
	 */
	void savePosition() {
		int firstVisible = getListView().getFirstVisiblePosition();
		View first = getListView().getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's one, which may be a
	 * different object, and persists it as PLAYLIST_MODE; a null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores it as REPEAT_MODE, where
	 * getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused so a new message replaces the text instead of queuing another toast.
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

	void updatePlayPause(boolean playing) {
		// Pause shows, and play hides, only while playing and the service is on this playlist; in
		// every other case play shows.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Finds the time view on first use; a missing view makes this a no-op.
	 */
	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even without a title view, so the text still reaches the saved state;
	 * the view is looked up again after onStop or playTrack cleared it.
	 */
	void setTrackTitle(String text) {
		this.statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	static boolean showsVideo() {
		return false;
	}

	static boolean showsProgress() {
		return true;
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static boolean usesAudioCache() {
		return false;
	}

	final RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE from shared preferences, default OFF; a stored name that is not a
		// RepeatMode constant makes valueOf throw.
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	boolean isCached(String uri) {
		// False without a bound cache service or with a null or empty URI; otherwise checks that
		// the cache's file for the URI exists.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	void attachPlaylist(Playlist newPlaylist) {
		// If the service holds a different logical playlist, the method returns without touching
		// it. For the same playlist in a new object, the current index is carried over: kept when
		// it still points at the service's current item, else found by item, then by URI, and
		// applied only when valid; e.g. a track at index 4 that now sits at 6 becomes index 6.
		// With no service playlist the new one is attached directly.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (current != newPlaylist) {
					if (! current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before it replaces the old
				// one in the service.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	void stopBlinking() {
		// The indicator is stopped and the time made visible only when the time view exists.
		if (autoHide != null && currentTimeView != null) {
			autoHide.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (autoHide != null) {
			autoHide.start();
		}
	}

	/**
	 * Zeroes the seek bar, looked up on first use, and the elapsed time.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Sends the manager a bare playlist descriptor plus the resource array ids to fill it from,
	 * asking it to save after expanding under the same file name; the spinner runs until
	 * playlistReceiver hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.EXPAND", null, this, Radio44623_PlaylistManager.class);
		Playlist expandable = new PlaylistBuilder(this)
			.setPath("Radio44623/radio_playlist_305041_253178_44623")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (expandable != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandable);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44623_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44623_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44623_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44623_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44623_playlist.json");
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	/**
	 * Asks the manager to write the current playlist to the same JSON file that onCreate loads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44623.PlaylistManager.action.SAVE", null, this, Radio44623_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44623_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist accepts; this guard also makes
	 * audioService non-null for callers.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Prefers the service's now-playing text, ignored when it equals no_track, plus the item's URI
	 * when it should be shared; then the playlist's current item; then listening_to with the app
	 * name.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to) + " " + nowPlaying;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackText(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			String title = ThemeHelper.getAppName(this, themeId);
			text = getString(R.string.listening_to) + " " + title;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Before the menu exists, the request is remembered and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also cancels a remembered request so a later menu build does not start the spinner.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * The track info dialog keeps its inflated view in infoView for onPrepareDialog to fill;
	 * cancelling the fetch dialog goes to CancelTaskDialogListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(infoView)
				.setPositiveButton(R.string.ok, new DialogClickListener3(this))
				.setOnCancelListener(new DialogCancelListener4(this))
				.create();
			dialog = alertDialog;
			break;
		}
		case DIALOG_GET_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskDialogListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (infoView != null) {
					TextView textView = null;
					TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleView.setText(getString(R.string.no_title));
						} else {
							titleView.setText(trackInfoTitle);
						}
					}
					// Each optional field hides its heading, divider line and text together when
					// empty, so no blank row remains.
					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					textView = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					textView = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					textView = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					textView = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posted so it runs on a later pass of the UI thread, after this
							// method returns.
							ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollPositionRunnable2(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}

		} else if (id == DIALOG_GET_TRACK_INFO) {
			// The fetch task depends on the item: live streams query stream info from the URI,
			// assets are read through an asset file descriptor, and anything else is loaded from
			// its URI; the running task is kept in infoTask so onDestroy can cancel it.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					StreamInfoListener listener = new StreamInfoListener3(this, item);
					InfoFetchTask task = new InfoFetchTask(listener);
					infoTask = task;
					task.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					TrackDetailsListener listener = new TrackDetailsListener(this, item);
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(listener);
						infoTask = task;
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new DismissAndShowRunnable(this, item));
							}
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(listener);
						infoTask = task;
						task.execute(new String[]{item.getUri()});
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives listening_to followed by "
	 * Song (A, 1999)"; without a title the URI is used, and a null item or one with neither gives
	 * an empty string.
	 */
	private String buildTrackText(AudioItem audioItem) {
		String statusText = "";
		if (audioItem != null) {

			String format = getString(R.string.listening_to);

			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				statusText = format + " " + title;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					statusText += " (";
					if (haveAlbum) {
						statusText += album;
						if (haveArtist) {
							statusText += ", " + artist;
						}
						if (haveYear) {
							statusText += ", " + year;
						}
					} else if (haveArtist) {
						statusText += artist;
						if (haveYear) {
							statusText += ", " + year;
						}
					} else if (haveYear) {
						statusText += year;
					}
					statusText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += audioItem.getUri();
				}

			} else {
				title = audioItem.getUri();
				if (title != null && title.length() > 0) {
					statusText = format + " " + audioItem.getUri();
				}
			}

		}
		return statusText;
	}

}
