/*
 * Screen that lists a radio playlist and drives playback through AudioService, with downloads
 * handled by AudioCacheService. onStart binds both services and registers three broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the receivers only
 * act while the screen is visible. The playlist is either built directly from resource arrays or
 * requested from Radio44632_PlaylistManager. Its reply arrives later through the playlist
 * receiver, which replaces the shared playlist field and forwards it to the service. Playlist mode
 * and repeat mode live in the AUDIO_PREFS preferences, and the list scroll position in the
 * activity's own preferences.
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

public class Radio44632 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means no theme chosen yet; onCreate then resolves it through ThemeHelper, and onStart
	 * reapplies it.
	 */
	int actionBarTheme = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Package-visible so the audio receiver can move it; onStop sets it to null and the receiver
	 * looks it up again.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText; also the view on which positionUpdater is posted.
	 */
	TextView currentTimeView;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart does not bind again while the
	 * connection is pending; both flags are cleared in onStop once serviceBound is true.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Each sound flag decides both whether its context-menu entry is added and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean hasShareAction = false;
	/**
	 * Saved across recreation; when true, the info dialog is filled in onPrepareDialog and
	 * onCreate requests the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	
    private View trackInfoView;
    /**
     * The track-info strings are saved in onSaveInstanceState and restored in onCreate, so the
     * info dialog can be filled again after recreation.
     */
    String trackInfoTitle; 
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription; 
	/**
	 * Scroll offset of the info dialog's scroll view, written only while that dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched; it is saved too, so a fetch cut off by recreation
	 * marks the track info for refresh in onCreate.
	 */
	AudioItem infoItem;
	/**
	 * Running info fetch, cancelled in onDestroy.
	 */
	TrackInfoTask infoLoadTask;
	
	boolean unusedFlag = false;
	
	/**
	 * Used by onPrepareDialog to post its fallback runnables when no fetch can start.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle; the receivers compare it with the no-track placeholder,
	 * and it is saved across recreation.
	 */
	String statusText;
    private Radio44632$SetRingtoneReceiver setRingtoneReceiver;
    private Radio44632$PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection audioConnection = new PlaylistServiceConnection(this);
    AudioService audioService;
    /**
     * true between onRetainNonConfigurationInstance and the following onPause.
     */
    private boolean configChanging;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	private Radio44632$AudioServiceReceiver audioServiceReceiver;
	Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private RadioCacheSyncTaskAlt pendingTask;
	
    private ServiceConnection serviceConnection = new CacheServiceConnection10(this);
    
    AudioCacheService audioCacheService;
    /**
     * Guards the cache service bind in onStart and the unbind in onStop.
     */
    boolean audioCacheReady;
	
	PlaylistTask loader;
	
	/**
	 * Started while playback is paused, and stopped when playback runs, with the time view made
	 * visible again.
	 */
	ProgressIndicator loadingIndicator = 
			new ProgressIndicator(new ToggleVisibilityRunnable2(this));

	/**
	 * Posted one second after refreshPlaybackUi whenever the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable5(this);
    /**
     * Held from onRestoreInstanceState until onResume applies it to the list view.
     */
    private Parcelable savedListState;

	static String getTag() {
		return "Radio44632";
	}

	/**
	 * Same steps as the Paused branch of the audio receiver.
	 */
	final void showPausedState() {
		updatePlayPauseButtons(false);
		if (loadingIndicator != null) {
			loadingIndicator.start();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			// Play hands the local playlist to the service before starting it at the playlist's
			// current index (0 without a playlist), with player type 3.
			if (id == R.id.play) {					
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
		            startService(intent);
				}
			} 
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
				}
			} 
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
				}
			} 
			else if (id == R.id.prev) {
				// isPlayingThisPlaylist is true only with a non-null service, so audioService is
				// safe to use in the busy branch.
				boolean busy = isPlayingThisPlaylist();
				if (busy) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(intent);
				}
				else {
					// When the service is not on this playlist, only the local cursor moves and
					// the list is redrawn to mark the new row; nothing plays.
					if (playlist != null) {
						playlist.moveToPrevious();
						/**
						 * Sequence position has changed, 
						 * force list adapter to refresh.
						 */
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} 
			else if (id == R.id.next) {
				boolean busy = isPlayingThisPlaylist();
				if (busy) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						/**
						 * Sequence position has changed, 
						 * force list adapter to refresh.
						 */
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} 
			else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} 
			else if (id == R.id.indicator_repeat_box) {
				// Cycles the saved mode: ALL_TRACKS to OFF, OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS.
				RepeatMode mode = savedRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				}
			} 
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
        super.onBackPressed();
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();

		if (position != -1) {
			handled = true;
			
			position += listOffset;
			switch(item.getGroupId()) {
			case 1:
				// Groups 1 to 3 set the item as ringtone, notification or alarm sound, and each is
				// ignored when its flag is off.
				if (ringtoneEnabled) {
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}				
				break;
			case 2:
				if (notificationSoundEnabled) {
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}				
				break;
			case 3:
				if (alarmSoundEnabled) {
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				}	
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item with neither title nor URI describes as empty, so the text
							// falls back to the listening-to string plus the app name.
							String text = describeItem(audioItem);
					        if (text.length() == 0) {
					        	String appName = ThemeHelper.getAppName(
					        			this, actionBarTheme);
					        	text = getString(R.string.listening_to) + " " + appName;
					        }
					        shareIntent = new Intent(Intent.ACTION_SEND);
					        shareIntent.setType("text/plain");
					        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
				    	else {
						    Toast.makeText(this, 
						    		R.string.error_could_not_get_selected_item, 
						    		Toast.LENGTH_LONG).show();
				    	}
					}
					else {
						Toast.makeText(this, 
								R.string.error_no_attached_playlist, 
								Toast.LENGTH_LONG).show();
					}	
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}				
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Groups 11 and 12 download only cacheable, non-live items, with autoplay on
					// or off. When the cache service is not bound, the same request goes out as a
					// DOWNLOAD intent that also starts the service.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent(
									"com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", 
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
				            startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", 
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
				            startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs a bound cache service; otherwise nothing happens.
						if (audioCacheService != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break; 				
			// Groups 14 and 15 both play the row.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause (16) and stop (17) apply only when the service plays this playlist and the
				// pressed row is its current track; auto-resume is turned off first.
				boolean thisPlaylist = 
					audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist());
				if (thisPlaylist) {
					thisPlaylist = playlist.isCurrentIndex(position);
				}
				if (thisPlaylist) {
					if (audioService != null) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), 
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				thisPlaylist = 
					audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist());
				if (thisPlaylist) {
					thisPlaylist = playlist.isCurrentIndex(position);
				}
				if (thisPlaylist) {
					if (audioService != null) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getStopAction(), 
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;					
			case 18:
				if (audioService != null && playlist != null) {
					thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (thisPlaylist) {
						thisPlaylist = playlist.isCurrentIndex(position);
					}
					// When the row is the playing track, the player is released before its cached
					// entry is deleted; either way the list is redrawn.
					if (thisPlaylist) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playlist.getEntry(position));
						}
						
						/**
						 * State has changed, 
						 * force list adapter to refresh.
						 */
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else if (audioCacheService != null) {
						audioCacheService.deleteItem(playlist.getEntry(position));
						/**
						 * State has changed, 
						 * force list adapter to refresh.
						 */
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletion goes through the bound service, or else through a DELETE
							// intent carrying the item's URI.
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else {
							Intent intent = new Intent(
									"com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
				            startService(intent);
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Both branches store the item and open the loading dialog;
						// onPrepareDialog chooses the fetch by item type.
						if (audioItem.getType().isLiveStream()) {
							infoItem = audioItem;
	    		            showDialog(DIALOG_INFO_LOADING);						
						}
						else {
							infoItem = audioItem;
	    		            showDialog(DIALOG_INFO_LOADING);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		// Builds the screen, restores saved dialog and menu state, and then either waits on,
		// requests, or builds the playlist.
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.audio_list);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
            	viewStub.setVisibility(View.GONE);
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
		
		if (actionBarTheme == -1) {
			actionBarTheme = ThemeHelper.getThemeId(this);
		}
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(
					actionBar, actionBarTheme);
		}
		
		ListView listView = getListView();

		registerForContextMenu(listView);

		// True when an info fetch was interrupted or the info dialog was open; it drives a max age
		// of 0 below.
		boolean forceTrackInfoRefresh = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
            	forceTrackInfoRefresh = true;
            }
            else {
            	forceTrackInfoRefresh = showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// If the manager is already working, no new request is made; its result arrives through
		// the playlist receiver. Expandability is worked out only on a fresh start, because
		// otherwise the restored flags are kept.
		if (Radio44632_PlaylistManager.isLoadingOrExpanding(
				Radio44632.this)) {
	        if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(
						this, R.array.Radio44632_track_types,
						R.array.Radio44632_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio44632_PlaylistManager.isExpanding(
					Radio44632.this)) {
	        	showRefreshProgress();
	        }
		}
		else {
			playlistIsExpandable = Playlist.isExpandable(
					this, R.array.Radio44632_track_types,
					R.array.Radio44632_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Cached playlists up to one day old are accepted: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000; // Millisecs in 1 day
				if (showingTrackInfo || forceTrackInfoRefresh) {
					maxAgeMillisecs = 0;
				}
				Intent intent = new Intent(
						"com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.LOAD", 
						null, this, Radio44632_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", 
						"Radio44632_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						maxAgeMillisecs);
				startService(intent);
			}
			else {
				// A non-expandable playlist is built at once from the resource arrays, so the
				// adapter can be set without waiting for a broadcast.
				playlist = new PlaylistBuilder(this).setPath(
						"Radio44632/radio_playlist_305041_253178_44632").addTracks(
								Radio44632.this,
								R.array.Radio44632_track_files, 
								R.array.Radio44632_track_titles, 
								R.array.Radio44632_track_descriptions, 
								R.array.Radio44632_track_types).setExpandMode(
										ExpandMode.AUTOMATIC).setPlaylistMode(
												getPlaylistMode()).setRepeatMode(
														RepeatMode.OFF).setOwner(
																getClass().getName()).build();
				updateListAdapter(listView);
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showInterstitial(this);
		
		StartupHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = 
				(AdapterView.AdapterContextMenuInfo) menuInfo; 		
		// The offset is added only to validate and fetch the item. Menu entries carry the raw
		// adapter position, because onContextItemSelected adds the offset itself.
		final int position = adapterMenuInfo.position + listOffset;
		
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.getTitle());
    			menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
    		}
    		else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (ringtoneEnabled) {
    			menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationSoundEnabled) {
    			menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmSoundEnabled) {
    			menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
    			menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
    		}
    	}
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
    	// showDialog creates each dialog once through this method, and onPrepareDialog fills it on
    	// every showing.
    	Dialog dialog;
    	switch (id) {
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	case DIALOG_INFO_LOADING:
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(
    				new CancelLoadingAltListener(this));
    		dialog = progressDialog;
    		break;
    	case DIALOG_RADIO_INFO:        
    		LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
            		trackInfoView).setPositiveButton(R.string.ok, 
            				new ClickDismissAltListener(this)).
            				setOnCancelListener(
            						new CancelDismissAltListener(
            								this)).create();
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();					

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share intent is built when the menu is created, so it reflects the track playing at
		// that moment.
		if (hasShareAction) {
	        MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider shareProvider = 
						(ShareActionProvider) menuItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The default menu is inflated into the same Menu after the radio items.
		inflater.inflate(R.menu.default_options_menu, menu);
		
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// Applies a spinner request made before the refresh item existed.
        	if (startProgressWhenReady) {
        		showRefreshProgress();
        	}
        }
        else {
        	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// After the superclass call, the info fetch is cancelled and the service, item and album
		// art references are dropped.
		AdManager.onPause();
		super.onDestroy();
		AudioService service = audioService;
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		infoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
		    albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Adds listOffset to the tapped position; a negative result plays nothing.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			// The shuffle items leave handled false, so after switching mode they still pass
			// through ThemeHelper and the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only when a playlist exists.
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
				Toast.makeText(this, 
						R.string.no_current_track_available, 
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position and playback state before the playlist is rebuilt by
				// expansion.
				savePlaybackState();
		        expandPlaylist();
		        handled = true;
		        break;
			case R.id.stop:
	            if (audioService != null) {
	            	Intent intent = new Intent(audioService.getStopAction(), null, this, 
	            			audioService.getClass());
		            startService(intent);
				}
	            handled = true;
	            break;
	        case R.id.share:
	            Intent shareIntent = createShareIntent();
	            startActivity(shareIntent);
	            handled = true;
	            break;
		}
		// Anything not handled here goes to ThemeHelper first and then to the superclass.
		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
		super.onPause();
		// Scroll position and player state are written on every pause, and updateListAdapter reads
		// them back.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, shoutcast, description) shows its heading,
		// line and text only when its string is non-empty; otherwise all three are hidden.
		if (id == DIALOG_RADIO_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
	            TextView textView = (TextView) 
	            		trackInfoView.findViewById(R.id.title_text);
	            if (textView != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                	textView.setText(trackInfoTitle);
	                }
	                else {
	                	// A missing title shows the no-title string instead of an empty line.
	                	textView.setText(getString(R.string.no_title));
	                }
	            }
	            
	            View headingView = trackInfoView.findViewById(R.id.artist_heading);
	            View lineView = trackInfoView.findViewById(R.id.artist_line);
	            textView = (TextView) 
	            		trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (headingView != null) headingView.setVisibility(View.VISIBLE);
	                if (lineView != null) lineView.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                	textView.setText(trackInfoArtist);
	                	textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	            	if (headingView != null) headingView.setVisibility(View.GONE);
	            	if (lineView != null) lineView.setVisibility(View.GONE);
	            	if (textView != null) textView.setVisibility(View.GONE);
	            }

	            headingView = trackInfoView.findViewById(R.id.album_heading);
	            lineView = trackInfoView.findViewById(R.id.album_line);
	            textView = (TextView) 
	            		trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (headingView != null) headingView.setVisibility(View.VISIBLE);
	                if (lineView != null) lineView.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                	textView.setText(trackInfoAlbum);
	                	textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	            	if (headingView != null) headingView.setVisibility(View.GONE);
	            	if (lineView != null) lineView.setVisibility(View.GONE);
	            	if (textView != null) textView.setVisibility(View.GONE);
	            }

	            headingView = trackInfoView.findViewById(R.id.year_heading);
	            lineView = trackInfoView.findViewById(R.id.year_line);
	            textView = (TextView) 
	            		trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (headingView != null) headingView.setVisibility(View.VISIBLE);
	                if (lineView != null) lineView.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                	textView.setText(trackInfoYear);
	                	textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	            	if (headingView != null) headingView.setVisibility(View.GONE);
	            	if (lineView != null) lineView.setVisibility(View.GONE);
	            	if (textView != null) textView.setVisibility(View.GONE);
	            }

	            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = (TextView) 
	            		trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (headingView != null) headingView.setVisibility(View.VISIBLE);
	                if (lineView != null) lineView.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                	textView.setText(trackInfoShoutcast);
	                	textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	            	if (headingView != null) headingView.setVisibility(View.GONE);
	            	if (lineView != null) lineView.setVisibility(View.GONE);
	            	if (textView != null) textView.setVisibility(View.GONE);
	            }

	            headingView = trackInfoView.findViewById(R.id.description_heading);
	            lineView = trackInfoView.findViewById(R.id.description_line);
	            textView = (TextView) 
	            		trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (headingView != null) headingView.setVisibility(View.VISIBLE);
	                if (lineView != null) lineView.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                	textView.setText(trackInfoDescription);
	                	textView.setVisibility(View.VISIBLE);
		            	ScrollView scrollView = (ScrollView) 
		            		trackInfoView.findViewById(R.id.scrollview);
		            	if (scrollView != null) {
		            		// Posted so the saved scroll offset is applied after the dialog has
		            		// laid out its content.
		            		scrollView.post(
		            				new ScrollRestoreAltRunnable(
		            						this, scrollView));
		            	}
	                }
	            }
	            else {
	            	if (headingView != null) headingView.setVisibility(View.GONE);
	            	if (lineView != null) lineView.setVisibility(View.GONE);
	            	if (textView != null) textView.setVisibility(View.GONE);
	            }
			}
		}
    	else if (id == DIALOG_INFO_LOADING) {
    		final AudioItem item = infoItem;
    		if (item != null) {
    			// Chooses the fetch for the item: live streams use InfoFetchTask on the URI,
    			// assets use MetadataLoader on an asset descriptor, and anything else uses
    			// UrlLoadTask.
    			if (item.getType().isLiveStream()) {
    				infoItem = item;
    				StreamStatusCallback callback =
    						new StreamStatusCallback(
    								Radio44632.this, item);
    				InfoFetchTask task = new InfoFetchTask(callback);
    				infoLoadTask = task;
    				task.execute(item.getUri());
    			}
    			else {
    				infoItem = item;
					TrackInfoLoadedAltCallback callback =
							new TrackInfoLoadedAltCallback(
									Radio44632.this, item);
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						infoLoadTask = task;
		                try {
		                	String assetPath = item.getUri();
			                String filesPath = playlist != null ? playlist.getFolder() : null;
		                	// A non-empty playlist folder is put in front of the asset URI; for
		                	// example, folder "music" and URI "a.mp3" open "music/a.mp3".
		                	if (filesPath != null) {
			                	if (!"".equals(filesPath)) {
			    					assetPath = filesPath + "/" + assetPath;
			                	}
		                	}
							task.execute(getAssets().openFd(assetPath));
						} 
		                catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the fetch state is cleared and a
							// TrackInfoLoadedAltRunnable for the item is posted instead.
							infoLoadTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(
										new TrackInfoLoadedAltRunnable(
												Radio44632.this, item));
							}
						}
					}
					else {
						UrlLoadTask task = new UrlLoadTask(callback);
						infoLoadTask = task;
						task.execute(item.getUri());
					}
    			}
    		}
    		else {
            	// With no item to fetch, an error runnable is posted instead of starting a task.
            	if (handler != null) {
            		handler.post(new TrackInfoErrorAltRunnable(
            				Radio44632.this));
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
		if (playlistIsExpandable) {
	        AdManager.isLoaded();
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume rather than here, and cleared after use.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		AdManager.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Flags a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list's scroll state is kept both in the Bundle and in savedListState.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog is showing; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
	        View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); 
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription); 
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
	
		super.onStart();

		AdManager.isEnabled();
		
		ThemeHelper.applyTheme(getSupportActionBar(), actionBarTheme);
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service only if it is neither bound nor already requested.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheReady) {
			Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so onStart and onStop stay paired without double registration.
		if (audioServiceReceiver == null) {
	        IntentFilter filter = 					
	        		new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio44632$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
		        registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = 					
	        		new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Radio44632$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
		        registerReceiver(setRingtoneReceiver, filter);
	        }
		}

		if (playlistManagerReceiver == null) {
	        IntentFilter filter = 					
	        		new IntentFilter("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio44632$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
		        registerReceiver(playlistManagerReceiver, filter);
	        }
		}

		// Brings the controls up to date with the service as the screen becomes visible.
		refreshPlaybackUi();

	}

	@Override
	protected void onStop() {
	
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistIsExpandable && 
				!Radio44632_PlaylistManager.isSavingOrExpanding(
						Radio44632.this)) {
			savePlaylist();
		}
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioCacheReady) {
			unbindService(serviceConnection);
			audioCacheReady = false;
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

		// The cached title view is dropped along with the seek bar, so setTrackTitle and
		// refreshPlaybackUi look it up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdManager.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Builds "<listening_to> Title (Artist, Album, Year)", leaving out missing parts and their
	 * commas and adding the URI when the item allows it. For example, title "Song", artist "A" and
	 * year "1999" give "<listening_to> Song (A, 1999)". An untitled item gives "<listening_to>
	 * <uri>", and "" when it has no URI either.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String listeningJustTo = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				text = listeningJustTo + " " + title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
			else {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					text = listeningJustTo + " " + item.getUri();
				}
			}
		}
		return text;
	}

	/**
	 * Prefers the service's now-playing text, with the URI added when the item allows sharing it.
	 * Without a current track in the service it describes the playlist's current item, and an
	 * empty result falls back to the listening-to string plus the app name.
	 */
	private Intent createShareIntent() {
	    String shareString = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
    		String text = audioService.getNowPlayingText();
    		// Empty text and the no-track placeholder both count as nothing to share.
    		if (text == null || 
    				text.length() == 0 || 
    				text.equals(getString(R.string.no_track))) {
    			text = "";
    		}
    		else {
	        	text = getString(R.string.listening_to) + " " + text;
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.shouldShareUri()) {
    			if (text.length() > 0) {
    				text += " ";
    			}
    			text += item.getUri();
    		}
        	shareString = text;
        }
        else if (playlist != null) {
        	int position = playlist.getCurrentIndex();
        	if (position != -1) {
            	AudioItem item = playlist.getCurrentItem();
        		shareString = describeItem(item);
        	}
        }
        if (shareString.length() == 0) {
        	String appName = ThemeHelper.getAppName(this, actionBarTheme);
        	shareString = getString(R.string.listening_to) + " " + appName;
        }
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, shareString);
	    return intent;
	}

	final void expandPlaylist() {
		String fileNamePrefix = "Radio44632/radio_playlist_305041_253178_44632";
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.EXPAND", 
				null, this, Radio44632_PlaylistManager.class);
		// The playlist sent has only a path and modes; the manager fills it from the resource
		// array ids passed beside it.
		Playlist radioPlaylist = new PlaylistBuilder(this).setPath(fileNamePrefix).setExpandMode(
				ExpandMode.AUTOMATIC).setPlaylistMode(
						getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(
								getClass().getName()).build();
		if (radioPlaylist != null) {
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", radioPlaylist);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Radio44632_track_files);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Radio44632_track_titles);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Radio44632_track_descriptions);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Radio44632_track_types);
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", 
					"Radio44632_playlist.json");
			// Asks the manager to save after expanding, so the expanded reply itself saves
			// nothing.
			intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, "Unable to expand playlist.", 
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Uses the local playlist's mode, then the service's, and otherwise SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode =
				null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	final boolean isPlayingThisPlaylist() {
		AudioService service = audioService;
		// True only when the service is present and its playlist counts as the same playlist as
		// this screen's.
		return service != null && playlist != null && 
				playlist.isSamePlaylist(service.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * service's current track position and playback state where possible.
	 */
	final void attachPlaylistToService(Playlist newPlaylist) {
		// A service with no playlist simply receives the new one. A different playlist makes the
		// method return early without handing anything to the service. The same object only gets
		// the playback state copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept if it still points at the service's
					// current item; otherwise that item is found in the new playlist by equality,
					// then by URI. For example, if it sits at 3 in the old list and at 5 in the
					// reordered one, the index becomes 5, and a -1 is never applied.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || 
							!AudioItem.isSame(
									servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newTrackIndex = newPlaylist.indexOf(currentTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	final boolean isCachedFile(String uri) {
		// True only when the cache service is bound, the URI is non-empty, and a file exists at
		// the service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = 
				(AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), 
					null, Radio44632.this, 
					audioService.getClass());
			intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi fetch the title again, since
			// it sets the title only while that view is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// When not bound, the same play intent is used for binding, and the UI refresh is
				// left to the connection.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	private void savePlaybackState() {
		/**
		 * Remember how far the user has scrolled down this list.
		 */
		int firstPosition = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int positionOffset = firstView == null ? 0 : firstView.getTop();
        SharedPreferences prefs = Radio44632.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	            editor.putInt("listIndex", firstPosition);
	            editor.putInt("listTop", positionOffset);
	            if (playlist != null) {
	            	editor.putString("playerState", playlist.getPlayerState().name());
	            	editor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            editor.commit();
        	}
        }
	}

	private void setItemAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage, a valid index and a non-live item; each
		// failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null; 
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getSoundTypeName(type)), 
										Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = 
								(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean hasPhone = telephonyManager != null && 
								telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on devices without a phone.
						if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
				        else {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
				        }
					}
				}
				else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, 
						R.string.error_no_attached_playlist, 
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(type)), 
							Toast.LENGTH_LONG).show();
		}
	}
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44632.PlaylistManager.action.SAVE", 
				null, this, Radio44632_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44632_playlist.json");
		// Sends the current playlist, which may be null, for the manager to write to the shared
		// file name.
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	private void setPlaylistMode(PlaylistMode mode, String text) {
		if (playlist != null) {
			// The mode goes to both the local playlist and the service's playlist, and is
			// persisted so getPlaylistMode callers and later builds agree.
			playlist.setPlaylistMode(mode);
		}
		AudioService service = audioService;
		if (service != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(mode);
			}
		}
		SharedPreferences prefs = getSharedPreferences(
				AUDIO_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	            editor.putString(PREFS_PLAYLIST_MODE, mode.name());
	            editor.commit();
			}
		}
		// Menu callers pass null, so only the indicator taps show a toast.
		if (text != null && text.length() > 0) {
			showMessage(text);
		}
	}

	private void setRepeatMode(RepeatMode mode, String text) {
		if (audioService != null) {
			// Applied to the service directly and to the local playlist, then persisted for
			// savedRepeatMode.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				AUDIO_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	            editor.putString(PREFS_REPEAT_MODE, mode.name());
	            editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showMessage(text);
		}
	}

	final RepeatMode savedRepeatMode() {
		// Defaults to OFF; a stored name that matches no RepeatMode makes valueOf throw
		// IllegalArgumentException.
		return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE).getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
	}

	void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found, so the text survives
		// into the saved state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
            // Only the three RingtoneManager types used by the context menu have names.
            throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	final void refreshPlaybackUi() {
		// Does nothing unless the service is on this playlist. A position of -1 shows "0:00", and
		// a running player schedules positionUpdater one second later.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when no title view is cached yet, which happens after
				// playTrack or onStop.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showMessage(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showRefreshProgress() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu shows it
        // later.
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	startProgressWhenReady = false;
        }
        else {
        	startProgressWhenReady = true;
        }
	}

	final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(null);
        }
        // Also cancels any remembered request, so a later menu creation will not show the spinner.
        startProgressWhenReady = false;
	}

	void updateListAdapter(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter; later calls only swap its playlist. Either way
			// the scroll position saved by savePlaybackState is restored.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, 
						playlist, R.layout.audio_list_row_radio44632));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			/**
			 * Restore previous scroll position.
	    	 */
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
		        int position = prefs.getInt("listIndex", 0);
		        int offset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, offset);
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playback runs on this playlist; otherwise play shows, so exactly
		// one of the two is visible when both exist.
		isPlaying = (isPlaying && 
				isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Preferences file shared for the playlist and repeat modes.
	 */
	static final String AUDIO_PREFS = "com.mivorio.dev253178.app305041.AudioActivity";

	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Dialog ids used with showDialog; id 0 is the DialogFactory dialog.
	 */
	private static final int DIALOG_INFO_LOADING = 3;
	private static final int DIALOG_RADIO_INFO = 2;
}
