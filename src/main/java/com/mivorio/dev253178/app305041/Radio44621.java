/*
 * Shows a fixed set of radio tracks in a list, plays them through a bound AudioService, and keeps
 * the shuffle and repeat choices in shared preferences. onCreate builds the playlist from resource
 * arrays, or asks Radio44621_PlaylistManager to load it when the list is expandable. onStart binds
 * the audio and cache services and registers three receivers, and onStop undoes all of this.
 * Playback and playlist results come back through those receivers, which call package-visible
 * methods here such as setTrackTitle, updatePlayButtons, updatePlaybackUi and
 * attachPlaylistToService. Commands go to the service as startService intents built from the
 * service's own action strings.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio44621 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * -1 means not yet resolved; onCreate then reads it from ThemeHelper, and the value is reused
	 * to theme the action bar and to build share text.
	 */
	int themeId = -1;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * Replaced wholesale by PlaylistManagerReceiver when a load or expansion finishes, so for an
	 * expandable list it is null until then.
	 */
	Playlist playlist;
	/**
	 * Cleared in onDestroy; the methods here test it, directly or through isPlaylistPlaying,
	 * before sending commands.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	private Toast toast = null;

	/**
	 * serviceBound and bindPending together stop a second bindService call while a connection is
	 * still outstanding. onStop clears both when the service was bound or a bind is outstanding.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Marks a cache-service bind that has been requested, so onStop unbinds it even if the
	 * connection has not reported yet.
	 */
	private boolean cacheBindPending = false;

	private ServiceConnection audioConnection = new RadioAudioConnection(this);
	private ServiceConnection playlistConnection = new RadioCacheConnection(this);
	
	/**
	 * Tracks the cache-service binding: onStart binds the cache service only while this is false,
	 * and onStop unbinds when it or cacheBindPending is set.
	 */
	boolean serviceRunning;
	
	/**
	 * These three flags gate both the set-as-sound context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	
	/**
	 * showShareOption gates the context-menu share entry; showShareAction decides whether the
	 * action bar keeps a share provider or the share item is removed.
	 */
	private boolean showShareOption = true;
	private boolean showShareAction = false;
	
	private Radio44621$PlaylistManagerReceiver playlistReceiver;

    private Radio44621$AudioServiceReceiver audioReceiver;
    
    private Radio44621$SetRingtoneReceiver ringtoneReceiver;

    boolean wantsPlaylist = false;

    /**
     * The view fields below are looked up lazily on first use; onStop clears seekBar and
     * trackTitleView so that the next use finds them again.
     */
    TextView currentTimeView;
    SeekBar seekBar;
    ProgressIndicator progressIndicator = new ProgressIndicator(new VisibilityToggle(this));
    /**
     * The last text passed to setTrackTitle; it is saved and restored with the instance state, and
     * the receivers compare it with the no-track string.
     */
    String statusText;
    
    private TextView trackTitleView;
    
	private ImageView albumArtView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Track-info dialog state; these fields are written to the instance state and read back in
	 * onCreate, so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	private CacheStateTask loadTask;
	String trackInfoAlbum; 
	String trackInfoArtist;
	String trackInfoTitle; 
	AudioItem trackInfoItem;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    int trackInfoScrollY;
    PlaylistTask loader;
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog and onPrepareDialog fills
	 * it or starts the fetch.
	 */
	private static final int DIALOG_TRY_AGAIN = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context menu group ids; the group picks the action, while the item id holds the list
	 * position.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_QUEUE_FOR_CACHE = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;
    
    /**
     * needRefreshAction keeps the refresh menu item; refreshInProgress records a spinner that was
     * requested before the menu existed, so onCreateOptionsMenu can show it.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    private boolean playlistExpandable;
    /**
     * Set by onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state from onSaveInstanceState; onResume applies it once and then clears it.
     */
    private Parcelable listState;
    private View infoView;
    /**
     * Added to a list position to get the playlist index in the click and context-menu handlers.
     */
    private int listOffset;
    /**
     * Null until the options menu is built, and also null when the refresh item has been removed.
     */
    private MenuItem refreshItem;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    
    /**
     * Posted by updatePlaybackUi one second ahead while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdater6(this);
    
    /**
     * Once both are null, the next onPrepareDialog for the fetch dialog posts the error runnable
     * instead of starting a fetch.
     */
    final void clearTrackInfo() {
    	trackInfoTask = null;
    	trackInfoItem = null;
    }
    
    /**
     * Same effect as a Paused broadcast on this screen: shows the play button and starts the
     * progress indicator.
     */
    final void restorePausedState() {
    	updatePlayButtons(false);
    	if (progressIndicator != null) {
    		progressIndicator.start();
    	}
    }
    
    /**
     * Falls back to OFF when no playlist is loaded yet.
     */
    final RepeatMode getRepeatModeValue() {
    	return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    }
    
    /**
     * Builds share text for one item. For example, title Song, album A, no artist and year 1999
     * give the listening-to text followed by "Song (A, 1999)". An untitled item falls back to its
     * uri, and a null item, or one with neither title nor uri, yields an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
    	String s = "";
    	if (item != null) {
    		String listeningTo = getString(R.string.listening_to);
	    	String title = item.getTitle();
	    	if (title != null && title.length() > 0) {
	    		s = listeningTo + " " + title;
	    		String album = item.getAlbum();
	    		String artist = item.getArtist();
	    		String year = item.getYear();
	    		boolean hasAlbum = (album != null && album.length() > 0);
	    		boolean hasArtist = (artist != null && artist.length() > 0);
	    		boolean hasYear = (year != null && year.length() > 0);
	    		// The parentheses are added only when at least one of album, artist or year is
	    		// present.
	    		if (hasAlbum || hasArtist || hasYear) {
	    			s += " (";
	        		if (hasAlbum) {
	        			s += album;
	        			if (hasArtist) {
	        				s += ", " + artist;
	        			}
	        			if (hasYear) {
	        				s += ", " + year;
	        			}
	        		}
	        		else if (hasArtist) {
	        			s += artist;
	        			if (hasYear) {
	        				s += ", " + year;
	        			}
	        		}
	        		else if (hasYear) {
	        			s += year;
	        		}
	        		s += ")";
	    		}
	    		// The uri is appended only in the titled branch; the untitled branch already uses
	    		// the uri as the whole text.
	    		if (item.shouldShareUri()) {
	    			if (s.length() > 0) {
	    				s += " ";
	    			}
	    			s += item.getUri();
	    		}
	    	}
	    	else {
	    		String name = item.getUri();
	    		if (name != null && name.length() > 0) {
					s = listeningTo + " " + item.getUri();
	    		}
	    	}
    	}
    	return s;
    }
    
    /**
     * Checks in turn for mounted storage, a playlist, a valid index, a non-live item and phone
     * support, and shows a toast at the first check that fails; when all pass, SetRingtoneService
     * does the work.
     */
    private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(Radio44621.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					if (item.getType().isLiveStream()) {
						// getSoundTypeName throws for any type other than the three
						// RingtoneManager constants passed by onContextItemSelected.
						String soundType = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(Radio44621.this, message, Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// Without a TelephonyManager the device is treated as a phone, so setting
						// a ringtone is still allowed.
						int phoneType = (tm != null) ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_CDMA;
						// Devices with no phone radio can still set notification and alarm sounds;
						// only the ringtone type is refused.
						if (phoneType == TelephonyManager.PHONE_TYPE_NONE && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Radio44621.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent i = new Intent(Radio44621.this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							i.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				}
			}
			else {
				Toast.makeText(Radio44621.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundType = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(Radio44621.this, message, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the scroll position that savePlaybackPosition wrote to this activity's own
     * preferences, which are separate from the shared AudioActivity file.
     */
    void refreshListAdapter(ListView list) {

    	if (list != null) {
    		if (getListAdapter() == null) {
    			PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44621);
        		setListAdapter(adapter);
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		int listIndex = prefs.getInt("listIndex", 0);
        		int listTop = prefs.getInt("listTop", 0);
        		// Restores through getListView(), whatever list was passed in, using the row index
        		// and pixel offset saved earlier.
        		getListView().setSelectionFromTop(listIndex, listTop);
        	}
    	}
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's copy, since they may be
     * different objects, then stores it under PLAYLIST_MODE; commit writes synchronously.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
		
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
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
			showMessage(message);
		}
    }
    
    /**
     * Stores the mode under REPEAT_MODE, which savedRepeatMode reads and the repeat toggle in
     * onClick cycles from.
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
			showMessage(message);
		}
    }
    
    /**
     * Defaults to OFF; valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode constant.
     */
    final RepeatMode savedRepeatMode() {
    	return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    
    /**
     * Reuses one Toast, so rapid toggles replace its text instead of queueing new toasts.
     */
    private void showMessage(String message) {
    	if (message != null && message.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(Radio44621.this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this activity's
     * playlist; in every other case play is shown. The stop button is never changed here.
     */
    void updatePlayButtons(boolean isPlaying) {
    	
    	boolean isPlaylistPlaying = (isPlaying && isPlaylistPlaying());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }
    
    // True when the given uri has a cached copy on disk.
    boolean isCached(String uri) {
    	// Returns false whenever the cache service is unbound, whether or not a file exists on
    	// disk.
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Selects the track, hands the playlist to the service and starts playback with TRACK_INDEX.
     * It binds first when there is no binding yet; otherwise it refreshes the controls right away.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	AudioItem item = (AudioItem)getListAdapter().getItem(index);
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.refresh();
    		audioService.setAutoResume(false);
    		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
    		startService(serviceIntent);
    		// Cleared so that updatePlaybackUi treats the title as unset and fills it from the
    		// service, and setTrackTitle looks the view up again.
    		trackTitleView = null;
    		if (!serviceBound) {
            	// Set before bindService so that onStart does not issue a second bind while this
            	// one is outstanding.
            	bindPending = true;
    			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
    		else {
	    		updatePlaybackUi();
    		}
    	}
    }
    
    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    void attachPlaylistToService(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist audioPlaylist = audioService.getPlaylist();
    		if (audioPlaylist != null) {
    			Playlist.checkState();
    			// When the service already holds newPlaylist itself, index matching is skipped
    			// but the state is still copied.
    			if (audioPlaylist != newPlaylist) {
    				// A different list makes the method return before setPlaylist, so the service
    				// keeps playing its own list.
    				if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// If the service's index is -1 or no longer points at its current item, the
    				// item is searched in the new list, first by value and then by uri. For
    				// example, a current item that moved from index 3 to 5 selects index 5.
    				int oldTrack = audioPlaylist.getCurrentIndex();
    				if (oldTrack == -1 ||
    						!AudioItem.isSame(audioPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
    					AudioItem oldItem = audioService.getCurrentItem();
    					if (oldItem != null) {
    						oldTrack = newPlaylist.indexOf(oldItem);
    						if (oldTrack == -1) {
    							oldTrack = newPlaylist.indexOfUri(oldItem.getUri());
    						}
    					}
    					else {
    						oldTrack = -1;
    					}
    				}
    				// A track that cannot be found (-1) leaves the new list's own index unchanged.
    				if (newPlaylist.isValidIndex(oldTrack)) {
    					newPlaylist.setCurrentIndex(oldTrack);
    				}
    			}
    			// Copies the state even when the service had no previous list, so the new list
    			// reflects whether the service is playing, paused or stopped.
    			newPlaylist.setPlaybackState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
    void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
    
    private String getSoundTypeName(int soundType) {
		
		String soundString;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundString;
	}
    
    /**
     * statusText is stored even when the view cannot be found, so the saved instance state and the
     * receivers see the latest text.
     */
    void setTrackTitle(String text) {
    	statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
    
    /**
     * Sends the manager an EXPAND request with a playlist carrying only path, modes and owner,
     * plus the track resource arrays, and asks for the result to be saved. The spinner shown here
     * is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    final void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.EXPAND", null, this, Radio44621_PlaylistManager.class);

		// Repeat is set to OFF here; PlaylistManagerReceiver applies the saved repeat mode when
		// the result comes back.
		Playlist playlist = new PlaylistBuilder(this).
				setPath("Radio44621/radio_playlist_305041_253178_44621").
				setExpandMode(ExpandMode.AUTOMATIC).
				setPlaylistMode(getPlaylistMode()).
				setRepeatMode(RepeatMode.OFF).
				setOwner(getClass().getName()).
				build();

		// If the build fails, a toast is shown and the list is redrawn with whatever playlist is
		// already held.
		if (playlist != null) {
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44621_track_files);
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44621_track_titles);
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44621_track_descriptions);
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44621_track_types);
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44621_playlist.json");
			i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			
			showRefreshSpinner();
		}
		else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}		
	}

    /**
     * Priority is the activity's playlist, then the service, then SEQUENTIAL; for a non-null
     * source the result is whatever that source returns.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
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

	/**
	 * Despite its name, this mainly saves the list scroll position. For example, first visible row
	 * 4 scrolled 12 pixels off the top stores listIndex 4 and listTop -12, which
	 * refreshListAdapter passes to setSelectionFromTop. It also records the player state and the
	 * current track.
	 */
	private void savePlaybackPosition() {
		
		int listIndex = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
		int listTop = (listItem == null) ? 0 : listItem.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the service holds the same playlist, whatever its playback state; paused and
     * stopped count too.
     */
    final boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
    
	/**
	 * Share text comes from the service's current track first, then the playlist's current item,
	 * and finally just the app name.
	 */
	private Intent createShareIntent() {
    	
    	String s = "";
    	if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is excluded, so the text never claims to be listening to no
			// track.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				s = getString(R.string.listening_to) + " " + title;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (s.length() > 0) {
					s += " ";
				}
				s += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			s = buildTrackDescription(playlist.getCurrentItem());
		}
		if (s.length() == 0) {
			String appName = ThemeHelper.getAppName(Radio44621.this, themeId);
			s = getString(R.string.listening_to) + " " + appName;
		}
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, s);
    	return shareIntent;
    }
	
	private void showRefreshSpinner() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		// Reset because the spinner is now visible; the flag only marks a spinner that is
    		// still waiting for the menu.
    		refreshInProgress = false;
    	}
    	else {
    		refreshInProgress = true;
    	}
    }
	
	final void hideRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Acts only while the service is playing this activity's playlist. The title is filled only
	 * when the cached view was cleared, and a position of -1 shows 0:00.
	 */
	final void updatePlaybackUi() {
    	
     	if (audioService != null) {
			boolean isPlaying = isPlaylistPlaying();
			if (isPlaying) {
				
				if (audioService.hasCurrentTrack()) {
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
					
					// The updater is scheduled only while audio is actually playing and the time
					// view exists.
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}
				
				updatePlayButtons(audioService.isPlaying());
			}			
		}
    }
	
	/**
	 * The manager writes the current playlist to the same JSON file that the load request in
	 * onCreate reads.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.SAVE", null, Radio44621.this, Radio44621_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44621_playlist.json");
		saveIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
		startService(saveIntent);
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
     * Play, pause and stop send intents to the service. Prev and next go to the service when it
     * holds this playlist; otherwise they only move the playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int viewId = view.getId();
    		if (viewId == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.refresh();
    				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				// The current index is sent as TRACK_INDEX; 0 is used when there is no
    				// playlist.
    				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
    				serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
    				serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
    				startService(serviceIntent);
    			}
    		}
    		else if (viewId == R.id.pause) {
    			if (audioService != null) {
    				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    		}
    		else if (viewId == R.id.stop) {
    			if (audioService != null) {
    				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    		}
    		else if (viewId == R.id.prev) {
    			if (isPlaylistPlaying()) {
    				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    			else {
    				if (playlist != null) {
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
    		}
    		else if (viewId == R.id.next) {
    			if (isPlaylistPlaying()) {
    				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    			else {
    				if (playlist != null) {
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
    		}
    		else if (viewId == R.id.indicator_shuffle_box) {
    			PlaylistMode mode = getPlaylistMode();
    			// Any mode other than SEQUENTIAL turns shuffle off.
    			if (mode == PlaylistMode.SEQUENTIAL) {
    				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
    			}
    			else {
    				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
    			}
    		}
    		else if (viewId == R.id.indicator_repeat_box) {
    			// The mode is read from preferences rather than the playlist, and cycles OFF,
    			// ONE_TRACK, ALL_TRACKS and back to OFF.
    			RepeatMode mode = savedRepeatMode();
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
    			default:
    				break;
    			}
    		}
    	}
    }
    
    /**
     * The item id holds the list position set in onCreateContextMenu, and adding listOffset gives
     * the playlist index. Groups not handled here go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    	boolean result = false;

    	int index = menuItem.getItemId();
    	if (index != -1) {
    		index = listOffset + index;
	    	switch (menuItem.getGroupId()) {
	    	case GROUP_PLAY_NOW:
	    	case GROUP_PLAY_TRACK:
	    		playTrack(index);
	    		result = true;
	    		break;
			case GROUP_TRACK_INFO:
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(index);
		    		if (item != null) {
		    			item.getType().isLiveStream();
						trackInfoItem = item;
						// Only records the item; onPrepareDialog starts the actual fetch when the
						// dialog is prepared.
						showDialog(DIALOG_GETTING_TRACK_INFO);
		    		}
		    	}
		    	result = true;
		    	break;
			case GROUP_DOWNLOAD_ONLY:
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(index);
		    		// Only cacheable, non-live items are downloaded. The bound cache service is
		    		// used when present; otherwise a DOWNLOAD intent starts it, with AUTOPLAY
		    		// false here and true in the next case.
		    		if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
		    			if (cacheService != null) {
		    				cacheService.download(item.getUri(), false, false);
		    			}
		    			else {
		    				Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		    				downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
		    				downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
		    				startService(downloadIntent);
		    			}
		    		}
		    	}
		    	result = true;
		    	break;
			case GROUP_DOWNLOAD_AND_PLAY:
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(index);
		    		if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
		    			if (cacheService != null) {
		    				cacheService.download(item.getUri(), false, true);
		    			}
		    			else {
		    				Intent downloadIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		    				downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
		    				downloadIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
		    				startService(downloadIntent);
		    			}
		    		}
		    	}
		    	result = true;
		    	break;
			case GROUP_SET_RINGTONE:
				if (showRingtoneOption) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				result = true;
				break;
			case GROUP_SET_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
				break;
			case GROUP_SET_ALARM_SOUND:
				if (showAlarmOption) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				result = true;
				break;
			case GROUP_SHARE:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
				        	String s = buildTrackDescription(item);
							if (s.length() == 0) {
								String appName = ThemeHelper.getAppName(Radio44621.this, themeId);
								s = getString(R.string.listening_to) + " " + appName;
							}
				    		shareIntent = new Intent(Intent.ACTION_SEND);
				    		shareIntent.setType("text/plain");
				    		shareIntent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;
			case GROUP_REMOVE_FROM_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.getUri());
                    }
                }
                result = true;
				break;
            case GROUP_PAUSE_TRACK:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case GROUP_QUEUE_FOR_CACHE:
                if (audioService != null && playlist != null) {
                    boolean wasEffected = false;
                    // The current track's player is released before caching; any other track is
                    // queued only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.download(playlist.getEntry(index), false, false);
                        }
                        wasEffected = true;
                    }
                    else if (cacheService != null) {
                        cacheService.download(playlist.getEntry(index), false, false);
                        wasEffected = true;
                    }
                    if (wasEffected) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.getUri());
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                            startService(serviceIntent);
                        }
                    }
                }
                result = true;
                break;
	    	}
    	}
    	
    	if (!result) {
    		result = super.onContextItemSelected(menuItem);
    	}
    	
    	return result;
    }
    
    /**
     * Inflates the radio controls into the stub, wires the play, pause and stop buttons, and
     * restores the track-info and refresh flags from the saved state. It then either asks the
     * playlist manager to load the list or builds the list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub playbackControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (playbackControlStub != null) {
        	playbackControlStub.setLayoutResource(R.layout.radio_controls);
        	playbackControlStub.setInflatedId(-1);
        	if (playbackControlStub.inflate() == null) {
        		playbackControlStub.setVisibility(View.GONE);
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
        
    	if (themeId == -1) {
    		themeId = ThemeHelper.getThemeId(this);
    	}
    	
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ThemeHelper.setHomeEnabled(actionBar, false);
        	ThemeHelper.applyTheme(actionBar, themeId);
        }
       		
    	ListView list = getListView();
    	registerForContextMenu(list);
    	
    	long maxAgeAllowedMillisecs = 0;
    	
    	if (savedInstanceState != null) {
    		
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
    		
    		refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    		
    	}

		// When the manager is already loading or expanding, nothing new is requested; the flags
		// are recomputed only on a fresh start, and the spinner is shown if an expansion is
		// running.
		if (!Radio44621_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio44621_track_types, R.array.Radio44621_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// The load request carries a one-day MAX_AGE_MILLISECS only when no track info was
				// being shown or fetched; otherwise it carries 0.
				if (!showingTrackInfo && trackInfoItem == null) {
					// one day
					maxAgeAllowedMillisecs = 86400000L;
				}
				
				Intent loadIntent = new Intent("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.action.LOAD", null, this, Radio44621_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44621_playlist.json");
				loadIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeAllowedMillisecs);
				startService(loadIntent);
			}
			else {
				// No playlist exists yet at this point, so getPlaylistMode falls back to the
				// service's mode or to SEQUENTIAL.
				playlist = new PlaylistBuilder(Radio44621.this).
						setPath("Radio44621/radio_playlist_305041_253178_44621").
						addTracks(Radio44621.this, R.array.Radio44621_track_files, 
								R.array.Radio44621_track_titles, 
								R.array.Radio44621_track_descriptions, 
								R.array.Radio44621_track_types).
						setExpandMode(ExpandMode.AUTOMATIC).
						setPlaylistMode(getPlaylistMode()).
						setRepeatMode(RepeatMode.OFF).
						setOwner(getClass().getName()).
	        			build();

				refreshListAdapter(list);
			}

		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio44621_track_types, R.array.Radio44621_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio44621_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
        
        // Makes the hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showInterstitial(this);
        
        StartupHelper.init(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// Menu items store info.position without the offset; onContextItemSelected adds listOffset
    	// back.
    	int index = info.position + listOffset;
        
    	if (playlist != null && playlist.isValidIndex(index)) {
	        AudioItem item = playlist.getItem(index);
	        
	        if (item != null) {
	            menu.setHeaderTitle(item.getTitle());
	            menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
	        }
	        else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        if (showRingtoneOption) {
	        	menu.add(GROUP_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (showNotificationOption) {
	        	menu.add(GROUP_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (showAlarmOption) {
	        	menu.add(GROUP_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (showShareOption) {
	        	menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
	        }
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
    	switch (id) {
		case DIALOG_TRY_AGAIN:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			// infoView is kept so that onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
				setView(infoView).setPositiveButton(R.string.ok, new ResetLoadingOnClick(this)).
				setOnCancelListener(new ResetLoadingOnCancel(this)).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);	
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadOnCancel(this));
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

        MenuItem shareItem;
        // The share item keeps a provider only when showShareAction is set; otherwise it is
        // removed from the menu.
        if (showShareAction && (shareItem = menu.findItem(R.id.share)) != null) {
        	ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
        	shareProvider.setShareHistoryFileName("share_history.xml");
        	shareProvider.setShareIntent(this.createShareIntent());
        }
        else {
        	menu.removeItem(R.id.share);
        }
 
        inflater.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only for expandable lists, and a spinner requested before the
    	// menu existed is shown now.
    	if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if (refreshInProgress) {
    			showRefreshSpinner();
    		}
    	}
    	else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

	@Override
    protected void onDestroy() {
    	AdManager.onPause();
    	super.onDestroy();
    	
    	// A running track-info task is cancelled so that it cannot report back to a destroyed
    	// activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
        
    	int index = listOffset + position;
        // Playback starts at the clicked row's playlist index before the superclass handles the
        // click.
        if (index >= 0) {
        	playTrack(index);
        }

    	super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	
    	boolean result = false;
    	
        switch (menuItem.getItemId()) {
        // The shuffle cases leave result false, so ThemeHelper and the superclass still receive
        // the item.
        case R.id.shuffle_mode_on:
    		setPlaylistMode(PlaylistMode.SHUFFLE, null);
    		break;
        case R.id.shuffle_mode_off:
    		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
    		break;
        // The repeat items count as handled only when a playlist is loaded.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		result = true;
        	}
    		break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		result = true;
        	}
    		break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		result = true;
        	}
    		break;
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
    		result = true;
        	break;
        case R.id.stop:
        	if (audioService != null) {
        		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
        	}
        	result = true;
            break;
        case R.id.refresh:
        	// The scroll position is saved first because refreshListAdapter restores it when the
        	// expanded list arrives.
        	savePlaybackPosition();
        	expandPlaylist();
    		result = true;
    		break;
        case R.id.share:
        	startActivity(createShareIntent());
        	result = true;
        	break;
        }
        
        if (!result) {
        	result = ThemeHelper.handleOptionsItem(this, menuItem);
        	if (!result) {
        		result = super.onOptionsItemSelected(menuItem);
			}
        }
       
        return result;
    }

    @Override
    protected void onPause() {
		AdManager.prepare();
		AdManager.onDestroy();
    	super.onPause();
    	// Saves the scroll position on every pause so that refreshListAdapter can restore it
    	// later.
    	savePlaybackPosition();
    	configChanging = false;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	// Fills five sections, title through description. Each empty field hides its heading, line
    	// and text, and an empty title shows the no-title string instead.
    	if (id == DIALOG_TRACK_INFO) {
    		
    		if (showingTrackInfo && infoView != null) {
    		
    			TextView textView = null;
    			
    			if ((textView = (TextView)infoView.findViewById(R.id.title_text)) != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					textView.setText(trackInfoTitle);
    				}
    				else {
    					textView.setText(getString(R.string.no_title));
    				}
    			}
    			
    			View label = 	infoView.findViewById(R.id.artist_heading);
    			View separator = 	infoView.findViewById(R.id.artist_line);
    			textView = (TextView)infoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (label != null) {
    					label.setVisibility(View.VISIBLE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (label != null) {
    					label.setVisibility(View.GONE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
    			label = 	infoView.findViewById(R.id.album_heading);
    			separator = 	infoView.findViewById(R.id.album_line);
    			textView = (TextView)infoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (label != null) {
    					label.setVisibility(View.VISIBLE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (label != null) {
    					label.setVisibility(View.GONE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
    			label = 	infoView.findViewById(R.id.year_heading);
    			separator = 	infoView.findViewById(R.id.year_line);
    			textView = (TextView)infoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (label != null) {
    					label.setVisibility(View.VISIBLE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (label != null) {
    					label.setVisibility(View.GONE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
    			label = 	infoView.findViewById(R.id.shoutcast_heading);
    			separator = 	infoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (label != null) {
    					label.setVisibility(View.VISIBLE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (label != null) {
    					label.setVisibility(View.GONE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
    			label = 	infoView.findViewById(R.id.description_heading);
    			separator = 	infoView.findViewById(R.id.description_line);
    			textView = (TextView)infoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (label != null) {
    					label.setVisibility(View.VISIBLE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// Posted so that the saved trackInfoScrollY is applied later on the
    						// view's thread, after the description text is set.
    						scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
    					}
    				}
    			}
    			else {
    				if (label != null) {
    					label.setVisibility(View.GONE);
    				}
    				if (separator != null) {
    					separator.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

    		}
    	}
    	else if (id == DIALOG_GETTING_TRACK_INFO) {
    		
    		// Live streams use InfoFetchTask on the uri, assets use MetadataLoader on the asset
    		// file, and anything else uses UrlLoadTask. The task is stored in trackInfoTask so
    		// that onDestroy can cancel it.
    		if (trackInfoItem != null) {
    			AudioItem item = trackInfoItem;
    			if (item.getType().isLiveStream()) {
    				trackInfoItem = item;
    				StreamInfoCallback44621 callback = new StreamInfoCallback44621(this, item);
    		        InfoFetchTask task = new InfoFetchTask(callback);
    		        trackInfoTask = task;
    		        task.execute(item.getUri());
    			}
    			else {
    				trackInfoItem = item;
    				TrackInfoListener3 listener = new TrackInfoListener3(this, item);
    				if (item.isAsset()) {
    					MetadataLoader task = new MetadataLoader(listener);
    					trackInfoTask = task;
    					try {
    		    			String name = item.getUri();
    		    			String folder = playlist != null ? playlist.getFolder() : null;
    		    			// A non-empty folder is joined to the asset name; for example, folder
    		    			// radio and name a.mp3 give radio/a.mp3.
    		    			if (folder != null && !"".equals(folder)) {
    		    				name = folder + "/" + name;
    		    			}
    		    			task.execute(getAssets().openFd(name));
    		    		}
    		    		catch (IOException e) {
    		    			e.printStackTrace();
    		    			trackInfoTask = null;
    						trackInfoItem = null;
    						// If the asset cannot be opened, the task and item are cleared, and
    						// the fallback runs through the handler rather than inside dialog
    						// preparation.
    						if (handler != null) {
    							handler.post(new TrackInfoRunnable(this, item));
    						}
    		    		}
    				}
    				else {
    					UrlLoadTask task = new UrlLoadTask(listener);
        		        trackInfoTask = task;
        		        task.execute(item.getUri());
    				}
    			}
    		}
    		else {
    			// With no item to look up, an error runnable is posted instead.
    			if (handler != null) {
        			handler.post(new ShowTrackInfoError(this));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// The list state is only held here; onResume applies it once the list is live.
    	listState = savedInstanceState.getParcelable("listState");	
    	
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
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
   		
   		// The list state is captured here too, so onResume restores the scroll even without a
   		// restore call.
   		listState = getListView().onSaveInstanceState();
   		outState.putParcelable("listState", listState);

   		if (trackInfoItem != null) {
   			outState.putParcelable("GettingTrackInfo", trackInfoItem);
   		}
   		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is written only while the info dialog is showing; otherwise the key is
    	// left out.
    	if (showingTrackInfo && infoView != null) {
    		View scrollView = infoView.findViewById(R.id.scrollview);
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

    /**
     * Binds the audio service unless it is bound or a bind is pending, and binds the cache service
     * unless serviceRunning is set. Each receiver is registered at most once per start, since
     * onStop nulls them. The final updatePlaybackUi syncs the controls when a service is already
     * attached.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	AdManager.isEnabled();
    	
    	ThemeHelper.applyTheme(getSupportActionBar(), themeId);
    	
    	sourceType = PodcastPreferences.getPlayerType(this);
    	
    	if (!serviceBound && !bindPending) {
    		bindPending = true;
    		Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
    		serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
    		bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
    	}
    	
    	if (!serviceRunning) {
    		Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
    		cacheBindPending = true;
    		bindService(cacheIntent, playlistConnection, BIND_AUTO_CREATE);
    	}
       
    	if (audioReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");

    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioReceiver = new Radio44621$AudioServiceReceiver(Radio44621.this);
    		if (audioReceiver != null) {
    			registerReceiver(audioReceiver, intentFilter);
    		}
    	}
    	
    	if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio44621$SetRingtoneReceiver(Radio44621.this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
    	}
    	
    	if (playlistReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		
    		intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44621.PlaylistManager.broadcast.ERROR");

    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistReceiver = new Radio44621$PlaylistManagerReceiver(Radio44621.this);
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, intentFilter);
    		}
    	}
    	
    	updatePlaybackUi();
    	
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It unbinds
     * both services using the pending flags, so a bind still in progress is released too,
     * unregisters all three receivers and hides the spinner.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable) {
			if (!Radio44621_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
    	
    	if (loadTask != null) {
    		loadTask.cancel(true);
			loadTask = null;
    	}
    	
    	if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
    	
    	if (serviceRunning || cacheBindPending) {
            unbindService(playlistConnection);
            serviceRunning = false;
            cacheBindPending = false;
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
    	
    	// The cached views are dropped and looked up again on their next use.
    	trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshSpinner();
    	
    	AdManager.onStop();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

}
