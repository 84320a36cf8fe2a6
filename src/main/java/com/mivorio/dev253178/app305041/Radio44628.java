/*
 * Radio44628 is a list screen that plays a playlist of radio items through a bound audio service.
 * In onCreate it either asks a playlist manager service to load a cached playlist or builds one
 * from resource arrays. The manager's broadcasts, handled by the playlist receiver, then install
 * that playlist into the list and the service. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of this, so bindings and receivers exist only
 * between those calls. Buttons and menus send action intents to the audio, cache or ringtone
 * services, while preferences keep the repeat and shuffle modes and the list position.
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

public class Radio44628 extends SherlockListActivity implements View.OnClickListener  {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog fills
	 * the two track info dialogs.
	 */
	private static final int DIALOG_PODCAST_PLAYER_TYPE_PROMPT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group and reads the list
	 * position from the item id. onCreateContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Track info dialog contents, kept in fields so onSaveInstanceState can carry them across
	 * recreation; trackInfoScrollY is the dialog's saved scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog is fetching; saved as GettingTrackInfo and, when present
	 * after recreation, it marks track info as pending in onCreate.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Forgets the running fetch and its item without cancelling the task.
	 */
	final void resetTrackInfoState() {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
	}

	/**
	 * This screen's playlist: built from resources in onCreate or replaced by the playlist
	 * receiver, and null until one of those happens.
	 */
	Playlist playlist;
	PlaylistTask pendingTask;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * Drives the blinking time text while paused: blinkTimeText starts it and showTimeText stops
	 * it.
	 */
	ProgressIndicator progressTimer = new ProgressIndicator(new ToggleVisibilityRunnable(this));
	/**
	 * Last text shown as the track title, mirrored by setTrackTitle and saved across recreation;
	 * the receivers compare it with the no-track string.
	 */
	String statusText;

	private View trackInfoView;
	private Radio44628$PlaylistManagerReceiver playlistReceiver;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private ImageView albumArtView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	private PlaylistCacheSyncTask loadTask;
	/**
	 * List scroll state from onRestoreInstanceState; onResume applies it once and clears it.
	 */
	private Parcelable listState;
	/**
	 * -1 means not yet resolved; onCreate looks the theme up only then.
	 */
	int themeId = -1;
	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	private Toast toast = null;
	/**
	 * onStop unbinds the audio connection only when this is true; bindRequested stops onStart from
	 * issuing a second bind while one is pending.
	 */
	boolean serviceBound = false;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Added to list positions to get playlist indices; it is never assigned here, so positions and
	 * indices coincide.
	 */
	private int listOffset;
	/**
	 * Posted on the time view with a one second delay by updateProgress while the service is
	 * playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable4(this);
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * shows the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * These flags gate both the context menu entries and their handlers; ringtone, notification
	 * and alarm start off and only share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, the share action item is removed and sharing goes through onOptionsItemSelected
	 * instead.
	 */
	private boolean shareProviderEnabled = false;
	/**
	 * True when the track resources describe a playlist the manager can expand; it turns on the
	 * refresh action and the save in onStop.
	 */
	private boolean playlistExpandable;
	private Radio44628$AudioServiceReceiver audioReceiver;
	private Radio44628$SetRingtoneReceiver ringtoneReceiver;
	private ServiceConnection audioConnection = new RadioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection9(this);
	private boolean bindRequested = false;
	/**
	 * onStop unbinds the cache connection only when this is true, and onStart binds it only when
	 * it is false.
	 */
	boolean ready;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	boolean resumeOnStart = false;

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative index is ignored, so only rows at or after the offset start playback.
		int index = position + this.listOffset;
		if (0 <= index) {
			this.playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on leaving, but not while the manager is already saving
		// or expanding.
		if (this.playlistExpandable && ! Radio44628_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Clearing bindRequested together with the binding lets the next onStart bind again.
		if (this.serviceBound) {
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.ready) {
			this.unbindService(cacheConnection);
			this.ready = false;
		}
		// Receivers are nulled after unregistering so onStart registers fresh ones; broadcasts
		// sent while stopped are missed, and onStart's updateProgress resyncs the views.
		if (this.audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		// The dropped references are found again on demand by setTrackTitle and resetProgress.
		// Until then, position broadcasts update only the time text.
		this.trackTitleView = null;
		this.seekBar = null;
		// Clears both the spinner and any pending spinner request.
		this.hideRefreshProgress();
		AdManager.onStop();
	}

	@Override
	protected void onDestroy() {
		AdManager.onDestroy();
		super.onDestroy();
		AudioService service = this.audioService;
		// Only the service reference is dropped here; the binding itself was already released in
		// onStop.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		// Detaches the album art drawables before dropping the view reference.
		if (this.albumArtView != null) {
			this.albumArtView.setImageDrawable(null);
			this.albumArtView.setBackgroundDrawable(null);
			this.albumArtView = null;
		}
	}

 	/**
 	 * A single toast is created once and reused, with its text replaced each time; null or empty
 	 * text shows nothing.
 	 */
 	private void showToast(String text) {
 		if (text != null && text.length() > 0) {
 			if (this.toast == null) {
 				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
 			}
 			if (this.toast != null) {
 				this.toast.setText(text);
 				this.toast.show();
 			}
 		}
 	}
 	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	// With the provider enabled the share item gets an intent built now, so its text reflects
    	// the track at menu creation; otherwise the item is removed.
    	if (shareProviderEnabled) {
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) share_item.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	inflater.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only when needed, and a spinner requested before the menu
    	// existed is shown now.
    	if (this.needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (this.startProgressWhenReady) {
    			showRefreshProgress();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Prefers the service's now-playing text plus the current item's URI when it may be shared,
	 * then the playlist's current item, then a line naming the app. For example, title T with a
	 * shareable URI U gives the listening_to string, T and U joined by spaces.
	 */
	private Intent buildShareIntent() {
		String shareBody = "";
		String status = "";
		String track = "";
		if (this.audioService != null && this.audioService.hasCurrentTrack()) {
			//get track title from AudioService
			track = this.audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title.
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to) + " " + track;
			}
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (status.length() > 0) {
					status = status + " ";
				}
				status = status + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			//get track title from playlist
			AudioItem item = playlist.getCurrentItem();
			status = this.buildNowPlayingText(item);
		}
		if (status.length() != 0) {
			shareBody = status;
		} else {
			String appName = ThemeHelper.getAppName(Radio44628.this, themeId);
			shareBody = getString(R.string.listening_to) +  " " + appName;
		}

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		return sharingIntent;
	}

	/**
	 * Builds listening_to plus the title, an optional detail list in parentheses and, when
	 * shareable, the URI. With no title it falls back to listening_to plus the URI regardless of
	 * shouldShareUri, and with neither it returns an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				text = listeningTo + " " + title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the present fields are listed, comma-separated, in artist, album, year
				// order; for example, artist A, no album and year Y give T (A, Y).
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = listeningTo + " " + item.getUri();
				}
			}
		}
		return text;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items count as handled only with a playlist. Shuffle items apply the mode but
		// leave handled false, so they still pass through ThemeHelper and the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService s = audioService;
			}
			Toast.makeText(
				this,
				R.string.no_current_track_available,
				Toast.LENGTH_LONG
			).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first so restoreListState returns to it once the expanded
			// playlist arrives.
			this.saveListPosition();
			this.expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through startService with the service's stop action, not a direct
				// call.
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = this.buildShareIntent();
			this.startActivity(shareIntent);
			handled = true;
			break;
		}
		if (handled || ThemeHelper.handleOptionsItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the service, this playlist and the preferences file. savedRepeatMode
	 * reads it back, so the repeat button cycles from the stored value.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
 	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
	 * RepeatMode constant name.
	 */
	final RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(this.getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
 	
	/**
	 * Sets the mode on this playlist and on the service's playlist object, which may be a
	 * different object. It is persisted as PLAYLIST_MODE, but getPlaylistMode reads it from the
	 * playlists, not from the preferences.
	 */
	private void setPlaylistMode(PlaylistMode playMode, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(playMode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playMode);
		}
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
 	}
 	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, shoutcast, description) shows its heading,
		// divider and text only when its text is non-empty, otherwise all three are hidden; a
		// missing title shows the no-title string.
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view rather than run now, so it runs after the
							// view processes the changes above.
							scrollView.post(new StationScrollRunnable(this, scrollView));
						}
					}
				} else {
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
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Showing the progress dialog starts the fetch: live streams use InfoFetchTask on the
			// URI, asset tracks read metadata from the asset file, and other tracks load from the
			// URI. The running task is kept in trackInfoTask.
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					this.trackInfoItem = item;
					StreamInfoCallback3 callback = new StreamInfoCallback3(this, item);
					InfoFetchTask infoTask = new InfoFetchTask(callback);
					trackInfoTask = infoTask;
					infoTask.execute(item.getUri());
				} else {
					this.trackInfoItem = item;
					StationTrackInfoCallback callback = new StationTrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						this.trackInfoTask = loader;
						try {
							String trackFileName = item.getUri();
							String folder = this.playlist != null ? this.playlist.getFolder() : null;
							// Asset names are resolved inside the playlist's folder when it has
							// one: folder F and URI a.mp3 open F/a.mp3.
							if (folder != null && ! "".equals(folder)) {
								trackFileName = folder + "/" + trackFileName;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(trackFileName);
							loader.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable is posted instead of propagating the error.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new StationTrackInfoRunnable(this, item));
							}
						}
					} else { //track is not an asset
						UrlLoadTask task = new UrlLoadTask(callback);
						this.trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else if (this.handler != null) {
				// With no item to fetch, an error runnable is posted to the handler.
				this.handler.post(new StationTrackInfoErrorRunnable(this));
			}
		}
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_TRACK_INFO:
    		LayoutInflater inflater = LayoutInflater.from(this);
    		// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text views
    		// and scroll view.
    		this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(this.trackInfoView)
			.setPositiveButton(R.string.ok, new StationClickFlagListener(this))
			.setOnCancelListener(new StationCancelFlagListener(this))
			.create();
    		break;
    	case DIALOG_TRACK_INFO_PROGRESS:
    		ProgressDialog pd = new ProgressDialog(this);
    		dialog = pd;
    		pd.setMessage(getString(R.string.getting_track_info));
    		pd.setIndeterminate(true);
    		pd.setOnCancelListener(new StationCancelTaskListener(this));
    		break;
    	case DIALOG_PODCAST_PLAYER_TYPE_PROMPT:
    		dialog = DialogFactory.create(this);
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }
    
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = ((ViewStub)this.findViewById(R.id.music_controls));
		if (stub != null) {
			// The controls stub is inflated with the radio controls; NO_ID lets the inflated root
			// keep its own id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		//build button pointers
		if (Radio44628.this.playButton == null) {
			// Buttons are looked up once and this activity handles their clicks in onClick.
			Radio44628.this.playButton = ((ImageButton)Radio44628.this.findViewById(R.id.play));
		}
		if (Radio44628.this.playButton != null) {
			Radio44628.this.playButton.setOnClickListener(Radio44628.this);
		}
		if (Radio44628.this.pauseButton == null) {
			Radio44628.this.pauseButton = ((ImageButton)Radio44628.this.findViewById(R.id.pause));
		}
		if (Radio44628.this.pauseButton != null) {
			Radio44628.this.pauseButton.setOnClickListener(Radio44628.this);
		}
		if (Radio44628.this.stopButton == null) {
			Radio44628.this.stopButton = ((ImageButton)Radio44628.this.findViewById(R.id.stop));
		}
		if (Radio44628.this.stopButton != null) {
			Radio44628.this.stopButton.setOnClickListener(Radio44628.this);
		}
		boolean trackInfoPending = false;
		if (Radio44628.this.themeId == -1) {
			Radio44628.this.themeId = ThemeHelper.getThemeId(Radio44628.this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, false);
			ThemeHelper.applyTheme(ab, Radio44628.this.themeId);
		}
		ListView list = getListView();
		registerForContextMenu(list);
		// Restores the track info state. trackInfoPending becomes true when the dialog was showing
		// or a fetch was under way, and it keeps maxAge at 0 below instead of one day.
		if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	trackInfoPending = showingTrackInfo;
	    	if (trackInfoItem != null) {
	    		trackInfoPending = true;
	    	}
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	this.statusText = savedInstanceState.getString("StatusText");
	    	if (this.statusText != null) {
	    		this.setTrackTitle(this.statusText);
	    	}
	    	this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
		// When the manager is idle, an expandable playlist is requested from the cached file
		// through the manager, answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A
		// non-expandable one is built directly from the resource arrays.
		if (! Radio44628_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
    			this,
    			R.array.Radio44628_track_types,
    			R.array.Radio44628_track_files
    		);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 0;
				if (! this.showingTrackInfo && ! trackInfoPending) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
	    		Intent intent = new Intent(
	    			"com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.action.LOAD",
	    			null,
	    			this,
	    			Radio44628_PlaylistManager.class);
	    		intent.putExtra(
	    			"com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
	    			"Radio44628_playlist.json"
	    		);
	    		intent.putExtra(
	    			"com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    			maxAge
	    		);
	    		startService(intent);
			} else { //no remote playlist so load from assets
    	    	playlist = new PlaylistBuilder(this)
	    			.setPath("Radio44628/radio_playlist_305041_253178_44628")
	    			.addTracks(this, R.array.Radio44628_track_files, R.array.Radio44628_track_titles, R.array.Radio44628_track_descriptions, R.array.Radio44628_track_types)
	    			.setExpandMode(ExpandMode.AUTOMATIC)
	    			.setPlaylistMode(getPlaylistMode())
	    			.setRepeatMode(RepeatMode.OFF)
	    			.setOwner(getClass().getName())
	    			.build();
    	    	this.restoreListState(list);
			}
		} else {
			//If the playlist is expanding, show the progress indicator.
			if (savedInstanceState == null) {
				// While the manager is busy, the flags are recomputed only on a fresh start; after
				// recreation they came from the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
		    			this,
		    			R.array.Radio44628_track_types,
		    			R.array.Radio44628_track_files
		    		);
			}
			if (Radio44628_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showInterstitial(this);
		StartupHelper.init(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is taken fresh here, replacing any restored value that onResume has not
		// used yet.
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; onCreate otherwise defaults
		// it to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
		    	this.trackInfoScrollY = view.getScrollY();
		    	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
    	outState.putString("TrackInfoTitle", this.trackInfoTitle);
    	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    	outState.putString("TrackInfoArtist", this.trackInfoArtist);
    	outState.putString("TrackInfoYear", this.trackInfoYear);
    	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", this.trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    	outState.putString("StatusText", this.statusText);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onPause();
		super.onPause();
		// Saved on every pause so restoreListState can put the list back after a reload.
		this.saveListPosition();
		this.configChanging = false;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		AdManager.onActivityResumed(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.isLoaded();
		}
	}

	/**
	 * Stores the first visible row and its pixel offset: row 5 scrolled 12 px up gives listIndex 5
	 * and listTop -12. It also stores the playlist's player state and current index.
	 */
	private void saveListPosition() {
		int idx = getListView().getFirstVisiblePosition(); 
        	View v = getListView().getChildAt(0);
        	int top = (v == null) ? 0 : v.getTop();
        	//Save the list position and the playlist state.
        	SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", idx);
				editor.putInt("listTop", top);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row and offset; the playlist field must be set before calling.
	 */
	void restoreListState(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Radio44628.this, playlist, R.layout.audio_list_row_radio44628));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			//Restore the saved list position.
        	SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        	if (preferences != null) {
        		int idx = preferences.getInt("listIndex", 0);
        		int top = preferences.getInt("listTop", 0);
        		getListView().setSelectionFromTop(idx, top);
			}
		}
	}

	/**
	 * A track counts as cached only when the cache service is bound, the URI is non-empty and the
	 * file at its cache path exists.
	 */
	boolean isTrackCached(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object for the same playlist, the current track is
		// carried over. Its index is kept if it still points at the service's current item;
		// otherwise that item is found in the new playlist by identity, then by URI. For example,
		// index -1 with the current item at 4 in the new list makes 4 current.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != newPlaylist) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						// This return also skips setPlaylist and refresh.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index not found or out of range leaves the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service already has a playlist,
				// including when it is the same object.
				newPlaylist.setPlaybackState(this.audioService.getState());
			}
			// With no playlist in the service, the new one is installed unchanged.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.refresh();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.isEnabled();
		ThemeHelper.applyTheme(
			this.getSupportActionBar(),
			this.themeId
		);
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps a second bind from being sent before the first one connects.
		if (! this.serviceBound && ! this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev253178.app305041.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra(
				"com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
				3
			);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! this.ready) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		//register for audio service broadcasts
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Radio44628$AudioServiceReceiver(this);
			if (this.audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}
		//register for ringtone setter broadcasts
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio44628$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		//register for Playlist manager broadcasts
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio44628$PlaylistManagerReceiver(this);
			if (this.playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
	    //make sure view states are correct
	    this.updateProgress();
	}

	/**
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		final AudioService s = this.audioService;
	}

	/**
	 * Prefers this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Without the menu item the request is only recorded, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	final void showRefreshProgress() {
   		if (this.refreshMenuItem != null) {
  			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
  			this.startProgressWhenReady = false;
  		} else {
  			this.startProgressWhenReady = true;
  		}
	}

	final void hideRefreshProgress() {
   		if (this.refreshMenuItem != null) {
   			this.refreshMenuItem.setActionView(null);
  		}
  		this.startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this screen's playlist. The title is set only when the
	 * view reference was dropped, a position of -1 shows 0:00, and while playing progressUpdater
	 * is posted 1000 ms ahead.
	 */
	final void updateProgress() {
		if (this.audioService != null && this.isPlayingPlaylist()) { //service is bound
			if (this.audioService.hasCurrentTrack()) {
				//update track title
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				//update seek position
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					this.setTimeText(TimeFormat.format(seekPosition));
				} else {
					this.setTimeText("0:00");
				}
				//update progress
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * True only when both exist and isSamePlaylist matches this screen's playlist with the
	 * service's.
	 */
	final boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	void updatePlayPauseButtons(boolean playing) {
		// A service playing another playlist always leaves the play button showing and the pause
		// button hidden.
		playing = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = ((ImageButton)this.findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void showTimeText() {
		// Stops the blinking timer and makes the time text visible; it does nothing when either
		// the timer or the view is missing.
		if (this.progressTimer != null && this.timeCurrentView != null) {
			this.progressTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void blinkTimeText() {
		if (this.progressTimer != null) {
			this.progressTimer.start();
		}
	}

	void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
    		int id = view.getId();
    		if (id == R.id.play) {
    			if (this.audioService != null) {
    				// Play hands this playlist to the service first, then asks it to play the
    				// playlist's current index, or index 0 without a playlist.
    				this.audioService.setPlaylist(playlist);
					this.audioService.refresh();
    				Intent intent = new Intent(
    					this.audioService.getPlayAction(),
    					null,
    					this,
    					this.audioService.getClass()
    				);
    				if (playlist != null) {
    					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist.getCurrentIndex());
    				} else {
    					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", 0);
    				}
			    	intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
    				this.startService(intent);
    			}
    		} else if (id == R.id.pause) {
    			if (this.audioService != null) {
    				this.startService(
						new Intent(
							this.audioService.getPauseAction(),
							null,
							this,
							this.audioService.getClass()
						)
					);
    			}
    		} else if (id == R.id.stop) {
    			if (this.audioService != null) {
    				this.startService(
    					new Intent(
    						this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass()
						)
					);
    			}
    		} else if (id == R.id.prev) {
    			// Prev and next go to the service only when it plays this playlist. Otherwise they
    			// just move this playlist's cursor and redraw the list, without starting playback.
    			if (this.isPlayingPlaylist()) {
    				this.startService(
    					new Intent(
							this.audioService.getPreviousAction(),
							null,
							this,
							this.audioService.getClass()
						)
					);
    			} else if (this.playlist != null) {
    				this.playlist.moveToPrevious();
    				BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
        			Toast.makeText(
        				Radio44628.this,
        				R.string.error_no_playlist,
        				Toast.LENGTH_LONG
        			).show();
    			}
    		} else if (id == R.id.next) {
    			if (this.isPlayingPlaylist()) {
    				this.startService(
    					new Intent(
    						this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass()
                        )
                    );
    			} else if (this.playlist != null) {
    				this.playlist.moveToNext(AdvanceMode.MANUAL);
    				BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			} else {
        			Toast.makeText(
        				Radio44628.this,
        				R.string.error_no_playlist,
        				Toast.LENGTH_LONG
        			).show();
    			}
    		} else if (id == R.id.indicator_shuffle_box) {
    			if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
    				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
    			} else {
    				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
    			}
    		} else if (id == R.id.indicator_repeat_box) {
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
    			// stored mode rather than the playlist's.
    			RepeatMode mode = this.savedRepeatMode();
    			switch(mode) {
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Entries appear only for a valid playlist index; each entry's item id is the list
		// position, which onContextItemSelected turns back into an index.
		int index = info.position + this.listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(
					CONTEXT_MENU_TRACK_INFO,
					info.position,
					0,
					R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone, notification and alarm entries depend on flags that start false.
			if (this.ringtoneEnabled) {
				menu.add(
					CONTEXT_MENU_AS_RINGTONE,
					info.position,
					0,
					R.string.audio_context_menu_ringtone
				);
			}
			if (this.notificationEnabled) {
				menu.add(
					CONTEXT_MENU_AS_NOTIFICATION,
					info.position,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}
			if (this.alarmEnabled) {
				menu.add(
					CONTEXT_MENU_AS_ALARM,
					info.position,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}
			if (this.shareEnabled) {
				menu.add(
					CONTEXT_MENU_SHARE,
					info.position,
					0,
					R.string.audio_context_menu_share
				);
			}
		} 
	}

	/* 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int menuItemIndex = item.getItemId();
		// Id -1 and unknown groups go to the superclass; every other group counts as handled, even
		// when its branch did nothing.
		if (menuItemIndex != -1) {
    		int index = menuItemIndex + this.listOffset;
			switch(item.getGroupId()) {
    		case CONTEXT_MENU_AS_RINGTONE:
    			if (this.ringtoneEnabled) {
            		this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		case CONTEXT_MENU_AS_NOTIFICATION:
    			if (this.notificationEnabled) {
            		this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		case CONTEXT_MENU_AS_ALARM:
    			if (this.alarmEnabled) {
    				this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		case CONTEXT_MENU_DOWNLOAD:
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(index);
        			// Only cacheable, non-live items are downloaded, through the bound cache
        			// service or, when unbound, a DOWNLOAD intent whose AUTOPLAY extra is false
        			// here and true for download-and-play.
        			if (audioItem != null && audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
            			if (cacheService != null) {
                			cacheService.download(audioItem.getUri(), false, false);
            			} else {
            				Intent intent = new Intent(
            						"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", 
            	    				null, 
            	    				this, 
            	    				AudioCacheService.class
                    		);
            				intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
            				intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
            				this.startService(intent);
            			}
        			}
        		}
    			break;
    		case CONTEXT_MENU_PLAY:
    			this.playTrack(index);
    			break;
    		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null && audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
            			if (cacheService != null) {
                			cacheService.download(audioItem.getUri(), false, true);
            			} else {
            				Intent intent = new Intent(
            						"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", 
            	    				null, 
            	    				this, 
            	    				AudioCacheService.class
                    		);
            				intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
            				intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
            				this.startService(intent);
            			}
        			}
        		}
    			break;
    		case CONTEXT_MENU_RESUME:
    			this.playTrack(index);
    			break;
    		case CONTEXT_MENU_PAUSE:
    			// Pause and stop act only on the row that is current in the service's copy of this
    			// playlist, with auto-resume turned off first.
    			if (this.audioService != null && playlist != null
    					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.refresh();
					this.audioService.setAutoResume(false);
					this.startService(
						new Intent(
							this.audioService.getPauseAction(),
							null,
							this,
							this.audioService.getClass()
						)
					);
    			}
    			break;
    		case CONTEXT_MENU_STOP:
	    		if (this.audioService != null && playlist != null
	    				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.refresh();
					this.audioService.setAutoResume(false);
					this.startService(
						new Intent(
							this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass()
						)
					);
    			}
    			break;
    		case CONTEXT_MENU_RESET_POSITION:
    			if (this.audioService != null && playlist != null) {
    				boolean changed = false;
    				// For the current track, the player is released and the cached copy cleared.
    				// For any other row, only the cached copy is cleared, which needs the cache
    				// service. The list is redrawn only when something changed.
    				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
    					this.audioService.refresh();
    					this.audioService.setAutoResume(false);
    					this.audioService.releasePlayer();
    					if (cacheService != null) {
    						cacheService.deleteItem(playlist.getEntry(index));
    					}
    					changed = true;
    				} else if (cacheService != null) {
    					cacheService.deleteItem(playlist.getEntry(index));
    					changed = true;
    				}
    				if (changed) {
    					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}
    			break;
    		case CONTEXT_MENU_TRACK_INFO:
    			if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null) {
	    				if (audioItem.getType().isLiveStream()) {
	    					// The item is stored before the dialog is shown because
	    					// onPrepareDialog reads it to start the fetch.
	    					this.trackInfoItem = audioItem;
							this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
	    				} else {
	    					this.trackInfoItem = audioItem;
							this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
	    				}
        			}
        		}
    			break;
    		case CONTEXT_MENU_REMOVE_FROM_CACHE:
        		// Unlike delete, cancelling needs a bound cache service and does nothing without one.
        		if (playlist != null && this.cacheService != null) {
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null) {
            			cacheService.cancelDownload(audioItem.getUri());
        			}
        		}
    			break;
    		case CONTEXT_MENU_DELETE_FROM_CACHE:
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null) {
            			// Deleting works with or without a bound cache service, falling back to a
            			// DELETE intent.
            			if (cacheService != null) {
            				cacheService.deleteItem(audioItem.getUri());
            			} else {
            				Intent intent = new Intent(
            						"com.mivorio.dev253178.app305041.AudioCache.action.DELETE", 
            	    				null, 
            	    				this, 
            	    				AudioCacheService.class
                    		);
            				intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
            				this.startService(intent);
            			}
        			}
        		}
    			break;
    		case CONTEXT_MENU_SHARE:
    			// Share text comes from buildNowPlayingText for the chosen row, falling back to
    			// the app-name line when that is empty; failures show a toast and share nothing.
    			if (this.shareEnabled) {
    				Intent shareIntent = null;
            		String shareBody = "";
            		String trackText = "";
            		if (this.playlist != null) {
            			AudioItem audioItem = playlist.getItem(index);
            			if (audioItem != null) {
            				trackText = this.buildNowPlayingText(audioItem);
            				if (trackText.length() != 0) {
            					shareBody = trackText;
            				} else {
                    			String appName = ThemeHelper.getAppName(Radio44628.this, this.themeId);
            					shareBody = getString(R.string.listening_to) +  " " + appName;
            				}
        					shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        					shareIntent.setType("text/plain");
        					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            			} else {
                			Toast.makeText(
                				Radio44628.this,
                				R.string.error_could_not_get_selected_item,
                				Toast.LENGTH_LONG
                			).show();				
            			}
            		} else {
            			Toast.makeText(
            				Radio44628.this,
            				R.string.error_no_attached_playlist,
            				Toast.LENGTH_LONG
            			).show();
            		}
        			if (shareIntent != null) {
        				this.startActivity(shareIntent);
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
	 * Sends a playlist skeleton (path, modes and owner, with no tracks added) to the manager's
	 * EXPAND action. The intent also carries the resource array ids and file name and asks the
	 * manager to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and both
	 * hide the spinner started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.action.EXPAND",
		    null,
		    this,
		    Radio44628_PlaylistManager.class);
    	Playlist extraPlaylist  = new PlaylistBuilder(this)
    		.setPath("Radio44628/radio_playlist_305041_253178_44628")
    		.setExpandMode(ExpandMode.AUTOMATIC)
    		.setPlaylistMode(getPlaylistMode())
    		.setRepeatMode(RepeatMode.OFF)
    		.setOwner(getClass().getName())
    		.build();
    	if (extraPlaylist != null) {
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", extraPlaylist);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44628_track_files);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44628_track_titles);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44628_track_descriptions);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44628_track_types);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44628_playlist.json");
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		showRefreshProgress();
    	} else {
    		Toast.makeText(
    			Radio44628.this,
    			"Unable to expand playlist.",
    			Toast.LENGTH_LONG
    		).show();
    		restoreListState(getListView());
    	}
	}

	/**
	 * Sends the current playlist to the manager's SAVE action under the same file name used for
	 * loading.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev253178.app305041.Radio44628.PlaylistManager.action.SAVE",
		    null,
		    this,
		    Radio44628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44628_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", this.playlist);
		startService(intent);
	}

	/**
	 * statusText is updated even when the view is absent, so the title survives recreation through
	 * onSaveInstanceState.
	 */
	void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the playlist cursor, then plays through the service using the adapter's item at the
	 * same index, so nothing plays without a service or item. The title reference is dropped so
	 * updateProgress rewrites the title, and when unbound the play intent also serves to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
   			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(index);
		if (audioItem != null && this.audioService != null) {
	    	this.audioService.setPlaylist(this.playlist);
	    	this.audioService.refresh();
	    	
	    	this.audioService.setAutoResume(false);
	    	
		    Intent intent = new Intent(
				this.audioService.getPlayAction(),
				null,
				this,
				this.audioService.getClass()
			);
		    intent.putExtra(
				"com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
				index
			);
		    this.startService(intent);
		    this.trackTitleView = null;
	    	if (! this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    	} else {
	    		updateProgress();
	    	}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw(new IllegalArgumentException("Invalid type: " + type));
		}
		return name;
	}

	/**
	 * Checks, in order, mounted external storage, an attached playlist, a valid item, a non-live
	 * item and, for ringtones, a phone radio. Each failure shows its own toast, and success hands
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    if (playlist != null) {
		    	AudioItem item = null;
		    	if (playlist.isValidIndex(index)) {
		    		item = playlist.getItem(index);
		    	}
			    if (item != null) {
					if (item.getType().isLiveStream()) {
    	    			Toast.makeText(
    	    				this, 
    	    				getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
    	    				Toast.LENGTH_LONG
    	    			).show();
					} else {
						boolean hasTelephony = true;
					    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					    // Devices reporting PHONE_TYPE_NONE can still set notification and alarm
					    // sounds, but not ringtones.
					    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
					    	hasTelephony = false;
					    }
		    			if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
			        		Intent intent = new Intent(
			        			this,
			        			SetRingtoneService.class
			        		);
			        		intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
			        		intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			        		intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
			        		this.startService(intent);
		    			} else {
		    				Toast.makeText(
		        				this,
		        				R.string.unable_to_set_ringtone_on_wifi,
		        				Toast.LENGTH_LONG
		        			).show();
		    			}
					}
				} else { 
	    			Toast.makeText(
	    				this,
	    				R.string.error_could_not_get_selected_item,
	    				Toast.LENGTH_LONG
	    			).show();
			    }
			} else {
				Toast.makeText(
					this,
					R.string.error_no_attached_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG
			).show();
		}
	}
}
