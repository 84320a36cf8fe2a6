/*
 * Shows a fixed radio playlist as a list and drives playback through a bound audio service,
 * caching through a bound cache service, and playlist loading, expanding and saving through a
 * playlist manager service. onCreate either builds the playlist from resource arrays or asks the
 * manager to load it, and PlaylistManagerReceiver later installs the loaded or expanded playlist,
 * hands it to the audio service and refreshes the list. List clicks, buttons and menus send action
 * intents to the audio service, and AudioServiceReceiver turns its broadcasts back into title,
 * time, seek bar and button updates. onStart binds both services and registers three receivers,
 * and onStop undoes each of these, so the two must stay paired. Shuffle and repeat modes go to one
 * named preferences file, while the list scroll position and the player state go to the activity's
 * own preferences.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * The list adapter wraps the current playlist, and the activity itself is the click listener for
 * the transport buttons; UI state that must outlive recreation travels through the saved-instance
 * bundle.
 */
public class Radio44637 extends SherlockListActivity implements View.OnClickListener {
  
  /**
   * A value of -1 means the theme is not yet resolved; onCreate asks ThemeHelper.getThemeId only
   * while it is still -1, and the value is then used to style the action bar and to look up the
   * app name for share text.
   */
  int themeColor = -1;
  
  /**
   * One file name is passed to the playlist manager for load, expand and save requests, so all
   * three act on the same stored playlist.
   */
  public static final String DEFAULT_FILENAME = "Radio44637_playlist.json";
  
  /**
   * The playlist behind the list; it may be null until the manager delivers one, which is why most
   * methods test it before use, and PlaylistManagerReceiver replaces it on each load or expansion.
   */
  Playlist playlist;
  /**
   * The action bar refresh item; it stays null until onCreateOptionsMenu runs or when that method
   * removes the item, and showRefreshProgress falls back to progressPending while it is null.
   */
  private MenuItem refreshItem;
  
  private boolean retainingInstance;
  /**
   * Set when the refresh spinner was asked for before the refresh item existed, so
   * onCreateOptionsMenu can show it once the menu is built; it is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true whenever the
   * playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * Taken from Playlist.isExpandable over the track type and file arrays; it chooses between
   * loading through the manager and building in place, and makes onStop save the playlist.
   */
  private boolean playlistExpandable;
  
  PlaylistTask loadTask;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheRefreshTaskAlt currentTask;
  
  /**
   * Checked by onStart before binding the cache service and cleared by onStop after unbinding it.
   */
  boolean cacheServiceConnected;
  
  /**
   * Looked up lazily by setTimeText; updateNowPlaying also posts positionUpdater on this view, so
   * the updater only runs once the view has been found.
   */
  TextView currentTimeView;
  boolean unusedFlag;
  /**
   * Cached title view; playTrack and onStop set it to null, and updateNowPlaying rewrites the
   * title only while it is null, so clearing it forces the next update to show fresh now-playing
   * text.
   */
  private TextView trackTitleView;
  /**
   * Its drawables are dropped in onDestroy.
   */
  private ImageView albumArtView;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  
  /**
   * Found in resetPosition; onStop clears it, and the position broadcast moves the bar only while
   * it is set.
   */
  SeekBar seekBar;

  /**
   * The last text given to setTrackTitle; it is saved in the bundle, put back into the title on
   * recreation, and compared with the no_track string to decide when a stop should blank the
   * title.
   */
  String statusText;

  /**
   * Registered in onStart and unregistered in onStop; null marks that no receiver is registered.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Cleared in onDestroy; when it is null, playback actions are skipped because each of them
   * builds its intent from the service's own action strings and class.
   */
  AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  boolean serviceConnected = false;
  /**
   * Stops onStart from binding again while a bind is already pending; onStop resets it together
   * with serviceConnected after unbinding.
   */
  private boolean serviceBindRequested = false;
  
  /**
   * When this is null, downloads and deletes are sent as intents to the cache service instead of
   * direct calls.
   */
  AudioCacheService audioCacheService;

  private SetRingtoneReceiver ringtoneReceiver;
  
  /**
   * Replaced from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * List view state read in onRestoreInstanceState and applied in onResume, which then clears it
   * so it is applied once.
   */
  private Parcelable listState;

  /**
   * Each context menu action is added in onCreateContextMenu and acted on in onContextItemSelected
   * only while its flag is true; with these values only the share entry appears, and
   * shareOptionEnabled false makes onCreateOptionsMenu drop the share action.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = false;
  /**
   * Group ids pick the action in onContextItemSelected, while each entry's item id carries the
   * list position; onCreateContextMenu adds the track info, ringtone, notification, alarm and
   * share groups.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_REMOVE = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_ITEM = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE_ITEM = 16;
  private static final int CONTEXT_MENU_GROUP_STOP_ITEM = 17;
  private static final int CONTEXT_MENU_GROUP_CLEAR_ITEM = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE = 19;

  /**
   * One toast is reused so that a new message replaces the text of the one on screen instead of
   * queueing another toast.
   */
  private Toast toast = null;

  /**
   * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_SHOW_HELP = 0;
  
  /**
   * Inflated with the track info dialog, filled in onPrepareDialog, and read by
   * onSaveInstanceState for the scroll offset.
   */
  private View trackInfoView;
  
  /**
   * Saved in the bundle; when it or a pending track info request is restored, onCreate asks for
   * the playlist with a maximum age of zero instead of one day.
   */
  boolean showingTrackInfo;
  
  /**
   * The running metadata task; onDestroy cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The item whose details are being fetched; it is saved as "GettingTrackInfo" so the request can
   * be picked up again after recreation.
   */
  AudioItem trackInfoItem;
  
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Details shown by onPrepareDialog, where a null or empty value hides that section; all of them
   * are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  
  /** Offset from zero position of selected item in list. */
  private int listOffset;
  
  boolean ringtoneMenuCaution = false;

  /** <p>Provides asynchronous UI handling.</p> */
  private final Handler uiHandler = new Handler();

  /** Connects the UI with the audio service. */
  private ServiceConnection audioServiceConnection = new AudioServiceConnection6(this);
  
  /** Connects the UI with the caching service. */
  private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection13(this);
  
  /**
   * Started for the paused state and stopped on stop, prepare and play, making the time display
   * blink through DialogBlinkTask.
   */
  ProgressIndicator progressController = new ProgressIndicator(new DialogBlinkTask(this));
  
  /**
   * Returns true only when both the service and the local playlist exist and isSamePlaylist
   * matches them; receivers and the previous and next buttons use it to tell whether the service
   * is playing this list.
   */
  final boolean isPlayingPlaylist()
  {
    if ((audioService != null) && (playlist != null))
    {
      if (playlist.isSamePlaylist(audioService.getPlaylist()))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * A request to show pause is honoured only while the service plays this playlist; for example,
   * with another playlist playing and showPause true, the play button is shown. Where both buttons
   * are found, one is visible and the other gone.
   */
  private void updatePlayPauseButtons(boolean showPause)
  {
    if (showPause && isPlayingPlaylist())
    {
      showPause = true;
    }
    else
    {
      showPause = false;
    }
    
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Null or empty text is ignored.
   */
  private void showToast(String toastText)
  {
    if ((toastText != null) && (toastText.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(toastText);
        toast.show();
      }
    }
  }
  
  /**
   * The mode goes to the local playlist and to the service's playlist, is stored as its enum name
   * under PLAYLIST_MODE, and a toast follows only when text is given.
   */
  private void setPlaylistMode(PlaylistMode mode, String toastText)
  {
    if (playlist != null)
    {
      playlist.setPlaylistMode(mode);
    }
    
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(mode);
    }
    
    // A named preferences file, separate from the activity's own getPreferences file that holds
    // the list position; commit writes it before the method goes on.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }
  
  /**
   * Takes the mode from the local playlist first, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode mode = null;
    
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        mode = audioService.getPlaylistMode();
      }
      else
      {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }
  
  /**
   * Applies the mode to the service and the local playlist, stores its enum name under
   * REPEAT_MODE, then shows the toast if text was given.
   */
  private void setRepeatMode(RepeatMode mode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    
    if (playlist != null)
    {
      playlist.setRepeatMode(mode);
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }
  
  /**
   * Reads back what setRepeatMode stored, defaulting to OFF; the stored text goes through
   * RepeatMode.valueOf, which throws IllegalArgumentException for a string that is not a constant
   * name.
   */
  final RepeatMode savedRepeatMode()
  {
    return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }
  
  /*
   * Returns the item type title.
   */
  private String getTypeLabel(int type)
  {
    // Maps a RingtoneManager type to its label for error toasts; any other type throws
    // IllegalArgumentException.
    String typeLabel = null;
    switch(type)
    {
      case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeLabel;
  }
  
  /**
   * Looks up the selected item in the playlist. If it is found, this sends 
   * the item to a background service that sets it as the given sound type.
   * @param contextItem zero-based position list index
   * @param type RingtoneManager type to set
   */
  private void setAsRingtone(int contextItem, int type)
  {    
    // Checks if external storage is available for read and write
    String state = Environment.getExternalStorageState();
  
    // Storage is tested first, so the other checks run only when external storage is mounted.
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      String toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
      Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }
    else
    {
      if (playlist != null)
      {
        AudioItem selectedItem = null;
        // An index outside the playlist leaves the item null and leads to the could-not-get-item
        // toast.
        if (playlist.isValidIndex(contextItem))
        {
          selectedItem = playlist.getItem(contextItem);
        }
        
        if (selectedItem != null)
        {
          // Live streams are rejected before any service work.
          if (selectedItem.getType().isLiveStream())
          {
            String toastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Check if the device has a cell phone if ringtone selected
            TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A phone is assumed unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
            // null manager counts as having a phone.
            boolean hasPhone = (phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
            // Only the ringtone type is blocked on devices without a phone; notification and alarm
            // sounds still go ahead.
            if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // The service receives the item, the playlist folder and the sound type; its outcome
              // comes back as broadcasts to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Builds a playlist description without tracks, carrying the path, automatic expansion, the
   * current playlist mode, repeat OFF and this class as owner, and sends it to the manager with
   * the track resource arrays and a request to save after expanding; PlaylistManagerReceiver
   * handles the broadcasts that follow.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent(Radio44637.PCM_ACTION_EXPAND_PLAYLIST, null, this, Radio44637_PlaylistManager.class);
    
    Playlist expandablePlaylist = new PlaylistBuilder(this).setPath("Radio44637/radio_playlist_305041_253178_44637").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
    
    // If the builder returns null, a toast reports it and the list is refreshed from the current
    // playlist.
    if (expandablePlaylist != null)
    {
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", expandablePlaylist);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44637_track_files);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44637_track_titles);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44637_track_descriptions);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44637_track_types);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner stays up until PlaylistManagerReceiver hides it on an expanded playlist or an
      // expansion error, or until onStop runs.
      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
      updateListView(getListView());
    }
  }
  
  /**
   * When the menu has not been built yet, the request is kept in progressPending so
   * onCreateOptionsMenu can show the spinner later.
   */
  private void showRefreshProgress()
  {
    if (refreshItem != null)
    {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }
  
  /**
   * Clearing progressPending here keeps a menu built after this call from starting a spinner that
   * is no longer wanted.
   */
  final void hideRefreshProgress()
  {
    if (refreshItem != null)
    {
      refreshItem.setActionView(null);
    }
    progressPending = false;
  }
  
  /**
   * The adapter is created the first time and afterwards only handed the new playlist, so the list
   * keeps one adapter; the scroll position saved by savePlaybackPosition is then restored, or the
   * top of the list when nothing was saved.
   */
  private void updateListView(ListView listView)
  {
    if (listView != null)
    {
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44637));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt(Radio44637.PREFS_KEY_LIST_INDEX, 0);
        int listTop = prefs.getInt(Radio44637.PREFS_KEY_LIST_TOP, 0);
        // For example, a saved index 7 and top -20 put item 7 twenty pixels above the top edge, as
        // it was when saved.
        getListView().setSelectionFromTop(listIndex, listTop);
      }
    }
  }
  
  /** Returns true if the given track has been downloaded to the cache. */
  boolean isCached(String uri)
  {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(audioCacheService.getFilePath(uri)).exists();
  }
  
  /**
   * Makes the track at the given index current and asks the audio service 
   * to play it.
   */
  private void playTrack(final int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    
    AudioItem audioItemAtIndex = (AudioItem) getListAdapter().getItem(index);
    if (audioItemAtIndex != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoResume(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
        startService(intent);
        
        // Clearing the cached title view makes the next updateNowPlaying write the new track's
        // title.
        trackTitleView = null;
        
        // Without a connection the same play intent is used to bind; with one, the now-playing
        // display is refreshed at once.
        if (serviceConnected == false)
        {
          serviceBindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateNowPlaying();
        }
      }
    }
  }
  
  /**
   * Hands a newly loaded playlist to the audio service. If the service is 
   * already playing the same tracks, the current track is carried over.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist targetPlaylist = audioService.getPlaylist();
      if (targetPlaylist != null)
      {
        Playlist.checkState();
        if (targetPlaylist != newPlaylist)
        {
          if (!targetPlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int targetTrack = targetPlaylist.getCurrentIndex();
          // A -1 index or an index whose item differs from the service's current item means the
          // index can no longer be trusted.
          if ((targetTrack == -1) || !AudioItem.isSame(targetPlaylist.getItem(targetTrack), audioService.getCurrentItem()))
          {
            AudioItem prevTrack = audioService.getCurrentItem();
            if (prevTrack != null)
            {
              targetTrack = newPlaylist.indexOf(prevTrack);
              if (targetTrack == -1)
              {
                targetTrack = newPlaylist.indexOfUri(prevTrack.getUri());
              }
            }
            else
            {
              targetTrack = -1;
            }
          }
          // A target that is still -1 or out of range leaves the new playlist's own current index
          // as it is.
          if (newPlaylist.isValidIndex(targetTrack))
          {
            newPlaylist.setCurrentIndex(targetTrack);
          }
        }
        // The service's playback state is copied whenever the service holds a playlist, including
        // when it is the very same object.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }
  
  /**
   * Builds "<listening_to> Title (Album, Artist, Year)", leaving out missing parts and the
   * brackets when all three are empty; for example a title "Song", artist "Band" and year "1999"
   * give "<listening_to> Song (Band, 1999)". The uri is appended when shouldShareUri is set, a
   * track with no title falls back to its uri, and a null item yields an empty string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String listeningTo = getString(R.string.listening_to);
      String name = item.getTitle();
      if ((name != null) && (name.length() > 0))
      {
        nowPlaying = listeningTo + " " + name;
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getYear();
        
        boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
        boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
        boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
        if (hasAlbum || hasArtist || hasYear)
        {
          nowPlaying += " (";
          
          if (hasAlbum)
          {
            nowPlaying += album;
            
            if (hasArtist)
            {
              nowPlaying += ", " + artist;
            }
            
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasArtist)
          {
            nowPlaying += artist;
            
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasYear)
          {
            nowPlaying += year;
          }
          
          nowPlaying += ")";
        }
        
        if (item.shouldShareUri())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }
          nowPlaying += item.getUri();
        }
      }
      else
      {
        name = item.getUri();
        if ((name != null) && (name.length() > 0))
        {
          nowPlaying = listeningTo + " " + item.getUri();
        }
      }
    }
    
    return nowPlaying;
  }
  
  /**
   * Acts only while the service plays this playlist; the title is rewritten only when the cached
   * title view was cleared, a position of -1 shows 0:00, and while playing it posts
   * positionUpdater to run one second later.
   */
  final void updateNowPlaying()
  {
    if ((audioService != null) && isPlayingPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int trackPosition = audioService.getPosition(); 
        if (trackPosition != -1)
        {
          setTimeText(TimeFormat.format(trackPosition));
        }
        else
        {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) 
        {
          if (currentTimeView != null)
          {
            currentTimeView.postDelayed(positionUpdater, 1000);
          }
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The share text comes from the service's now-playing text, skipping the no_track text, plus the
   * item uri when it should be shared; else from the local playlist's current item; and if still
   * empty from the listening_to string and the app name.
   */
  private Intent createShareIntent()
  {
    String shareText = "";
    
    if ((audioService != null) && audioService.hasCurrentTrack())
    {
      String title = audioService.getNowPlayingText();
      if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
      {
        shareText = getString(R.string.listening_to);
        shareText += " " + title;
      }

      AudioItem item = audioService.getCurrentItem();
      if ((item != null) && item.shouldShareUri())
      {
        if (shareText.length() > 0)
        {
          shareText += " ";
        }
        shareText += item.getUri();
      }
    }
    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
    {
      shareText = buildNowPlayingText(playlist.getCurrentItem());
    }

    if (shareText.length() == 0)
    {
      String siteName = ThemeHelper.getAppName(this, themeColor);
      shareText = getString(R.string.listening_to) + " " + siteName;
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
    return shareIntent;
  }
  
  /** Shows the time view and stops the progress indicator. */
  private void stopTimeBlink()
  {
    if ((progressController != null) && (currentTimeView != null))
    {
      progressController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void startTimeBlink()
  {
    if (progressController != null)
    {
      progressController.start();
    }
  }
  
  /**
   * Shows the play button and starts the blinking time display.
   */
  final void showPausedState()
  {
    updatePlayPauseButtons(false);
    startTimeBlink();
  }
  
  /** Rewinds the seek bar and the time display to zero. */
  private void resetPosition()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * AdManager.onBackPressed runs before the activity finishes.
   */
  @Override
  public void onBackPressed()
  {
    AdManager.onBackPressed(this);
    super.onBackPressed();
  }
  
  /**
   * Play hands the local playlist to the service and starts it at the current index, or 0 without
   * a playlist; pause and stop only send service actions. Previous and next go to the service
   * while it plays this playlist, otherwise they move the local index and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.moveToPrevious();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.moveToNext(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box)
      {
        // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
        {
          setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        }
        else
        {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode rather
        // than the service's.
        RepeatMode repeatMode = savedRepeatMode();
        switch (repeatMode)
        {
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
   * Entries with id -1 go to the superclass; otherwise the item id is a list position and the
   * offset is added back, so with listOffset 2 and position 4 the action applies to track 6.
   * Handled groups return true even when their enabling flag was off.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    
    int contextItem = listOffset + itemId;
    switch (item.getGroupId())
    {
      case CONTEXT_MENU_GROUP_RINGTONE:
        if (ringtoneMenuEnabled)
        {
          setAsRingtone(contextItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        
      case CONTEXT_MENU_GROUP_NOTIFICATION:
        if (notificationMenuEnabled)
        {
          setAsRingtone(contextItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        
      case CONTEXT_MENU_GROUP_ALARM:
        if (alarmMenuEnabled)
        {
          setAsRingtone(contextItem, RingtoneManager.TYPE_ALARM);
        }
        break;
        
      // The share text is built like the now-playing text for the chosen track, with the app name
      // fallback when it comes out empty.
      case CONTEXT_MENU_GROUP_SHARE:
        if (shareMenuEnabled)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(contextItem);
            if (selectedItem != null)
            {
              String shareText = buildNowPlayingText(selectedItem);
              if (shareText.length() == 0)
              {
                String siteName = ThemeHelper.getAppName(this, themeColor);
                shareText = getString(R.string.listening_to) + " " + siteName;
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        break;
        
      // Only the item is stored and the progress dialog shown; onPrepareDialog starts the actual
      // fetch for trackInfoItem.
      case CONTEXT_MENU_GROUP_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(contextItem);
          if (selectedItem != null)
          {
            selectedItem.getType().isLiveStream();
            trackInfoItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
        
      // Both download groups share this code; autoPlay is true only for download-and-play, and
      // only cacheable items that are not live streams are sent.
      case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
      case CONTEXT_MENU_GROUP_DOWNLOAD:
        if (playlist != null)
        {
          boolean autoPlay = (item.getGroupId() == CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY);
          AudioItem selectedItem = playlist.getItem(contextItem);
          if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(selectedItem.getUri(), false, autoPlay);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
              intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selectedItem.getUri());
              intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", autoPlay);
              startService(intent);
            }
          }
        }
        break;
        
      // Needs the bound cache service, since no intent fallback exists for cancelling.
      case CONTEXT_MENU_GROUP_REMOVE:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem selectedItem = playlist.getItem(contextItem);
          if (selectedItem != null)
          {
            audioCacheService.cancelDownload(selectedItem.getUri());
          }
        }
        break;
        
      case CONTEXT_MENU_GROUP_PLAY:
        playTrack(contextItem);
        break;
        
      case CONTEXT_MENU_GROUP_PLAY_ITEM:
        playTrack(contextItem);
        break;
        
      // Pause and stop act only when the chosen row is this playlist's current track and the
      // service plays this playlist.
      case CONTEXT_MENU_GROUP_PAUSE_ITEM:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem))
        {
          audioService.refresh();
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
        
      case CONTEXT_MENU_GROUP_STOP_ITEM:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem))
        {
          audioService.refresh();
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
        
      // For the track the service is playing, the player is released before the cache entry is
      // deleted; any other track is deleted only when the cache service is bound, and the list is
      // redrawn when either path ran.
      case CONTEXT_MENU_GROUP_CLEAR_ITEM:
        if ((audioService != null) && (playlist != null))
        {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem))
          {
            audioService.refresh();
            audioService.setAutoResume(false);
            audioService.releasePlayer();
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(playlist.getEntry(contextItem));
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.deleteItem(playlist.getEntry(contextItem));
            changed = true;
          }
          if (changed)
          {
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
        
      // Deletes by uri, directly when the cache service is bound or else through a DELETE intent.
      case CONTEXT_MENU_GROUP_DELETE:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(contextItem);
          if (selectedItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(selectedItem.getUri());
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
              intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", selectedItem.getUri());
              startService(intent);
            }
          }
        }
        break;
        
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Builds the controls, theme and context menu, restores saved UI state, then gets a playlist: an
   * expandable one is requested from the manager unless it is already loading, and a fixed one is
   * built from resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.audio_list);
    
    ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
    if (playerStub != null)
    {
      playerStub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID keeps the inflated layout's own id in place of replacing it with the stub's.
      playerStub.setInflatedId(View.NO_ID);
      View playerContainer = playerStub.inflate();
      // A null result hides the stub so the list keeps the space.
      if (playerContainer == null)
      {
        playerStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    
    if (themeColor == -1)
    {
      themeColor = ThemeHelper.getThemeId(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      ThemeHelper.setHomeEnabled(actionBar, false);
      ThemeHelper.applyTheme(actionBar, themeColor);
    }
    
    final ListView listView = getListView();
    registerForContextMenu(listView);

    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored item means a fetch was in progress, so info is pending even if the dialog was
      // not yet shown.
      trackInfoPending = (trackInfoItem != null) ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      // Restores the last title text shown before recreation.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }

    if (Radio44637_PlaylistManager.isLoading(this) == false)
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio44637_track_types, R.array.Radio44637_track_files);
      
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A maxAge of 24 * 60 * 60 * 1000 = 86,400,000 ms is sent normally, and 0 when track info
        // is shown or pending.
        long maxAge = 0;
        if ((showingTrackInfo == false) && (trackInfoPending == false))
        {
          maxAge = 24 * 60 * 60 * 1000; // 1 day
        }
        Intent intent = new Intent(Radio44637.PCM_ACTION_LOAD_PLAYLIST, null, this, Radio44637_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
      }
      else
      {
        // A fixed playlist is built here from the four track resource arrays and shown without the
        // manager.
        playlist = new PlaylistBuilder(this).setPath("Radio44637/radio_playlist_305041_253178_44637").addTracks(this, R.array.Radio44637_track_files, R.array.Radio44637_track_titles, R.array.Radio44637_track_descriptions, R.array.Radio44637_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        updateListView(listView);
      }
    }
    else
    {
      // After recreation these flags came from the bundle, so they are computed only on a fresh
      // start while the manager is loading.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio44637_track_types, R.array.Radio44637_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      // Shows the spinner again if an expansion started before recreation is still running.
      if (Radio44637_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    
    // Volume keys then change the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.showInterstitial(this);
    Tracker.start(this);
  }

  /**
   * A menu is built only for a valid playlist index; each entry's item id is the raw list
   * position, and onContextItemSelected adds listOffset back to it.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
     
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int contextItem = info.position + listOffset;
    if (playlist != null)
    {
      if (playlist.isValidIndex(contextItem))
      {
        AudioItem selectedItem = playlist.getItem(contextItem);
        if (selectedItem != null)
        {
          menu.setHeaderTitle(selectedItem.getTitle());
          menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Creates the help, track info and progress dialogs; unknown ids go to the superclass, which
   * returns null for ids it does not know.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    
    switch (id)
    {
    default:
      dialog = super.onCreateDialog(id);
      break;
      
    case DIALOG_SHOW_HELP:
      dialog = DialogFactory.create(this);
      break;
      
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(R.string.ok, new DialogOkFlagListenerAlt(this))
        .setOnCancelListener(new DialogCancelFlagListenerAlt(this))
        .create();
      break;
      
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogCancelTaskListenerAlt(this));
      break;
    }

    return dialog;
  }
  
  /**
   * Two menu resources are inflated into one menu; the share action gets its provider and intent
   * only when enabled, and the refresh item is kept only when needed, picking up a spinner
   * requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) 
  {
    final MenuInflater inflater = this.getSupportMenuInflater();
    
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareOptionEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        final ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
        // Share choices are recorded in this history file by ShareActionProvider.
        provider.setShareHistoryFileName("share_history.xml");
        provider.setShareIntent(createShareIntent());
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    inflater.inflate(R.menu.default_options_menu, menu);
    
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Cancels the track info task and drops references to the service, the pending item and the
   * album art drawables.
   */
  @Override
  protected void onDestroy() 
  {
    AdManager.onPause();
    
    super.onDestroy();
    
    AudioService localAudioService = audioService;
    
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    
    audioService = null;
    
    if (albumArtView != null)
    {
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }


  /**
   * Adds the list offset to the clicked position before playing that track.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    int trackIndex = position + listOffset;
    
    if (trackIndex >= 0)
    {
      playTrack(trackIndex);
    }

    super.onListItemClick(l, v, position, id);
  }
  
  /**
   * Stop, refresh, share and go-to-current-track are consumed here; the shuffle cases leave
   * consumed false, so the item is also offered to ThemeHelper.handleOptionsItem, and repeat cases
   * count as consumed only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean consumed = false;
    
    // Handle item selection
    switch (item.getItemId()) 
    {

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
        
      case R.id.refresh:
        // The scroll position is saved first so updateListView can restore it after the expanded
        // playlist arrives.
        savePlaybackPosition();
        expandPlaylist();
        consumed = true;
        break;
        
      case R.id.share: 
        Intent intent = createShareIntent();
        startActivity(intent);
        consumed = true;
        break;
        
      case R.id.shuffle_mode_on:
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        break;
        
      case R.id.shuffle_mode_off: 
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        break;
        
      case R.id.repeat_mode_off: 
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          consumed = true;
        }
        break;
        
      case R.id.repeat_mode_single: 
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
        
      case R.id.repeat_mode_all: 
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
        
      case R.id.goto_current_track: 
        if (playlist != null)
        {
          AudioService localAudioService = audioService;
        }
        // The toast is shown whether or not a playlist exists.
        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
    }    

    if (!consumed)
    {
      consumed = ThemeHelper.handleOptionsItem(this, item);
    }

    if (consumed)
    {
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position and player state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() 
  {
    AdManager.prepare();
    AdManager.onDestroy(); 
    super.onPause();
    
    savePlaybackPosition();
    
    retainingInstance = false;
  }
  
  /**
   * Fills the track info dialog from the saved detail fields, hiding the heading, line and text of
   * each empty section; for the progress dialog it starts the fetch that fits the item.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView textView = null;
        
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          {
            textView.setText(trackInfoTitle);
          }
          else
          {
            textView.setText(getString(R.string.no_title));
          }
        }
        
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the saved scroll offset is applied after the dialog is laid out.
              scrollView.post(new ScrollToOffsetTaskAlt(this, scrollView));
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      if (trackInfoItem != null)
      {
        // Live streams go to InfoFetchTask by uri; other items read metadata from a bundled asset
        // or from their uri.
        if (trackInfoItem.getType().isLiveStream())
        {
          AudioItem item = trackInfoItem; 
          trackInfoItem = item;

          InfoFetchTask task = new InfoFetchTask(new StreamStatsDialogCallback(this, item));
          trackInfoTask = task;
          task.execute(new String[] {item.getUri()});
        }
        else 
        {
          AudioItem item = trackInfoItem; 
          trackInfoItem = item;

          TrackInfoDialogCallbackAlt loaderListener = new TrackInfoDialogCallbackAlt(this, item);
          if (item.isAsset())
          {
            MetadataLoader loader = new MetadataLoader(loaderListener);
            trackInfoTask = loader;
            try
            {
              String trackName = item.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              if ((folder != null) && !"".equals(folder))
              {
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                trackName = folder + "/" + trackName;
              }
              loader.execute(new AssetFileDescriptor[] {getAssets().openFd(trackName)});
            }
            catch (IOException e)
            {
              e.printStackTrace();
              // On a failed open, the task and item are cleared so onSaveInstanceState does not
              // store a request that never started, and the fallback runs after this method
              // returns.
              trackInfoTask = null;
              trackInfoItem = null;
              if (uiHandler != null)
              {
                uiHandler.post(new TrackInfoFallbackTaskAlt(this, item));
              }
            }
          }
          else
          {
            UrlLoadTask loader = new UrlLoadTask(loaderListener);
            trackInfoTask = loader;

            loader.execute(new String[] {item.getUri()});
          }
        }
      }
      else if (uiHandler != null)
      {
        // Show a toast to indicate that we don't have track info.
        uiHandler.post(new TrackInfoErrorTaskAlt(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // AdManager.isLoaded is called only when the playlist is expandable.
    if (playlistExpandable)
    {
      AdManager.isLoaded();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    
    // Kept until onResume, when the list view exists in its restored form.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() 
  {
    super.onResume();
    
    // Check if we have an archived listview state.
    if (listState != null)
    {
      // Cleared after use so a later resume does not jump back to this position.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    AdManager.onActivityResumed(this);
  }
  
  /**
   * Set here and cleared again in onPause.
   */
  @Override
  public Object onRetainNonConfigurationInstance() 
  {
    retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }
  
  /**
   * Every key written here must match the key read in onCreate or onRestoreInstanceState; the
   * dialog scroll offset is refreshed only while the track info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);
    
    // Save list view and other UI states.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
  
  /**
   * Binds the audio service once per start, binds the cache service, registers the three receivers
   * onStop unregisters, then refreshes the now-playing display.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    AdManager.isEnabled();
    
    ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // serviceBindRequested stops a second bind while the first is pending.
    if ((serviceConnected == false) && (serviceBindRequested == false))
    {
      serviceBindRequested = true;
      
      Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceConnected)
    {
      Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The receiver fields double as registration markers, so each receiver is registered at most
    // once until onStop clears it.
    if (audioServiceReceiver == null)
    {
      // Listen for broadcasts from the audio service.
      IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      // Listen for broadcasts from the ringtone service.
      IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateNowPlaying();
  }
  
  /**
   * An expandable playlist is saved unless the manager is already saving; then bindings and
   * receivers from onStart are released and cached views cleared, since they may be rebuilt before
   * the next start.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    
    if (playlistExpandable && !Radio44637_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
    
    if (serviceConnected)
    {
      unbindService(audioServiceConnection);
      serviceConnected = false;
      serviceBindRequested = false;
    }
    
    if (cacheServiceConnected)
    {
      unbindService(audioCacheServiceConnection);
      cacheServiceConnected = false;
    }
    
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    trackTitleView = null;
    seekBar = null;
    
    hideRefreshProgress();
    
    AdManager.onStop();
  }

  @Override
  protected void onUserLeaveHint()
  {
    AudioService localAudioService = audioService;
  }
  
  /**
   * statusText is updated even when the view is missing, so saved state keeps the latest title.
   */
  private void setTrackTitle(String title) 
  {
    statusText = title;
    
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * The view is found lazily; with no such view the text is dropped.
   */
  void setTimeText(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * Sends the current playlist, possibly null, to the manager under the shared file name.
   */
  final void savePlaylist()
  {
    final String filename = DEFAULT_FILENAME;
    
    Intent intent = new Intent(Radio44637.PCM_ACTION_SAVE_PLAYLIST, null, this, Radio44637_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
    startService(intent);
  }

  /** Saves the list position and the playlist's player state. */ 
  private void savePlaybackPosition()
  {
    ListView view = getListView();
    int listIndex = view.getFirstVisiblePosition();
    View listTop = view.getChildAt(0);
    // With no children the offset defaults to 0.
    int top = (listTop == null) ? 0 : listTop.getTop();

    SharedPreferences.Editor editor = null;
    
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      editor = prefs.edit();
    }
    if (editor != null)
    {
      editor.putInt(Radio44637.PREFS_KEY_LIST_INDEX, listIndex);
      editor.putInt(Radio44637.PREFS_KEY_LIST_TOP, top);
      if (playlist != null)
      {
        editor.putString(Radio44637.PREFS_KEY_PLAYER_STATE, playlist.getPlayerState().name());
        editor.putInt(Radio44637.PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }

  /**
   * Keys in the activity's own preferences, written by savePlaybackPosition; the first two are
   * read back by updateListView.
   */
  public final static String PREFS_KEY_LIST_INDEX = "listIndex";

  public final static String PREFS_KEY_LIST_TOP = "listTop";

  public final static String PREFS_KEY_CURRENT_TRACK = "currentTrack";

  public final static String PREFS_KEY_PLAYER_STATE = "playerState";

  /**
   * Manager actions used by expandPlaylist, savePlaylist and onCreate.
   */
  public static final String PCM_ACTION_EXPAND_PLAYLIST = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.EXPAND";

  public static final String PCM_ACTION_SAVE_PLAYLIST = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.SAVE";

  public static final String PCM_ACTION_LOAD_PLAYLIST = "com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.action.LOAD";
  
  /**
   * Posted one second ahead by updateNowPlaying while the service is playing.
   */
  Runnable positionUpdater = new ProgressUpdateTask3(this);

  public static class AudioCacheServiceReceiver extends BroadcastReceiver 
  {
    Radio44637 radio;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      // Cache broadcasts need no handling here.
    }
    
  }

  public static class AudioServiceReceiver extends BroadcastReceiver 
  {
    /**
     * The activity this receiver updates; it is created and registered in onStart.
     */
    final Radio44637 radio;
    
    public AudioServiceReceiver(Radio44637 radio)
    {
      this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      // Every broadcast is ignored unless the service is playing this activity's playlist.
      String action = intent.getAction();
      
      if (radio.isPlayingPlaylist())
      {
        if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
          intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
    
          // A missing or unknown state ends handling before the list is redrawn.
          PlaybackState playbackState = parsePlaybackState(state);
          if (playbackState == null)
          {
            return;
          }
          switch (playbackState)
          {
          // A stop rewinds the display and clears the title unless it already shows the no_track
          // text.
          case Stopped:
            radio.resetPosition();
            radio.updatePlayPauseButtons(false);
            radio.stopTimeBlink();
            if ((radio.statusText != null) && !radio.statusText.equals(radio.getString(R.string.no_track)))
            {
              radio.setTrackTitle("");
            }
            break;
            
          // Preparing shows the pause button and the service's now-playing text, and rewinds the
          // seek bar and time to zero.
          case Preparing:
            if (radio.audioService != null)
            {
              radio.setTrackTitle(radio.audioService.getNowPlayingText());
            }
            radio.updatePlayPauseButtons(true);
            radio.stopTimeBlink();
            if (radio.seekBar != null)
            {
              radio.seekBar.setProgress(0);
            }
            radio.setTimeText("0:00");
            break;
            
          case Playing:
            radio.updateNowPlaying();
            radio.updatePlayPauseButtons(true);
            radio.stopTimeBlink();
            break;
            
          // Pause shows play and starts the blinking time display.
          case Paused:
            radio.updatePlayPauseButtons(false);
            radio.startTimeBlink();
            break;
            
          default:
            break;
          }
          
          // Redraws the rows so each row reflects the new state.
          BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
        {
          // The time text is updated even without a seek bar; a missing position extra counts as
          // 0.
          if (radio.seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
            radio.seekBar.setProgress(position);
            String timeString = TimeFormat.format(position);
            radio.setTimeText(timeString);
          }
          else
          {
            int position = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
            String timeString = TimeFormat.format(position);
            radio.setTimeText(timeString);
          }
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String trackTitle = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");
          // An empty title becomes the no_track text; a title arriving while the service is
          // stopped is blanked unless no_track is already shown, matching the Stopped handling.
          if ((trackTitle == null) || (trackTitle.length() == 0))
          {
            trackTitle = radio.getString(R.string.no_track);
          }
          else
          {
            if (radio.audioService != null)
            {
              if ((radio.audioService.getState() == PlaybackState.Stopped) 
                  && (radio.statusText != null) 
                  && !radio.statusText.equals(radio.getString(R.string.no_track)))
              {
                trackTitle = "";
              }
            }
          }
          radio.setTrackTitle(trackTitle);
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action))
        {
          // Nothing to update for a track change.
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
        {
          // Errors are shown in place of the track title.
          String messageText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
          if (messageText != null)
          {
            radio.setTrackTitle(messageText);
          }
        }
      }
    }
    
    /**
     * Returns null for a null string or a name that is not a PlaybackState constant.
     */
    private static PlaybackState parsePlaybackState(String state)
    {
      if (state == null)
      {
        return null;
      }
      try
      {
        return PlaybackState.valueOf(state);
      }
      catch (IllegalArgumentException e)
      {
        return null;
      }
    }
    
  }

  /**
   * Installs playlists loaded or expanded by the manager, expands when none was loaded, and hides
   * the refresh spinner after an expansion or an expansion error.
   */
  public static class PlaylistManagerReceiver extends BroadcastReceiver 
  {
    final Radio44637 radio;
    
    public PlaylistManagerReceiver(Radio44637 radio)
    {
      this.radio = radio;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
      String action = intent.getAction();
      
      if ("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist is replaced, so it compares the service with the old
        // playlist; it is true when the service holds no playlist or the same one.
        boolean playerResumeNeeded = ((radio.audioService != null) && ((radio.audioService.getPlaylist() == null) || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
        
        RepeatMode repeatMode = radio.savedRepeatMode();
        // The mode is read while radio.playlist is still the old one, so the old playlist's mode
        // carries over to the new one.
        PlaylistMode playlistMode = radio.getPlaylistMode();
        Parcelable loadedExtra = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
        Playlist loadedPlaylist = (loadedExtra instanceof Playlist) ? (Playlist) loadedExtra : null;
        if (loadedPlaylist != null)
        {
          radio.playlist = loadedPlaylist;
          radio.playlist.setRepeatMode(repeatMode);
          radio.playlist.setPlaylistMode(playlistMode);
          radio.syncServicePlaylist(radio.playlist);
          radio.updateListView(radio.getListView());
          
          // A freshly loaded playlist is saved back under the same file name.
          radio.savePlaylist();
          
          if (playerResumeNeeded)
          {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
          }

          radio.updateNowPlaying();
          // A paused service playing this playlist resumes the blinking time display after the
          // reload.
          if ((radio.audioService != null) && radio.isPlayingPlaylist() && (radio.audioService.getState() == PlaybackState.Paused))
          {
            radio.startTimeBlink();
          }
        }
      }
      else if ("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        radio.expandPlaylist();
      }
      else if ("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playerResumeNeeded = ((radio.audioService != null) && ((radio.audioService.getPlaylist() == null) || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
        
        RepeatMode repeatMode = radio.savedRepeatMode();
        PlaylistMode playlistMode = radio.getPlaylistMode();
        Parcelable expandedExtra = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");
        Playlist expandedPlaylist = (expandedExtra instanceof Playlist) ? (Playlist) expandedExtra : null;
        if (expandedPlaylist != null)
        {
          radio.playlist = expandedPlaylist;
          radio.playlist.setRepeatMode(repeatMode);
          radio.playlist.setPlaylistMode(playlistMode);
          radio.syncServicePlaylist(radio.playlist);
          radio.updateListView(radio.getListView());
          
          if (playerResumeNeeded)
          {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
          }
        }
        // The spinner is hidden even when the broadcast carried no playlist.
        radio.hideRefreshProgress();
      }
      else if ("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do once the playlist is saved.
      }
      else if ("com.mivorio.dev253178.app305041.Radio44637.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          PlaylistStatus status;
          try
          {
            // An unknown status name ends handling without changes.
            status = PlaylistStatus.valueOf(statusText);
          }
          catch (IllegalArgumentException e)
          {
            return;
          }
          switch (status)
          {
          case ERROR_EXPANDING:
            radio.hideRefreshProgress();
            break;
            
          default:
            break;
          }
        }
      }
    }
    
  }

  public static class SetRingtoneReceiver extends BroadcastReceiver 
  {
    /**
     * The activity this receiver was registered for in onStart.
     */
    final Radio44637 radio;
    
    public SetRingtoneReceiver(Radio44637 radio)
    {
      this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      
      if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
      }
    }
    
  }
}
