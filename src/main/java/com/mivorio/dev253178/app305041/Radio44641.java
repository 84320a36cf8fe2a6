/*
 * Activity that lists a radio playlist and drives playback through a bound AudioService, sending
 * downloads and cache deletion to AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Radio44641_PlaylistManager for a saved JSON copy, whose answer comes
 * back through PlaylistManagerReceiver. onStart binds both services and registers three receivers
 * that call back into the package-visible fields and methods here. onStop unbinds, unregisters and
 * drops cached views, so those callbacks only run between the two. Playback commands go out as
 * startService intents built from the service's own action strings.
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

/**
 * Activity that lists the radio playlist and controls playback.
 */
public class Radio44641 extends SherlockListActivity implements View.OnClickListener 
{

    // Theme
    int themeColor = -1;
    
    // Source type
    private PlayerType sourceType = PlayerType.STREAM;
    
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; null means
     * the receiver is not registered.
     */
    private Radio44641$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio44641$AudioServiceReceiver audioServiceReceiver;

    /**
     * Inflated by onCreateDialog for the track info dialog and read by onSaveInstanceState to keep
     * its scroll offset.
     */
    private View trackInfoView;

	/**
	 * Cancelled and cleared in onStop whenever it is set.
	 */
	private CacheStatusTask loadTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string, and it survives recreation through instance state.
     */
    String statusText;
    
    private Toast toast = null;
    /**
     * Playlist shown in the list; PlaylistManagerReceiver replaces it as a whole when a load or
     * expansion finishes.
     */
    Playlist playlist;
    /**
     * Null until the service connection supplies it and null again after onDestroy, so every use
     * checks it first.
     */
    AudioService audioService;

    /**
     * bindRequested stops onStart from binding a second time while a bind is still pending; onStop
     * clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound = false;
    
    boolean refreshEnabled = false;

    // Track info state
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item for which info was last/currently requested
    AudioItem trackInfoItem;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand.
	 * Such playlists are loaded from and saved to JSON instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
    
    /**
     * Set while the activity is being recreated for a configuration change and cleared in the next
     * onPause.
     */
    private boolean configurationChanging;
    
    /**
     * Used as menu group ids, while the item id carries the list position. onCreateContextMenu
     * adds groups 1, 2, 3, 4 and 6 by literal value, which must stay equal to these constants.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_CACHE_ID = 12;
    private static final int CONTEXT_MENU_PLAY_CACHED_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_REPLAY_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_REMOVE_TRACK_ID = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_ID = 19;
    
    /**
     * Filled by onSaveInstanceState or onRestoreInstanceState and applied once in onResume.
     */
    private Parcelable listState; // Used to restore list position after orientation change
	
    static final int DIALOG_PROGRESS = 0;
	static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Records a request to show refresh progress made before the refresh menu item exists.
	 * onCreateOptionsMenu honours it, and showRefreshProgress clears it once the progress is
	 * shown.
	 */
	private boolean refreshing = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean refreshActionNeeded = false;
	private MenuItem refreshMenuItem;
	/**
	 * Added to adapter positions to turn them into playlist indices in the click and context menu
	 * handlers.
	 */
	private int playlistOffset;

	/**
	 * These views are looked up lazily and looked up again after being set to null, so code that
	 * touches them null-checks after the lookup.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
    private ImageButton stopButton;
	TextView currentTimeView;
	private ImageView albumArtView;
	private TextView trackTitleView;
	SeekBar seekBar;
    /**
     * These flags gate the context menu entries and their handlers; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private Radio44641$SetRingtoneReceiver ringtoneReceiver;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = false;
    
    CacheState status;
    /**
     * Started while paused and stopped on preparing, playing and stopping by the receivers.
     */
    ProgressIndicator cacheProgress = new ProgressIndicator(new BlinkIndicatorRunnable(this));
    boolean cacheEnabled;
    boolean ready;
    
    /**
     * Bound to the thread that constructs the activity, so runnables posted from onPrepareDialog
     * run there.
     */
    private final Handler handler = new Handler();
    
    private ServiceConnection audioServiceConnection = new PlayerServiceConnection5(this);
    private ServiceConnection audioCacheServiceConnection = new SecondaryCacheServiceConnection2(this);
    
    /**
     * Posted on the elapsed-time view one second after updateNowPlaying finds the service playing.
     */
    Runnable progressUpdater = new PlaybackProgressRunnable(this);

    static String getTag() {
    	return "Radio44641";
    }

    /**
     * Drops the references to the track info task and item without cancelling the task.
     */
    final void clearTrackInfo() {
    	currentAsyncTask = null;
    	trackInfoItem = null;
    }
    
    /**
     * Saves the list scroll position and player state to preferences each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
    	AdManager.prepare();
    	AdManager.onDestroy();

    	super.onPause();
        
		// Save list position, if we have one
		savePlaylistState();

		configurationChanging = false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The saved list position is applied once and then forgotten, so later resumes keep
    	// whatever scroll the user has made.
    	if (this.listState != null) {
	        getListView().onRestoreInstanceState(listState);
	        listState = null;
    	}
    	
        AdManager.onActivityResumed(this);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
    		AdManager.isLoaded();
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
     * Marks the coming destroy as a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	configurationChanging = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * onCreate reads back every key written here except listState, which onRestoreInstanceState
     * picks up and onResume applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Save list position
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // A non-null item means track info was being fetched, and onCreate treats that like an
        // open info dialog.
        if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		// Stored in the field as well as the bundle; onCreate restores the field from the
        		// same key with default 0.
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
        
        // The pending-progress flag is saved under this key so the progress reappears once the
        // rebuilt menu has a refresh item.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}
    
	/**
	 * Binds the audio service once per start with the START action and player type 3, and binds
	 * the cache service whenever it is not bound. It then registers the three receivers and syncs
	 * the controls with the service.
	 */
	@Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();
        
        // Apply the current theme
        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyTheme(actionBar, this.themeColor);
        
        this.sourceType = PodcastPreferences.getPlayerType(this);
        
        String action;
        if (!serviceBound && !bindRequested) {
        	// Set before bindService so that a second onStart, or playTrack, does not bind again
        	// before the connection reports back.
        	bindRequested = true;
        	action = "com.mivorio.dev253178.app305041.audio.action.START";
        	
        	Intent i = new Intent(action, null, this, AudioService.class);
			i.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
			
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
        	Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
        	bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
    	// The receiver fields are null after onStop, so each start registers fresh receivers
    	// exactly once.
    	if (this.audioServiceReceiver == null) {
			// Register the broadcast receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new Radio44641$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new Radio44641$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
 		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new Radio44641$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
        
        // Shows the service's state at once when it is already bound; later changes arrive through
        // the receivers.
        updateNowPlaying(); 
    }

    /**
     * Acts only when the service plays this playlist. The title is read from the service only when
     * trackTitleView is null, which onStop and playTrack set up to force a refresh. A position of
     * -1 shows as "0:00", and while playing, progressUpdater is scheduled one second later.
     */
    final void updateNowPlaying() {
    	if (audioService != null && isPlayingThisPlaylist()) {
	    	// Update now playing title
	    	if (audioService.hasCurrentTrack()) {
	    		if (trackTitleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
	    		}

	    		int position = audioService.getPosition();
				if (position != -1) {
		    		setElapsedTime(TimeFormat.format(position));
				} else {
					setElapsedTime("0:00");
				}
	    		
	    		if (audioService.isPlaying()) {
					if (currentTimeView != null) {
	    				currentTimeView.postDelayed(progressUpdater, 1000);
	    			}
	    		}
	    	} else {
	    		setElapsedTime("0:00");
	    	}
	    	
	    	updatePlayPauseButtons(audioService.isPlaying());
    	}
	}

	// Shows the pause button only while this playlist is playing
	void updatePlayPauseButtons(boolean playing) {
		// When playing is true but the service holds another playlist, showPause is false and the
		// play button is shown. Once both buttons are found, exactly one of them is visible.
		boolean showPause = playing && isPlayingThisPlaylist();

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
	 * Looks the view up on first use or after onStop, and skips setting the text when the layout
	 * lacks it.
	 */
	void setElapsedTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the receivers and saved state see
	 * the intended text.
	 */
	void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns "" for a null item or one with neither title nor URI. For example, title "Song", no
	 * album, artist "Band" and year "1999" give listening_to + " Song (Band, 1999)". With
	 * shouldShareUri true, a space and the URI follow. Without a title the result is listening_to
	 * + " " + URI.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackInfo = "";
		
		if (item != null) {
			String nowListeningTo = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				trackInfo = nowListeningTo + " " + title;

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parentheses list the present fields in the order album, artist, year,
				// separated by commas, and are left out when none is present.
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder(trackInfo);
					sb.append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ").append(artist);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");

					trackInfo = sb.toString();
				}
				
				if (item.shouldShareUri()) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo += item.getUri();
				}
				
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					trackInfo = nowListeningTo + " " + item.getUri();
				}
			}
		}
		
		return trackInfo;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// The playlist is written only for expandable playlists, and not while the manager is
			// already saving or expanding.
			if (!Radio44641_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

		}

		if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
		} 

        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
        	unbindService(audioCacheServiceConnection);
        	cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }    	
        
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Dropped so that onStart and the setters look them up again; the receiver's Stopped case
        // also looks seekBar up again.
        trackTitleView = null;
        seekBar = null;

    	// Clears both the progress view and any pending refresh request.
    	hideRefreshProgress();

        AdManager.onStop();
	}
    
    @Override
    protected void onUserLeaveHint() {
    	if (audioService != null) {
    	}
    }

    /**
     * Cancels a running track info task and clears the drawables from the album art view after the
     * superclass teardown.
     */
    @Override
	protected void onDestroy() {
    	AdManager.onPause();
        super.onDestroy();

		AudioService service = audioService;

        if (currentAsyncTask != null) {
        	currentAsyncTask.cancel(true);
        	currentAsyncTask = null;
        }
        
		trackInfoItem = null;
		audioService = null;
        
        if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
        }
    }

	/**
	 * The locals hold one reading of the fields for both the null checks and the comparison; the
	 * result is false whenever either side is missing.
	 */
	final boolean isPlayingThisPlaylist() {
		AudioService service = audioService;
		Playlist playlist = this.playlist;
		return (service != null &&
				playlist != null &&
				playlist.isSamePlaylist(service.getPlaylist()));
	}

	/**
	 * True only when the cache service is bound and a file exists at its cache path for the URI;
	 * null or empty URIs are never counted as cached.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * When the service has a current track, the text is its now-playing text unless that is the
	 * no_track string, plus the URI when the item allows sharing it. Otherwise
	 * buildTrackDescription describes the playlist's current item. If that yields "", the fallback
	 * is listening_to followed by the app name for the theme.
	 */
	private Intent createShareIntent() {
        String trackInfo = "";
		AudioService service = audioService;
		Playlist playlist = this.playlist;
		if (service != null && service.hasCurrentTrack()) {
			String nowListeningTo = getString(R.string.listening_to);
			String title = service.getNowPlayingText();
			
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				trackInfo = nowListeningTo + " " + title;
			}
			
			AudioItem item = service.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo += item.getUri();
				}
			}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			trackInfo = buildTrackDescription(item);
		} 
		
		if (trackInfo.length() == 0) {
        	String themeName = ThemeHelper.getAppName(this, this.themeColor);
        	String nowListeningTo = getString(R.string.listening_to);
        	trackInfo = nowListeningTo + " " + themeName;
        }
		
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		return intent;
	}
	
    /**
     * Before the menu exists, this only sets refreshing so that onCreateOptionsMenu can show the
     * progress later.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshing = false;
    	} else {
    		refreshing = true;
    	}
	}
    
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	refreshing = false;
    }
	
	/**
	 * Share is kept only with shareActionEnabled and gets a share intent built at this moment.
	 * Refresh is kept only when refreshActionNeeded is set, and a pending refreshing request is
	 * shown then.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareActionEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        		provider.setShareHistoryFileName("share_history.xml");
        		provider.setShareIntent(createShareIntent());
        	}
		} else {
			menu.removeItem(R.id.share);
		}
		
        inflater.inflate(R.menu.default_options_menu, menu);

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Inflates the radio controls into the stub, wires the three transport buttons and applies the
	 * theme. It then restores saved dialog and title state and decides where the playlist comes
	 * from.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup player layout
        setContentView(R.layout.audio_list);
        
    	ViewStub controls = ((ViewStub) findViewById(R.id.music_controls));
    	if (controls != null) {
    		controls.setLayoutResource(R.layout.radio_controls);
        	// NO_ID keeps the ids inside the inflated layout, so play, pause and stop can be found
        	// below.
        	controls.setInflatedId(ViewStub.NO_ID);
        	if (controls.inflate() == null) {
        		controls.setVisibility(View.GONE);
        	}
    	}

        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
    		stopButton.setOnClickListener(this);
        }

        // Potentially apply the current theme
        if (this.themeColor == -1) {
        	this.themeColor = ThemeHelper.getThemeId(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ThemeHelper.setHomeEnabled(actionBar, false);

        	ThemeHelper.applyTheme(actionBar, this.themeColor);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);
        
        // Check if we have some saved instance state to restore
        boolean showingOrGettingTrackInfo;
        Bundle extras = savedInstanceState;
        if (extras != null) {
        	this.showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
        	this.trackInfoItem = (AudioItem) extras.getParcelable("GettingTrackInfo");
        	// A pending fetch counts as showing track info, which sets the saved-copy age limit to
        	// 0 below.
        	showingOrGettingTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;

        	this.trackInfoTitle = extras.getString("TrackInfoTitle");
			this.trackInfoAlbum = extras.getString("TrackInfoAlbum");
			this.trackInfoArtist = extras.getString("TrackInfoArtist");
			this.trackInfoYear = extras.getString("TrackInfoYear");
			this.trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
			this.trackInfoDescription = extras.getString("TrackInfoDescription");

			this.trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);

			this.statusText = extras.getString("StatusText");
            if (this.statusText != null) {
            	setTrackTitle(this.statusText);
            }
			// These flags are restored here, but the expandable state is computed again below when
			// the playlist manager is idle.
			this.refreshing = extras.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeeded = extras.getBoolean("NeedRefreshAction");
			this.playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        } else {
        	showingOrGettingTrackInfo = false;
        }
        
		// When the manager is idle, the expandable state is computed from resources. When the
		// manager is already loading or expanding, its result will arrive by broadcast, so no
		// second request is made.
		if (!Radio44641_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio44641_track_types,
					R.array.Radio44641_track_files);

			if (!this.playlistExpandable) {
		    	// Non-expandable playlists are built synchronously from the four resource arrays
		    	// and shown at once.
		    	playlist = new PlaylistBuilder(this)
	        		.setPath("Radio44641/radio_playlist_305041_253178_44641")
					.addTracks(this, R.array.Radio44641_track_files, R.array.Radio44641_track_titles, R.array.Radio44641_track_descriptions, R.array.Radio44641_track_types)
	        		.setExpandMode(ExpandMode.AUTOMATIC)
	        		.setPlaylistMode(getPlaylistMode())
	        		.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
		    	restoreListState(listView);				
			} else {
				// Load the saved playlist; a day-old copy is good enough unless track info is being restored
                this.refreshActionNeeded = true;
				// The limit works out to 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 while track
				// info is restored. The manager answers with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED, and the latter starts an expansion.
				long expirationTime = (showingTrackInfo || showingOrGettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.LOAD", 
						null, this, Radio44641_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44641_playlist.json");
				intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		    	startService(intent);
			}
		} else {
			// Only a fresh start computes the flags again; after recreation the saved values
			// stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio44641_track_types,
					R.array.Radio44641_track_files);
				this.refreshActionNeeded = this.playlistExpandable;
			}
			
			// Playlist Manager task is running
			if (Radio44641_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
        // Map hardware volume button to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showInterstitial(this);

        Tracker.start(this);
    }

	/**
	 * The running track info fetch, set in onPrepareDialog and cancelled in onDestroy.
	 */
	TrackInfoTask currentAsyncTask;

	@Override
    protected void onListItemClick(ListView l, View v, int index, long id) {
		// Negative playlist indices are ignored.
		int position = index + playlistOffset;
		if (position >= 0) {
			playTrack(position);
		}
        super.onListItemClick(l, v, index, id);
    }

	/**
	 * Play hands the service this playlist and asks it to play the current index. Previous and
	 * next go to the service only when it plays this playlist; otherwise only the local cursor
	 * moves and the rows are redrawn.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// TRACK_INDEX is the playlist's current index, or 0 without a playlist; player
					// type 3 matches the value sent when binding in onStart.
					i.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
					startService(i);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat box cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It
				// starts from the saved preference rather than from the playlist's own mode.
				RepeatMode repeatMode = savedRepeatMode();
				switch (repeatMode) {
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
			}
		}
	}
    
	/**
	 * Selects the index in the playlist first so the adapter and the service see it. It then hands
	 * the service the playlist and a play intent for that index with auto-resume off.
	 */
	private void playTrack(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// With no item at that adapter position, or no bound service, only the index change
		// remains.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

        AudioService service = audioService;
        if (item != null && service != null) {
        	service.setPlaylist(playlist);
        	service.refresh();
        	service.setAutoResume(false);

        	// Send track index to service
        	Intent i = new Intent(service.getPlayAction(), null, this, service.getClass());
			i.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(i);            

			// Clear title text so it is refreshed from the service
            trackTitleView = null;
            
            // An unbound service gets the play intent as its bind intent; once the service is
            // bound, the controls update right away.
            if (!serviceBound) {
            	bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateNowPlaying();
            }
        }
	}
	
	/**
	 * Creates the PlaylistAdapter on first use, or points the existing one at the current
	 * playlist. It then scrolls to the listIndex and listTop saved by savePlaylistState, which are
	 * 0 and 0 when never saved.
	 */
	void restoreListState(ListView list) {
		if (list != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(
						this, 
						playlist, 
						R.layout.audio_list_row_radio44641);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
		    // Restore position of playlist
		   	SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int lastListIndex = settings.getInt("listIndex", 0);
				int lastListTop = settings.getInt("listTop", 0);
			    
				getListView().setSelectionFromTop(lastListIndex, lastListTop);
			}
		}
	}
	
    /**
     * Stores the first visible row and its pixel offset, with offset 0 for an empty list. For
     * example, row 7 scrolled 40 px up gives listIndex 7 and listTop -40, which
     * setSelectionFromTop puts back exactly. It also stores the playlist's player state name and
     * current index.
     */
    private void savePlaylistState() {
    	int lastListIndex = getListView().getFirstVisiblePosition();
		View lastListView = getListView().getChildAt(0);
		int lastListTop = lastListView == null ? 0 : lastListView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", lastListIndex);
				editor.putInt("listTop", lastListTop);
				
				// Save current player state
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
    
    /**
     * Hands the playlist to the manager service to write as Radio44641_playlist.json; onStop skips
     * this while the manager is busy.
     */
    final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.SAVE", 
				null, this, Radio44641_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44641_playlist.json");
		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", this.playlist);
		startService(intent);
	}

    /**
     * Builds an empty playlist with the same path and modes, and has the manager fill it from the
     * four resource arrays and save it. The result returns as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both hide the progress shown here.
     */
    final void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44641.PlaylistManager.action.EXPAND", 
    			null, this, Radio44641_PlaylistManager.class);
    	Playlist nextPlaylist = new PlaylistBuilder(this)
    		.setPath("Radio44641/radio_playlist_305041_253178_44641")
    		.setExpandMode(ExpandMode.AUTOMATIC)
    		.setPlaylistMode(getPlaylistMode())
    		.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
    	
    	if (nextPlaylist != null) {
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", nextPlaylist);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44641_track_files);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44641_track_titles);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44641_track_descriptions);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44641_track_types);
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44641_playlist.json");
    		intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		
    		showRefreshProgress();
    	} else {
    		// Unable to create playlist
    		Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
    		
    		restoreListState(getListView());
    	}
	}

	// Attaches the new playlist to the running service, keeping the service's current track selected
	void attachPlaylistToService(Playlist newPlaylist) {
		// If the service has no playlist, the new one is attached as is, and a playlist that is
		// not the same playlist ends the method without attaching. For example, the service's
		// playlist may be at index 3 while its current item X now sits at 5 in the new list. Item
		// 3 no longer matches X, so indexOf finds 5 and the new playlist selects 5.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.checkState();
				// When both are the same object no resync is needed, and only the playback state
				// is copied.
				if (currentPlaylist != newPlaylist) {

					// Attempt to resync the current index on the new playlist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the current index
					int oldIndex = currentPlaylist.getCurrentIndex();

					// If the index no longer points at the service's current item, search the new playlist
					if (oldIndex == -1 || 
							!AudioItem.isSame(currentPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) { 
							// Look the item up by object first, then by URI
							oldIndex = newPlaylist.indexOf(audioItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							oldIndex = -1;
						}
					}

					// Change the current index to the new position of the current item 
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// Copies the service's playback state onto the playlist the service is about to
				// receive.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			// Attach the incoming updated playlist to the running service
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Creates each of the three dialogs once per id; onPrepareDialog fills in their contents every
	 * time they are shown.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
    {
		Dialog dialog = null;
    	
		switch (id) {
    	case DIALOG_PROGRESS:
    		dialog = DialogFactory.create(this);
    		break;
    	case DIALOG_TRACK_INFO:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
    		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)				
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DismissDialogClickListener(this))
				.setOnCancelListener(new ResetPlayingCancelListener(this))
				.create();
    		break;
    	case DIALOG_GETTING_TRACK_INFO:
    		ProgressDialog d = new ProgressDialog(this);
    		dialog = d;
    		d.setMessage(getString(R.string.getting_track_info));
    		d.setIndeterminate(true);
    		d.setOnCancelListener(new CancelTrackInfoCancelListener(this));
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	
    	return dialog;
	}
    
    
    int trackInfoScrollY;

    /**
     * Fills the track info dialog from the saved strings, or starts the track info fetch for
     * trackInfoItem when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == DIALOG_TRACK_INFO) {
    		// Each of the five sections is shown only when its string is non-empty, and the title
    		// falls back to no_title.
    		if (showingTrackInfo && this.trackInfoView != null) {
    			// Fill track info
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						t.setText(this.trackInfoTitle);
    				} else {
	    				t.setText(getString(R.string.no_title));
    				}
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View vl = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(this.trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (vl != null) {
						vl.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				vl = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(this.trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (vl != null) {
						vl.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				vl = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(this.trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (vl != null) {
						vl.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				vl = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(this.trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (vl != null) {
						vl.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				vl = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}
					if  (t != null) {
						t.setText(this.trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the scroll to the saved offset happens after the dialog's
							// layout pass.
							Runnable scrollRunnable = new ScrollToOffsetRunnable(this, sv);
							sv.post(scrollRunnable);
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (vl != null) {
						vl.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		// Live streams are queried through ServerStatusReceiver, bundled assets through
    		// MetadataLoader and everything else through UrlLoadTask. The task is stored so the
    		// cancel listener and onDestroy can stop it.
    		final AudioItem track = this.trackInfoItem;
    		if (track != null) {
    			if (track.getType().isLiveStream()) {
    				trackInfoItem = track;
    				ServerStatusReceiver api = new ServerStatusReceiver(this, track);

    				InfoFetchTask task = new InfoFetchTask(api);
    				currentAsyncTask = task;
    				task.execute(track.getUri());
    			} else {
    				trackInfoItem = track;
    				TrackInfoLoadedHandler trackInfoHandler = new TrackInfoLoadedHandler(this, track);

    				// If we can fetch the metadata from the file directly, do so
    				if (track.isAsset()) {
    					MetadataLoader task = new MetadataLoader(trackInfoHandler);
    					currentAsyncTask = task;
    					try {
    						String filename = track.getUri();
    						String folderName = this.playlist != null ? this.playlist.getFolder() : null;
    						// For example, folder "radio" and URI "a.mp3" give "radio/a.mp3"; a
    						// null or empty folder leaves the URI unchanged.
    						String assetPath = (folderName != null && !"".equals(folderName)) ? folderName + "/" + filename : filename;
    						
    						task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							currentAsyncTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new PlayTrackRunnable(this, track));
							}
						}
    				} else {
    					// Fall back to getting info from the server
    	    			UrlLoadTask task = new UrlLoadTask(trackInfoHandler);
    	    			currentAsyncTask = task;
    	    			task.execute(track.getUri());
    				}
    			}
    		} else {
    			// With no item to fetch for, a TrackInfoErrorRunnable5 is posted.
    			if (handler != null) {
    				handler.post(new TrackInfoErrorRunnable5(this));
    			}
    		}
    	}
    }

    /**
     * Items left unhandled fall through to ThemeHelper and then to the superclass. The shuffle
     * items leave handled false, so after switching mode they still reach both.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.refresh:
	        // The scroll position is saved first, so restoreListState, which runs when the
	        // expanded playlist arrives, puts the list back where it was.
	        savePlaylistState();

	        expandPlaylist();
	        
    		handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
    		handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
    		handled = false;
			break;
		case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
    		handled = false;
			break;
			
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when there is a playlist; without one they fall
			// through.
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
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);

	    		handled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			
			// The toast is shown whether or not a playlist exists.
			Toast.makeText(this, 
					R.string.no_current_track_available, 
					Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}
		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id holds the adapter position and the group id the action, both set in
	 * onCreateContextMenu; unknown groups go to the superclass.
	 */
	@Override
 	public boolean onContextItemSelected(android.view.MenuItem item) {
 		boolean handled;
 		
 		int trackItemPosition = item.getItemId();
 		if (trackItemPosition != -1) {
 			// For example, row 2 with playlistOffset 0 addresses playlist index 2.
 			trackItemPosition += playlistOffset;
 			int contextMenuItemNumber = item.getGroupId();
 			switch (contextMenuItemNumber) {
 				case CONTEXT_MENU_RINGTONE_ID:
 					if (ringtoneEnabled) {
 						setAsRingtone(trackItemPosition, RingtoneManager.TYPE_RINGTONE);
 					}
 					break;
 				case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
 					if (notificationSoundEnabled) {
 						setAsRingtone(trackItemPosition, RingtoneManager.TYPE_NOTIFICATION);
 					}
 					break;
 				case CONTEXT_MENU_ALARM_SOUND_ID:
 					if (alarmSoundEnabled) {
 						setAsRingtone(trackItemPosition, RingtoneManager.TYPE_ALARM);
 					}
 					break;
 				case CONTEXT_MENU_SHARE_ID:
 					if (shareEnabled) {
 						Playlist playlist = this.playlist;
 						if (playlist != null) {
 							AudioItem audioItem = playlist.getItem(trackItemPosition);
 	 						Intent intent = null;
 							if (audioItem != null) {
		 						String trackInfo = buildTrackDescription(audioItem);

					        	if (trackInfo.length() == 0) {
 	 					        	String themeName = ThemeHelper.getAppName(this, this.themeColor);
 	 					        	String nowListeningTo = getString(R.string.listening_to);
 	 					        	trackInfo = nowListeningTo + " " + themeName;
 	 					        }

 	 					        intent = new Intent(Intent.ACTION_SEND);
 	 					        intent.setType("text/plain");
 	 					        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
 							} else {
								// Show message "Unable to get selected item."
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

		    				if (intent != null) { 	
		    		            startActivity(intent);
 							} 			
 						} else {
							// Show message "No playlist attached."
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
 					}
 					break;
 				case CONTEXT_MENU_TRACK_INFO_ID:
 					if (playlist != null) {
 						AudioItem audioItem = playlist.getItem(trackItemPosition);
 						if (audioItem != null) {
 							audioItem.getType().isLiveStream();
 							trackInfoItem = audioItem;
 							// onPrepareDialog starts the fetch for the item set just before this
 							// call.
 							showDialog(DIALOG_GETTING_TRACK_INFO);
 						}
 					}
 					break;
 				case CONTEXT_MENU_DOWNLOAD_ID:
 					if (playlist != null) {
 						AudioItem audioItem = playlist.getItem(trackItemPosition);
	 					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
		 					AudioCacheService service = audioCacheService;
		 					if (service != null) {
		 						// Play when ready
		 						service.download(audioItem.getUri(), false, true);
		 					} else {
			 					Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			 					i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
			 					// Play when ready
			 					i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
			 					startService(i);
		 					}
	 					}
 					}
 					break;
 				case CONTEXT_MENU_CACHE_ID:
 					if (playlist != null) {
 						AudioItem audioItem = playlist.getItem(trackItemPosition);
	 					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
		 					AudioCacheService service = audioCacheService;
		 					if (service != null) {
		 						// Don't play when ready
		 						service.download(audioItem.getUri(), false, false);
		 					} else {
			 					Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			 					i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
			 					// Don't play when ready
			 					i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
			 					startService(i);
		 					}
	 					}
 					}
 					break;
 				case CONTEXT_MENU_PLAY_CACHED_ID:
 					if (playlist != null && audioCacheService != null) {
 						AudioItem audioItem = playlist.getItem(trackItemPosition);
 						if (audioItem != null) {
 							audioCacheService.cancelDownload(audioItem.getUri());
 						}
 					}
 					break;
 				case CONTEXT_MENU_PLAY_ID:
 					playTrack(trackItemPosition);
 					break;
 				case CONTEXT_MENU_REPLAY_ID:
 					playTrack(trackItemPosition);
 					break;
 				case CONTEXT_MENU_PAUSE_ID:
					if (audioService != null && playlist != null) {
						// Pause, stop and remove act only when the service plays this playlist and
						// the row is its current track.
						boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItemPosition);
						if (alreadyPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
 					break;
	      		case CONTEXT_MENU_STOP_ID:
					if (audioService != null && playlist != null) {
						boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItemPosition);
						if (alreadyPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
 					break;
 				case CONTEXT_MENU_REMOVE_TRACK_ID:
 					// Removing the current track first releases the player. In either case the
 					// cache entry is deleted when the cache service is bound, and the rows redraw
 					// only after a change.
 					if (audioService != null && playlist != null) {
 						boolean changed = false;
	 					boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItemPosition);
	 					if (alreadyPlaying) {
	 						audioService.refresh();
	 						audioService.setAutoResume(false);
	 						audioService.releasePlayer();
	 						if (audioCacheService != null) {
	 							audioCacheService.deleteItem(playlist.getEntry(trackItemPosition));
	 						}
	 						changed = true;
	 					} else if (audioCacheService != null) {
	 						audioCacheService.deleteItem(playlist.getEntry(trackItemPosition));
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
 				// Deletes the cached file directly when the cache service is bound, otherwise
 				// through a DELETE intent that starts it.
 				case CONTEXT_MENU_DELETE_CACHE_ID:
 					if (playlist != null) {
 						AudioItem audioItem = playlist.getItem(trackItemPosition);
 						if (audioItem != null) {
 		 					AudioCacheService service = audioCacheService;
 							if (service != null) {
 								service.deleteItem(audioItem.getUri());
 							} else {
 		 						Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
 		 						i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
 		 						startService(i);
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
	 * Offers only the track info, ringtone, notification, alarm and share entries, and only for a
	 * valid playlist index; the header falls back to a generic title when the item is null.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        int p = mi.position;
        
        // The menu item ids keep the raw adapter position because onContextItemSelected adds
        // playlistOffset itself.
        p = mi.position + playlistOffset;
        
        if (playlist != null && playlist.isValidIndex(p)) {
	        AudioItem item = playlist.getItem(p);
	        if (item != null) {
	        	menu.setHeaderTitle(item.getTitle());
	        	
	        	menu.add(6, mi.position, 0, R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        if (ringtoneEnabled) {
	        	menu.add(1, mi.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundEnabled) {
	        	menu.add(2, mi.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundEnabled) {
	        	menu.add(3, mi.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	        	menu.add(4, mi.position, 0, R.string.audio_context_menu_share);
	        }
        }        
    }

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index, a non-live-stream
	 * item, and for TYPE_RINGTONE a phone radio, showing a toast at the first failure. It then
	 * sends SetRingtoneService the item, folder and type, and the service reports back by
	 * broadcast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String m = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(m)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					String message;
					boolean canSetRingtone = true;
					if (item.getType().isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						canSetRingtone = false;
					} else {
				        TelephonyManager tp = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
				        // blocks ringtones; notification and alarm sounds are still allowed.
				        boolean isPhone = !(tp != null && tp.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
				
				        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
				        	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				        	canSetRingtone = false;
				        }
					}
					
			    	if (canSetRingtone) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
			    	}
				} else {
					// Show message "Unable to get selected item."
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Show message "No playlist attached."
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show message "Unable to save ringtone. External storage not available."
			String message = getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, which may be a
	 * different object, and stores its name under PLAYLIST_MODE. A null or empty message shows no
	 * toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		AudioService service = audioService;
		Playlist servicePlaylist = service != null ?
				service.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		
		SharedPreferences appState = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
		if (appState != null) {
			SharedPreferences.Editor editor = appState.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
	        	editor.commit();
        	}
		}
        
        if (message != null && message.length() > 0) {
			showToast(message);
        }
	}

	/**
	 * Prefers the shown playlist's mode, then the service's mode, and falls back to SEQUENTIAL.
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
	 * Updates the service and the shown playlist and stores REPEAT_MODE. savedRepeatMode reads
	 * that value back for the repeat box cycle and for incoming playlists.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		Context context = this;
		SharedPreferences appState = context.getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", 
				MODE_PRIVATE);
		if (appState != null) {
			SharedPreferences.Editor editor = appState.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
        	}
		}			

        // Show message "Now repeating x."
        if (message != null && message.length() > 0) {
			showToast(message);
        }
	}

	/**
	 * Defaults to OFF when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a RepeatMode name.
	 */
	RepeatMode savedRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				Toast t = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				this.toast = t;
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
}
