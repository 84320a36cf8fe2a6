/*
 * Runs a screen that lists the tracks of a radio playlist, with play, pause, stop, previous, next,
 * shuffle and repeat controls, per-row context actions and a track info dialog. The playlist is
 * either built straight from resource arrays or, when those arrays say it is expandable, loaded,
 * expanded and saved as a JSON file through Radio44456_PlaylistManager, whose broadcasts later
 * swap in the new attachedPlaylist. Between onStart and onStop the activity binds to AudioService
 * and AudioCacheService and registers three broadcast receivers. The receivers push playback
 * state, position, titles and playlist results back into the shared fields, which the UI helpers
 * then render. onStop saves the playlist, unbinds and unregisters, and onStart repeats the
 * binding.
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
import android.content.res.AssetManager;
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

/**
 * Implements StatusCheck through isActive, and serves as the click listener for the three playback
 * buttons and the control views that route to onClick.
 */
public class Radio44456 extends SherlockListActivity implements View.OnClickListener, StatusCheck
{
  /**
   * Refresh action from the options menu, kept so showRefreshing can put a spinner on it later;
   * null when the menu has no refresh entry or has not been built yet.
   */
  private MenuItem refreshItem;
  /**
   * Decides in onCreateOptionsMenu whether the refresh entry stays; set whenever the playlist is
   * expandable and saved across restarts.
   */
  private boolean refreshNeeded;
  /**
   * Set when showRefreshing runs before refreshItem exists, so onCreateOptionsMenu can show the
   * spinner once the menu is built; cleared by hideRefreshing.
   */
  private boolean progressRequested;

  /**
   * True from onRetainNonConfigurationInstance until the next onPause, which resets it.
   */
  private boolean retainingConfig;
  /**
   * Replaced in every onStart with the value read from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private ImageView artView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  /**
   * Package-visible so the nested receivers can move it directly; dropped in onStop and looked up
   * again by resetSeekBar.
   */
  SeekBar seekBar;
  /**
   * Looked up lazily by setTimeText; also the view that progressUpdater is posted on.
   */
  TextView timeView;
  boolean blinkVisible;
  /**
   * -1 marks the theme id as not yet resolved, so onCreate asks ThemeHelper for it only once.
   */
  int themeId = -1;

  /**
   * Added to list positions to turn them into playlist indexes in clicks and context menus; with
   * its default of 0 the two are the same.
   */
  private int listOffset;

  /**
   * Null until the bound connection supplies it and again after onDestroy, so callers test it, or
   * a local copy of it, before use.
   */
  AudioService audioService;
  /**
   * Lets download, cancel and delete go straight to the cache; when it is null those actions fall
   * back to startService intents.
   */
  AudioCacheService cacheService;

  /**
   * Each receiver field is non-null only while its receiver is registered, so the null tests in
   * onStart and onStop keep registering and unregistering paired.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * List scroll state captured on save or restore; onResume applies it once and then clears it.
   */
  private Parcelable listState;

  /**
   * One toast object reused by showToast, so quick repeated toggles replace its text instead of
   * queuing new toasts.
   */
  private Toast toast = null;

  /**
   * Playlist the list adapter shows; the playlist manager receiver replaces it when a load or
   * expand finishes.
   */
  Playlist attachedPlaylist;
  PlaylistTask playlistTask;

  /**
   * Read by onStart to decide whether to bind the cache service and by onStop to decide whether to
   * unbind it.
   */
  boolean cacheBound;
  private boolean playlistExpandable;
  /**
   * These private flags are never reassigned in this class, so the ringtone, notification and
   * alarm entries stay out of the context menu and share rows stay in.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * Gates both the share entry in the context menu and its handling in onContextItemSelected.
   */
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share action provider item.
   */
  private boolean shareVisible = false;

  /**
   * Connections are given this activity so they can set the service fields when binding completes.
   */
  private ServiceConnection audioConnection = new AudioServiceConnection3(this);

  private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
  /**
   * Cancelled and cleared in onStop when set.
   */
  @SuppressWarnings("unused")
  private CacheCleanupTask cleanupTask;

  boolean restorePending = false;
  /**
   * Stops onStart from issuing a second bindService while a bind is still outstanding; onStop
   * resets it together with connected.
   */
  private boolean bindRequested = false;
  /**
   * Tells onStop whether to unbind the audio service and tells playTrack whether it must bind
   * again.
   */
  boolean connected = false;

  /**
   * Main-thread handler; onPrepareDialog posts its fallback tasks here so they run after preparing
   * the dialog has returned.
   */
  private final Handler handler = new Handler();
  /**
   * Blink indicator for the time view: start() is used for the paused state and stop() by
   * resetIndicator.
   */
  ProgressIndicator indicator = new ProgressIndicator(new BlinkTask(this));
  /**
   * Posted on timeView one second after refreshPlaybackUi sees the service playing.
   */
  Runnable progressUpdater = new ProgressUpdateTask(this);

  /**
   * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_ABOUT = 0;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Bundle keys used by onSaveInstanceState and onCreate; the GettingTrackInfo key holds the
   * AudioItem whose info was being fetched, not a flag.
   */
  private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";  
  private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SAVED_STATE_LIST_STATE = "listState";

  
  /**
   * Stores progressRequested, so a spinner requested before a restart is shown on the rebuilt
   * menu.
   */
  private static final String SAVED_STATE_START_PROGRESS_ON_REFRESH = "StartProgressWhenActionReady";
  private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  
  private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

  // Context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * Each group id marks one action; the item id of each entry carries the row position the menu
   * was opened on.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_CLEAR = 18;
  private static final int MENU_GROUP_DELETE = 19;
  
  // Track info
  private View infoView;
  /**
   * onPrepareDialog fills the info dialog only while this is true; saved and restored with the
   * other track info fields.
   */
  boolean showingTrackInfo;
  /**
   * Track info texts shown in the dialog; each empty or null value hides its heading, line and
   * text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog, read when saving state and reapplied through
   * ScrollRunnable2 after the description is set.
   */
  int infoScrollY;
  /**
   * Item whose info is being fetched; saved in the bundle so onCreate can tell a fetch was pending
   * across a restart.
   */
  AudioItem trackInfoItem;
  /**
   * Running loader for track info; onDestroy cancels it and clearInfoTask drops it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Last text given to setTrackTitle; saved so the title bar shows the same text after a restart.
   */
  String statusText;

  static String getTag()
  {
    // Fixed tag string, the same as the class name.
    return "Radio44456";
  }

  @Override
  public boolean isActive()
  {
    // Reports true until finish() has begun.
    return !isFinishing();
  }

  final void clearInfoTask()
  {
    // Clears both the running task and its item, so a later save no longer records a pending
    // fetch.
    trackInfoTask = null;
    trackInfoItem = null;
  }

  final void showPausedState()
  {
    // Same UI effect as the Paused branch of AudioServiceReceiver: play button shown, time
    // indicator blinking.
    updatePlayPause(false);
    startBlinking();
  }

  /**
   * Builds share text as listening_to plus the title, then any description, artist and album in
   * parentheses separated by commas, then the URI when the item asks for it; for title "Jazz", no
   * description, artist "A" and album "B" it yields "<listening_to> Jazz (A, B)".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = null;
    String title = "";

    if (item != null)
    {
      String nowPlayingText = getString(R.string.listening_to);
      text = item.getTitle();

      // Without a title only the URI is used, and with neither a title nor a URI the result stays
      // "", which callers replace with an app-name fallback.
      if (text != null && text.length() > 0)
      {
        title = nowPlayingText + " " + text;
        
        text = item.getDescription();
        String artist = item.getArtist();
        String album = item.getAlbum();

        boolean haveText = false;
        boolean haveArtist = false;
        boolean haveAlbum = false;

        if (text != null && text.length() > 0)
        {
          haveText = true;
        }

        if (artist != null && artist.length() > 0)
        {
          haveArtist = true;
        }

        if (album != null && album.length() > 0)
        {
          haveAlbum = true;
        }

        // The three branches pick the first non-empty part to open the parentheses, so no leading
        // comma is ever written.
        if (haveText || haveArtist || haveAlbum)
        {
          title += " (";

          if (haveText)
          {
            title += text;

            if (haveArtist)
            {
              title += ", " + artist;
            }

            if (haveAlbum)
            {
              title += ", " + album;
            }
          }
          else if (haveArtist)
          {
            title += artist;

            if (haveAlbum)
            {
              title += ", " + album;
            }
          }
          else if (haveAlbum)
          {
            title += album;
          }

          title += ")";
        }

        if (item.shouldShareUri())
        {
          // A space separates the URI only when text already precedes it.
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.getUri();
        }
      }
      else
      {
        text = item.getUri();

        if (text != null && text.length() > 0)
        {
          title = nowPlayingText + " " + item.getUri();
        }
      }
    }

    return title;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only forwards to the base class; no request codes are handled here.
    super.onActivityResult(requestCode, resultCode, data);
   }

  @Override
  public void onBackPressed()
  {
    // Gives AdManager the back event before the default back handling finishes the activity.
    AdManager.onBackPressed(this);
    super.onBackPressed();
  }

  private String soundLabel(int type)
  {
    // Maps a RingtoneManager type to its display label for the error toasts in setAsSound.
    String label = "";

    switch (type)
    {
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
        // Only the ringtone, notification and alarm types are valid; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return label;
  }

  /**
   * Checks in order that external storage is mounted, a playlist is attached, the index is valid,
   * the item is not a live stream and, for ringtones, that the device has a phone radio; the first
   * failed check shows a toast and ends the call.
   */
  private void setAsSound(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (attachedPlaylist != null)
      {
        AudioItem item = null;

        if (attachedPlaylist.isValidIndex(index))
        {
          item = attachedPlaylist.getItem(index);
        }

        if (item != null)
        {
          AudioResource resource = item.getType();

          if (resource.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundLabel(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager tele = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
            // without a radio, and that blocks only the ringtone type.
            boolean phoneUnit = tele != null && tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;

            if (!phoneUnit && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // The actual work is done by SetRingtoneService, which receives the item, the
              // playlist folder and the sound type, and reports back through broadcasts handled by
              // SetRingtoneReceiver.
              Intent svcIntent = new Intent(this, SetRingtoneService.class);
              svcIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
              svcIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", attachedPlaylist.getFolder());
              svcIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
              startService(svcIntent);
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
    else
    {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, soundLabel(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View view)
  {
    // Routes clicks by view id; ids not listed below are ignored.
    if (view != null)
    {
      final int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Hands the service this playlist before playing so the track index refers to the right
          // list; with no attached playlist index 0 is sent.
          audioService.setPlaylist(attachedPlaylist);
          audioService.refresh();
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", attachedPlaylist != null ? attachedPlaylist.getCurrentIndex() : 0);
          // Same player type value that onStart uses when binding the service.
          intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is playing this playlist, previous and next go through the service;
        // otherwise only the highlighted row moves and the adapter redraws, and no playback
        // starts.
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (attachedPlaylist != null)
        {
          attachedPlaylist.moveToPrevious();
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
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (attachedPlaylist != null)
        {
          // MANUAL advance mode tells the playlist this move came from the user rather than from
          // the end of a track.
          attachedPlaylist.moveToNext(AdvanceMode.MANUAL);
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
        // Toggles between sequential and shuffle using the mode from currentMode, and shows a
        // toast with the new state.
        if (currentMode() == PlaylistMode.SEQUENTIAL)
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
        // Cycles the persisted repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
        // the stored preference drives the cycle, not the playlist's own mode.
        RepeatMode mode = savedRepeatMode();

        switch (mode)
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

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean handled = false;

    // onCreateContextMenu uses the row position as the item id, so -1 means the entry did not come
    // from that menu and is passed to the base class.
    int index = item.getItemId();

    if (index != -1)
    {
      handled = true;
      // Positions become playlist indexes by adding listOffset, the same mapping used in
      // onCreateContextMenu.
      index = index + listOffset;

      final int group = item.getGroupId();

      switch (group)
      {
        case MENU_GROUP_RINGTONE:
        {
          // Each sound type is acted on only when its flag is set, so entries added earlier still
          // do nothing once the flag is off.
          if (ringtoneEnabled)
          {
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          }

          break;
        }

        case MENU_GROUP_NOTIFICATION:
        {
          if (notificationEnabled)
          {
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          }

          break;
        }

        case MENU_GROUP_ALARM:
        {
          if (alarmEnabled)
          {
            setAsSound(index, RingtoneManager.TYPE_ALARM);
          }

          break;
        }

        case MENU_GROUP_SHARE:
        {
          if (shareEnabled)
          {
            Intent intent = null;

            if (attachedPlaylist != null)
            {
              AudioItem audioItem =  attachedPlaylist.getItem(index);

              if (audioItem != null)
              {
                String title = buildNowPlayingText(audioItem);

                // An item with neither title nor URI still gets share text, naming the app
                // instead.
                if (title.length() == 0)
                {
                  String appName = ThemeHelper.getAppName(this, themeId);
                  title = getString(R.string.listening_to) + " " + appName;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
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

            if (intent != null)
            {
              startActivity(intent);
            }
          }

          break;
        }

        case MENU_GROUP_TRACK_INFO:
        {
          if (attachedPlaylist != null)
          {
            AudioItem audioItem =  attachedPlaylist.getItem(index);

            if (audioItem != null)
            {
              audioItem.getType().isLiveStream();
              // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
              // reads trackInfoItem and starts the fetch.
              trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          break;
        }
        
        case MENU_GROUP_PLAY:
        {
          // Play and resume take the same path through playTrack, which restarts the track at this
          // index.
          playTrack(index);
          break;
        }

        case MENU_GROUP_RESUME:
        {
          playTrack(index);
          break;
        }

        case MENU_GROUP_PAUSE:
        {
          // Pause, stop and clear act only when the row is the current index of the playlist the
          // service is playing; a local copy of audioService is tested once and reused.
          AudioService v = audioService;

          if (v != null)
          {
            Playlist p = attachedPlaylist;
            boolean currentPlaylist = false;

            if (p != null)
            {
              currentPlaylist = p.isSamePlaylist(v.getPlaylist()) && p.isCurrentIndex(index) ? true : false;
            }

            if (currentPlaylist)
            {
              v.refresh();
              // Turning off auto-resume before pausing or stopping keeps the service from
              // restarting playback on its own.
              v.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          break;
        }

        case MENU_GROUP_STOP:
        {
          AudioService v = audioService;

          if (v != null)
          {
            Playlist p = attachedPlaylist;
            boolean currentPlaylist = false;

            if (p != null)
            {
              currentPlaylist = p.isSamePlaylist(v.getPlaylist()) && p.isCurrentIndex(index) ? true : false;
            }

            if (currentPlaylist)
            {
              v.refresh();
              v.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          break;
        }

        case MENU_GROUP_CLEAR:
        {
          boolean modified = false;

          AudioService v = audioService;
          Playlist p = attachedPlaylist;

          if (v != null && p != null)
          {
            boolean currentPlaylist = p.isSamePlaylist(v.getPlaylist()) && p.isCurrentIndex(index) ? true : false;

            // For the current track the player is released before its cache entry is deleted, and
            // modified is set even without a cache service so the row redraws.
            if (currentPlaylist)
            {
              v.refresh();
              v.setAutoResume(false);
              v.releasePlayer();
              AudioCacheService c = cacheService;

              if (c != null)
              {
                // Clear deletes by playlist entry, while the delete group below deletes by item
                // URI.
                c.deleteItem(p.getEntry(index));
              }

              modified = true;
            }
            else
            {
              AudioCacheService c = cacheService;

              if (c != null)
              {
                c.deleteItem(p.getEntry(index));
                modified = true;
              }
            }

            if (modified)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();

              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }

        case MENU_GROUP_DOWNLOAD:
        {
          if (attachedPlaylist != null)
          {
            AudioItem audioItem =  attachedPlaylist.getItem(index);

            // Only cacheable items that are not live streams can be downloaded; other rows are
            // silently ignored.
            if (audioItem != null && audioItem.isCacheable())
            {
              AudioResource resource = audioItem.getType();
              
              if (!resource.isLiveStream())
              {
                AudioCacheService c = cacheService;

                if (c != null)
                {
                  // The third argument is the autoplay choice: false here and true in the
                  // download-and-play branch, matching the AUTOPLAY extra used when the service is
                  // not bound.
                  c.download(audioItem.getUri(), false, false);
                }
                else
                {
                  // Without a bound cache service the request is sent as an intent, which starts
                  // the service if needed.
                  Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null,
                                             this, AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                  intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }

          break;
        }

        case MENU_GROUP_DOWNLOAD_AND_PLAY:
        {
          if (attachedPlaylist != null)
          {
            AudioItem audioItem =  attachedPlaylist.getItem(index);

            if (audioItem != null && audioItem.isCacheable())
            {
              AudioResource resource = audioItem.getType();
              
              if (!resource.isLiveStream())
              {
                AudioCacheService c = cacheService;

                if (c != null)
                {
                  c.download(audioItem.getUri(), false, true);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null,
                                             this, AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                  intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                  startService(intent);
                }
              }
            }
          }

          break;
        }

        case MENU_GROUP_CANCEL_DOWNLOAD:
        {
          // Cancelling needs a bound cache service; with none the entry does nothing.
          AudioCacheService c = cacheService;

          if (attachedPlaylist != null && c != null)
          {
            AudioItem audioItem =  attachedPlaylist.getItem(index);

            if (audioItem != null)
            {
              c.cancelDownload(audioItem.getUri());
            }
          }

          break;
        }

        case MENU_GROUP_DELETE:
        {
          AudioCacheService c = cacheService;

          // Deletion goes straight to the bound service, or falls back to a DELETE intent carrying
          // the item URI.
          if (c != null)
          {
            if (attachedPlaylist != null)
            {
              AudioItem audioItem =  attachedPlaylist.getItem(index);

              if (audioItem != null)
              {
                c.deleteItem(audioItem.getUri());
              }
            }
          }
          else
          {
            if (attachedPlaylist != null)
            {
              AudioItem audioItem =  attachedPlaylist.getItem(index);

              if (audioItem != null)
              {
                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null,
                                           this, AudioCacheService.class);
                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                startService(intent);
              }
            }
          }

          break;
        }

        default:
          // Groups not listed here, including any from superclasses, go to the base
          // implementation.
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up views first, then restores saved state, then either builds the playlist or asks the
    // manager service for it, and finally sets volume, ads and startup helpers.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    
    // Inflates the radio controls into the stub in the list layout; the stub is hidden if
    // inflation yields no view.
    ViewStub playControlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (playControlsStub != null)
    {
      playControlsStub.setLayoutResource(R.layout.radio_controls);
      playControlsStub.setInflatedId(ViewStub.NO_ID); // Keep the inflated layout's own id
      View flipView = playControlsStub.inflate();
      
      if (flipView == null)
      {
        playControlsStub.setVisibility(View.GONE);
      }
    }

    
    // Each playback button may be missing from the layout, so listeners are attached only to
    // buttons actually found.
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

    if (themeId == -1)
    {
      themeId = ThemeHelper.getThemeId(this);
    }

    ActionBar bar = getSupportActionBar();

    if (bar != null)
    {
      ThemeHelper.setHomeEnabled(bar, false);
      ThemeHelper.applyTheme(bar, themeId);
    }

    ListView list = getListView();
    // Long-pressing a row opens the context menu built in onCreateContextMenu.
    registerForContextMenu(list);

    boolean resuming = savedInstanceState != null;
    boolean trackInfoPending = false;
    
    if (resuming)
    {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
      trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
      // A fetch counts as pending when the info dialog was showing or an item was still being
      // fetched at save time.
      trackInfoPending = showingTrackInfo;
      
      if (trackInfoItem != null)
      {
        trackInfoPending = true;
      }
      
      trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
      infoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
      
      // Restores the last title text so the control bar does not start blank after a rotation.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressRequested = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_ON_REFRESH);
      refreshNeeded = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
    }
    
    // Starts a playlist load only when the manager is idle; if it is busy, its next broadcast
    // delivers the playlist to PlaylistManagerReceiver.
    if (!Radio44456_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio44456_track_types, R.array.Radio44456_track_files);
  
      if (playlistExpandable)
      {
        refreshNeeded = true;
      }

      if (playlistExpandable)
      {
        // The saved JSON may be at most one day old; with track info pending the age passed is 0
        // instead.
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        
        if (showingTrackInfo || trackInfoPending)
        {
          maxAgeMillis = 0;
        }

        Intent svcIntent = new Intent("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.LOAD", null,
                                     this, Radio44456_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44456_playlist.json");
        svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
      }
      else
      {
        // A playlist that cannot be expanded is built synchronously from the resource arrays with
        // the saved shuffle mode and repeat off, then bound at once.
        attachedPlaylist = new PlaylistBuilder(this)
                           .setPath("Radio44456/radio_playlist_305041_253178_44456")
                           .addTracks(this, R.array.Radio44456_track_files, R.array.Radio44456_track_titles,
                              R.array.Radio44456_track_descriptions, R.array.Radio44456_track_types)
                           .setExpandMode(ExpandMode.AUTOMATIC)
                           .setPlaylistMode(currentMode())
                           .setRepeatMode(RepeatMode.OFF)
                           .setOwner(getClass().getName())
                           .build();
        bindList(list);
      }
    }
    else
    {
      if (!resuming)
      {
        // On a fresh start while the manager is busy, both flags are recomputed from the arrays;
        // on a restart their saved values are kept.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio44456_track_types, R.array.Radio44456_track_files);
      }

      // An expansion already under way gets the spinner, deferred through progressRequested if the
      // menu is not built yet.
      if (Radio44456_PlaylistManager.isExpanding(this))
      {
        showRefreshing();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showInterstitial(this);
    StartupHelper.init(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The menu item id is the raw row position; onContextItemSelected adds listOffset itself, so
    // it must not be added here.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    final int pos = info.position + listOffset;
    Playlist p = attachedPlaylist;

    if (p != null)
    {
      // Rows whose index is outside the playlist get no header and no entries.
      if (p.isValidIndex(pos))
      {
        AudioItem item = p.getItem(pos);

        if (item != null)
        {
          menu.setHeaderTitle(item.getTitle());
          // Track info is offered only when the row has an item; the other entries depend on their
          // feature flags.
          menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneEnabled)
        {
          menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
        }
    
        if (notificationEnabled)
        {
          menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
        }
    
        if (alarmEnabled)
        {
          menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }
    
        if (shareEnabled)
        {
          menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    // Managed dialogs are created once per id and then reused, so per-show content is filled in
    // onPrepareDialog.
    switch (id)
    {
      case DIALOG_ABOUT:
        dialog = DialogFactory.create(this);
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog is handled by CancelTaskListener2, which is given this
        // activity.
        progressDialog.setOnCancelListener(new CancelTaskListener2(this));
        dialog = progressDialog;
        break;

      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        // Kept in infoView so onPrepareDialog and onSaveInstanceState can find the dialog's fields
        // and scroll view.
        infoView = factory.inflate(R.layout.audio_track_info,
                                   null);

        dialog = new AlertDialog.Builder(this)
                 .setTitle(R.string.track_info_dialog_title)
                 .setView(infoView)
                 .setPositiveButton(R.string.ok, new ClickDismissListener(this))
                 .setOnCancelListener(new CancelDismissListener(this))
                 .create();

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Prefers the service's now-playing text unless it equals R.string.no_track, appending the
   * current item's URI when it asks for that; otherwise uses the playlist's current item; and if
   * that leaves an empty title, names the app.
   */
  private Intent createShareIntent()
  {
    String title = "";

    AudioService v = audioService;

    if (v != null && v.hasCurrentTrack())
    {
      String nowPlaying = v.getNowPlayingText();

      if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
      {
        String nowPlayingText = getString(R.string.listening_to);
        title = nowPlayingText + " " + nowPlaying;
      }

      AudioItem item = v.getCurrentItem();

      if (item != null)
      {
        if (item.shouldShareUri())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.getUri();
        }
      }
    }
    else
    {
      Playlist p = attachedPlaylist;

      if (p != null)
      {
        // Index -1 means no current track, which leaves the title empty for the app-name fallback.
        if (p.getCurrentIndex() != -1)
        {
          title = buildNowPlayingText(p.getCurrentItem());
        }
      }
    }

    if (title.length() == 0)
    {
      String appName = ThemeHelper.getAppName(this, themeId);
      title = getString(R.string.listening_to) + " " + appName;
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, title);
    return intent;
  }

  /* (non-Javadoc)
   * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    // The radio menu is inflated first and the default menu second, so both sets of items end up
    // in one menu.
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible)
    {
      // Set file with share history to the provider and set the share intent.
      MenuItem actionItem = menu.findItem(R.id.share);
      if (actionItem != null)
      {
        ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
        // The provider keeps its share history in this file and offers the share intent built at
        // menu creation.
        actionProvider.setShareHistoryFileName("share_history.xml");
        actionProvider.setShareIntent(createShareIntent());
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // Only an expandable playlist keeps the refresh entry; a spinner requested before the menu
    // existed is applied now.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);

      if (progressRequested)
      {
        showRefreshing();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy()
  {
    // Ad hook runs before the base teardown, then the info task and image references are dropped.
    AdManager.onPause();
    super.onDestroy();

    AudioService v = audioService;

    if (trackInfoTask != null)
    {
      // Cancelling with true allows the running fetch to be interrupted; the field is then cleared
      // so nothing refers to it.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    if (artView != null)
    {
      // Clearing both drawables drops the image references held by the view before the field
      // itself is cleared.
      artView.setImageDrawable(null);
      artView.setBackgroundDrawable(null);
      artView = null;
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // A negative index after the offset is ignored; otherwise the tapped row starts playing.
    int index = position + listOffset;

    if (index >= 0)
    {
      playTrack(index);
    }

    super.onListItemClick(l, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    int id = item.getItemId();

    switch (id)
    {
      // The shuffle entries set the mode but leave handled false, so the item is also passed to
      // ThemeHelper.handleOptionsItem and then to the base class.
      case R.id.shuffle_mode_off:
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        break;

      case R.id.goto_current_track:
        // This entry always shows the no_current_track_available toast and reports the item as
        // handled.
        if (attachedPlaylist != null)
        {
          @SuppressWarnings("unused")
          AudioService v = audioService;
        }

        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (attachedPlaylist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (attachedPlaylist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_all:
        if (attachedPlaylist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;

      case R.id.refresh:
        // The list position is saved before expanding so bindList can restore it when the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;

      case R.id.share:
        Intent intent = createShareIntent();
        startActivity(intent);
        handled = true;
        break;
    }

    // Items not handled here go to ThemeHelper first and then to the base class.
    if (handled)
    {
      return true;
    }
    else
    {
      if (ThemeHelper.handleOptionsItem(this, item))
      {
        return true;
      }
      else
      {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause()
  {
    AdManager.onDestroy();
    AdManager.prepare();
    super.onPause();
    // Saves the scroll position and playback snapshot each time the screen loses focus, so
    // bindList can restore them later.
    saveListPosition();

    retainingConfig = false;
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs each time a managed dialog is shown, so this is where the dialogs get their current
    // content.
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // Fills the dialog only while showingTrackInfo is set, leaving its views unchanged
        // otherwise.
        if (showingTrackInfo)
        {
          if (infoView != null)
          {
            TextView title = (TextView) infoView.findViewById(R.id.title_text);

            if (title != null)
            {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              {
                title.setText(trackInfoTitle);
              }
              else
              {
                title.setText(getString(R.string.no_title));
              }
            }

            // Each of the five fields follows the same rule: a non-empty value shows its heading,
            // divider line and text, and an empty or null value hides all three.
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            boolean showArtistHeading = false;
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) infoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
              showArtistHeading = true;
            }

            if (showArtistHeading)
            {
              if (artistHeading != null)
              {
                artistHeading.setVisibility(View.VISIBLE);
              }

              if (artistLine != null)
              {
                artistLine.setVisibility(View.VISIBLE);
              }

              if (artist != null)
              {
                artist.setText(trackInfoArtist);
                artist.setVisibility(View.VISIBLE);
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

              if (artist != null)
              {
                artist.setVisibility(View.GONE);
              }
            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            boolean showAlbumHeading = false;
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView album = (TextView) infoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
              showAlbumHeading = true;
            }

            if (showAlbumHeading)
            {
              if (albumHeading != null)
              {
                albumHeading.setVisibility(View.VISIBLE);
              }

              if (albumLine != null)
              {
                albumLine.setVisibility(View.VISIBLE);
              }

              if (album != null)
              {
                album.setText(trackInfoAlbum);
                album.setVisibility(View.VISIBLE);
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

              if (album != null)
              {
                album.setVisibility(View.GONE);
              }
            }

            View yearHeading = infoView.findViewById(R.id.year_heading);
            boolean showYearHeading = false;
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView year = (TextView) infoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
              showYearHeading = true;
            }

            if (showYearHeading)
            {
              if (yearHeading != null)
              {
                yearHeading.setVisibility(View.VISIBLE);
              }

              if (yearLine != null)
              {
                yearLine.setVisibility(View.VISIBLE);
              }

              if (year != null)
              {
                year.setText(trackInfoYear);
                year.setVisibility(View.VISIBLE);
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

              if (year != null)
              {
                year.setVisibility(View.GONE);
              }
            }

            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            boolean showShoutcastHeading = false;
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
              showShoutcastHeading = true;
            }

            if (showShoutcastHeading)
            {
              if (shoutcastHeading != null)
              {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }

              if (shoutcastLine != null)
              {
                shoutcastLine.setVisibility(View.VISIBLE);
              }

              if (shoutcast != null)
              {
                shoutcast.setText(trackInfoShoutcast);
                shoutcast.setVisibility(View.VISIBLE);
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

              if (shoutcast != null)
              {
                shoutcast.setVisibility(View.GONE);
              }
            }

            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            boolean showDescriptionHeading = false;
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView description = (TextView) infoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
              showDescriptionHeading = true;
            }

            if (showDescriptionHeading)
            {
              if (descriptionHeading != null)
              {
                descriptionHeading.setVisibility(View.VISIBLE);
              }

              if (descriptionLine != null)
              {
                descriptionLine.setVisibility(View.VISIBLE);
              }

              if (description != null)
              {
                description.setText(trackInfoDescription);
                description.setVisibility(View.VISIBLE);

                final ScrollView scrollView =
                        (ScrollView) infoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                  // Scrolling is posted so it runs after the new description has been laid out,
                  // using the saved offset.
                  scrollView.post(new ScrollRunnable2(this, scrollView));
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

              if (description != null)
              {
                description.setVisibility(View.GONE);
              }
            }

          }
        }

        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Chooses a loader by source: a bundled asset is read by MetadataLoader, another
        // non-stream item by UrlLoadTask with its URI, and a live stream by InfoFetchTask; the
        // callbacks receive the item and this activity.
        AudioItem item = trackInfoItem;

        if (item != null)
        {
          AudioResource resource = item.getType();

          if (!resource.isLiveStream())
          {
            trackInfoItem = item;
            TrackInfoCallback2 listener = new TrackInfoCallback2(this, item);

            if(item.isAsset())
            {
              MetadataLoader task = new MetadataLoader(listener);
              trackInfoTask = task;

              try
              {
                AssetManager assets = getAssets();
                String fileName = item.getUri();
                String audioFolder = attachedPlaylist != null ? attachedPlaylist.getFolder() : null;

                // With folder "music" and URI "a.mp3" the asset path becomes "music/a.mp3"; a null
                // or empty folder leaves the URI as is.
                if (audioFolder != null && !"".equals(audioFolder)) // Path has folder element
                {
                  fileName = audioFolder + "/" + fileName;
                }

                task.execute(assets.openFd(fileName));
              }
              catch (IOException e)
              {
                // If the asset cannot be opened the task and item are cleared and
                // ShowTrackInfoTask is posted, so the flow still ends through that task.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                
                if (handler != null)
                {
                  handler.post(new ShowTrackInfoTask(this, item));
                }
              }
            }
            else
            {
              UrlLoadTask task = new UrlLoadTask(listener);
              trackInfoTask = task;
              task.execute(item.getUri());
            }
          }
          else
          {
            trackInfoItem = item;
            String url = item.getUri();
            StreamInfoCallback listener = new StreamInfoCallback(this, item);
            InfoFetchTask task = new InfoFetchTask(listener);
            trackInfoTask = task;
            task.execute(url);

          }
        }
        else
        {
          // A missing item ends with ToastOnFailureTask instead of starting a fetch.
          if (handler != null)
          {
            handler.post(new ToastOnFailureTask(this));
          }
        }

        break;
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Adds nothing beyond the base class; the menu content is settled in onCreateOptionsMenu.
    return super.onPrepareOptionsMenu(menu);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    // The ad check runs only for expandable playlists.
    if (playlistExpandable)
    {
      AdManager.isLoaded();
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept until onResume applies it to the list.
    listState = savedInstanceState.getParcelable(SAVED_STATE_LIST_STATE);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    if (listState != null)
    {
      ListView list = getListView();
      list.onRestoreInstanceState(listState);
      listState = null;
    }

    AdManager.onActivityResumed(this);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onRetainNonConfigurationInstance()
   */
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    ListView list = getListView();
    // List state is stored both in the bundle and in the field, so it can be reapplied whether or
    // not the activity is recreated.
    listState = list.onSaveInstanceState();
    outState.putParcelable(SAVED_STATE_LIST_STATE, listState);

    // Only a fetch still in progress is written, so onCreate's null test knows whether one was
    // pending.
    if (trackInfoItem != null)
    {
      outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
    }
    
    outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing; otherwise the last known
    // offset is kept in the field.
    if (showingTrackInfo && infoView != null)
    {
      View scrollView = infoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
      }

    }

    outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_STATE_START_PROGRESS_ON_REFRESH, progressRequested);
    outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
  }

  /* (non-Javadoc)
   * @see android.app.ListActivity#onStart()
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Reapplies the theme and re-reads the player type each time the screen becomes visible.
    AdManager.isEnabled();
    ThemeHelper.applyTheme(getSupportActionBar(), themeId);
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds the audio service only when it is neither bound nor already being bound; the START
    // action and player type go with the bind intent.
    if (!connected && !bindRequested)
    {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Listens for playback state, now-playing text, position, track change and error broadcasts
    // from the audio service.
    if (audioServiceReceiver == null)
    {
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);

      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Listens for every result the playlist manager can broadcast: loaded, not loaded, saved,
    // expanded and error.
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);

      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date with the service state at once, without waiting for the next
    // broadcast.
    refreshPlaybackUi();
  }

  /* (non-Javadoc)
   * @see android.app.ListActivity#onStop()
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved when leaving the screen, unless the manager is already
    // saving or expanding it.
    if (playlistExpandable && !Radio44456_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylistFile();
    }

    if (cleanupTask != null)
    {
      cleanupTask.cancel(true);
      cleanupTask = null;
    }

    // Unbinding resets both connection flags so the next onStart binds again.
    if (connected)
    {
      unbindService(audioConnection);
      connected = false;
      bindRequested = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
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

    // Dropping the cached title and seek bar views makes the next update look them up again, and
    // the spinner is removed so it is not left running.
    trackTitleView = null;
    seekBar = null;
    hideRefreshing();
    AdManager.onStop();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onUserLeaveHint()
   */
  @Override
  protected void onUserLeaveHint()
  {
    AudioService v = audioService;

  }

  final boolean isPlayingPlaylist()
  {
    // True only when the service is playing a playlist that the attached one reports as the same,
    // so all control updates are limited to this playlist.
    return audioService != null && attachedPlaylist != null
    && attachedPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Takes the shuffle mode from the attached playlist first, then from the service, and falls back
   * to SEQUENTIAL when neither exists.
   */
  final PlaylistMode currentMode()
  {
    PlaylistMode mode = null;

    if (mode == null)
    {
      Playlist p = attachedPlaylist;

      if (p != null)
      {
        mode = p.getPlaylistMode();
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
   * Applies the mode to both the attached playlist and the service's playlist, then persists its
   * name under PLAYLIST_MODE; commit writes synchronously before the toast.
   */
  private void setPlaylistMode(PlaylistMode newMode, String message)
  {
    if (attachedPlaylist != null)
    {
      attachedPlaylist.setPlaylistMode(newMode);
    }

    // The service may hold a different Playlist object than the attached one, so both are updated.
    Playlist p = null;
    AudioService v = audioService;

    if (v != null)
    {
      p = v.getPlaylist();
    }

    if (p != null)
    {
      p.setPlaylistMode(newMode);
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode, persisted under REPEAT_MODE; savedRepeatMode reads it back
   * for the repeat button cycle.
   */
  private void setRepeatMode(RepeatMode newMode, String message)
  {
    AudioService v = audioService;

    if (v != null)
    {
      v.setRepeatMode(newMode);
    }

    if (attachedPlaylist != null)
    {
      attachedPlaylist.setRepeatMode(newMode);
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  final RepeatMode savedRepeatMode()
  {
    // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
    // makes valueOf throw.
    return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }

  private void showToast(String text)
  {
    // Null or empty text shows nothing; the toast is created once and then only has its text
    // replaced.
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
   }

  private void updatePlayPause(boolean playing)
  {
    // Pause is shown only when playback is running on this playlist; any other case shows play.
    boolean show = playing && isPlayingPlaylist() ? true : false;

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (show)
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
      if (show)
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
   * Marks the index current, then asks the service to play it from the start with auto-resume off,
   * binding again if the connection was dropped.
   */
  private void playTrack(int index)
  {
    Playlist p = attachedPlaylist;

    if (p != null)
    {
      p.setCurrentIndex(index);
    }

    // The adapter is read at the same index, so this relies on adapter rows matching playlist
    // indexes.
    AudioItem item = (AudioItem) getListAdapter().getItem(index);

    if (item != null)
    {
      AudioService v = audioService;

      if (v != null)
      {
        v.setPlaylist(attachedPlaylist);
        v.refresh();
        v.setAutoResume(false);
        Intent intent = new Intent(v.getPlayAction(), null, this, v.getClass());
        intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the title view makes refreshPlaybackUi look it up and rewrite the now-playing
        // text.
        trackTitleView = null;

        if (!connected)
        {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }

      }
    }
  }

  private void resetIndicator()
  {
    // Stops the blinking and makes the time text visible again, but only once the time view has
    // been found.
    if (indicator != null && timeView != null)
    {
      indicator.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (indicator != null)
    {
      indicator.start();
    }
  }

  private void resetSeekBar()
  {
    // Looked up again here because onStop drops the reference.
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

  // True if the cache service holds a downloaded file for the uri
  boolean isCached(String uri)
  {
    // Uses the cache service's file path for the URI; with no bound service or an empty URI the
    // answer is false.
    return cacheService != null && uri != null && uri.length() > 0
    && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Updates title, elapsed time and buttons only when the service is playing this playlist, and
   * schedules progressUpdater one second later while playback runs.
   */
  final void refreshPlaybackUi()
  {
    if (audioService != null && isPlayingPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        // The title is written only when the view reference was cleared, so a title set by a
        // broadcast is not overwritten.
        if (trackTitleView == null)
        {
          setTrackTitle( audioService.getNowPlayingText());
        }

        // A position of -1 means no position is known and shows 0:00; for example 95000 is
        // formatted by TimeFormat.
        int dur = audioService.getPosition();

        if (dur != -1)
        {
          setTimeText(TimeFormat.format(dur));
        }
        else
        {
          setTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          if (timeView != null)
          {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPause(audioService.isPlaying());
    }
  }

  final void hideRefreshing()
  {
    // Removes the spinner and cancels any deferred spinner request.
    if (refreshItem != null)
    {
      refreshItem.setActionView(null);
    }

    progressRequested = false;
  }

  private void showRefreshing()
  {
    // With no menu item yet, the request is stored in progressRequested and applied in
    // onCreateOptionsMenu.
    if (refreshItem != null)
    {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressRequested = false;
    }
    else
    {
      progressRequested = true;
    }
  }

  /**
   * Sends the manager a playlist built without tracks together with the resource array ids it
   * should expand, asks it to save the result to the JSON file, and shows the spinner until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
   */
  final void expandPlaylist()
  {
    Intent svcIntent = new Intent("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.EXPAND", null, this, Radio44456_PlaylistManager.class);
    Playlist newPlaylist = new PlaylistBuilder(this)
                           .setPath("Radio44456/radio_playlist_305041_253178_44456")
                           .setExpandMode(ExpandMode.AUTOMATIC)
                           .setPlaylistMode(currentMode())
                           .setRepeatMode(RepeatMode.OFF)
                           .setOwner(getClass().getName())
                           .build();

    if (newPlaylist != null)
    {
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", newPlaylist);
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44456_track_files);
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44456_track_titles);
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44456_track_descriptions);
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44456_track_types);
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44456_playlist.json");
      svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(svcIntent);

      showRefreshing();
    }
    else
    {
      // If no playlist can be built the list is rebound to the current playlist and a toast
      // reports the failure.
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
      ListView list = getListView();
      bindList(list);
    }
  }

  final void savePlaylistFile()
  {
    // The manager writes attachedPlaylist to the same JSON file that onCreate asks it to load.
    Intent svcIntent = new Intent("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.action.SAVE", null, this, Radio44456_PlaylistManager.class);
    svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44456_playlist.json");
    svcIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", attachedPlaylist);
    startService(svcIntent);
  }

  private void saveListPosition()
  {
    // Stores the first visible row and its pixel offset; for example row 12 with top -30 is
    // restored by setSelectionFromTop(12, -30), keeping a part-scrolled row in place.
    int position = getListView().getFirstVisiblePosition();
    View firstView = getListView().getChildAt(0);

    int top;

    if (firstView == null)
    {
      top = 0;
    }
    else
    {
      top = firstView.getTop();
    }

    SharedPreferences prefs =
      getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor =
        prefs.edit();

      if (editor != null)
      {
        editor.putInt("listIndex", position);
        editor.putInt("listTop", top);

        // The player state and current index are saved only when a playlist is attached.
        if (attachedPlaylist != null)
        {
          editor.putString("playerState", attachedPlaylist.getPlayerState().name());
          editor.putInt("currentTrack", attachedPlaylist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }

  private void bindList(ListView list)
  {
    if (list != null)
    {
      // The first call creates the adapter; later calls only swap the playlist inside it, and both
      // restore the saved scroll position.
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, attachedPlaylist, R.layout.audio_list_row_radio44456));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

        if (adapter != null)
        {
          adapter.setPlaylist(attachedPlaylist);
        }
      }

      SharedPreferences prefs =
        getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        int position = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(position, top);
      }
    }
  }

  private void setTrackTitle(String title)
  {
    // Saved even when no title view is found, so the text survives a restart.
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

  void setTimeText(String text)
  {
    if (timeView == null)
    {
      timeView = (TextView) findViewById(R.id.time_current);
    }

    if (timeView != null)
    {
      timeView.setText(text);
    }
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its place: if the service holds a
   * different object for the same playlist, the current index is carried over, then the playback
   * state is copied and the service is switched.
   */
  private void syncPlaylist(Playlist newPlaylist)
  {
    AudioService v = audioService;

    if (v != null && newPlaylist != null)
    {
      Playlist newCurrent = null;
      newCurrent = v.getPlaylist();

      if (newCurrent != null)
      {
        Playlist.checkState();

        // The same object needs no index mapping and only gets its state copied.
        if (newCurrent != newPlaylist)
        {
          Playlist old = newCurrent;

          // A different playlist is left alone: the method returns without giving the new one to
          // the service.
          if (!old.isSamePlaylist(newPlaylist))
          {
            return;
          }

          int oldIndex = old.getCurrentIndex();
          int newIndex = -1;

          // The old index is kept while the item there is still the service's current item;
          // otherwise the item is found by identity and then by URI, so index 3 becomes 5 if the
          // playing item moved there.
          if (oldIndex != -1 && AudioItem.isSame(old.getItem(oldIndex), v.getCurrentItem()))
          {
            newIndex = oldIndex;
          }
          else
          {
            AudioItem oldItem = v.getCurrentItem();

            if (oldItem != null)
            {
              newIndex = newPlaylist.indexOf(oldItem);

              if (newIndex == -1)
              {
                newIndex = newPlaylist.indexOfUri(oldItem.getUri());
              }
            }
          }

          // An index of -1, when the item is not found, leaves the new playlist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(newIndex))
          {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        newPlaylist.setPlaybackState(v.getState());
      }

      // Reached as well when the service has no playlist yet, which simply installs the new one.
      v.setPlaylist(newPlaylist);
      v.refresh();
    }
  }

  /**
   * Receiver whose onReceive performs no action.
   */
  public static class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Radio44456 radio;

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      @SuppressWarnings("unused")
      Radio44456 ra = radio;
    }
  }

  /**
   * Turns audio service broadcasts into UI updates, but ignores all of them unless the service is
   * playing this activity's playlist.
   */
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    final Radio44456 radio;

    public AudioServiceReceiver(Radio44456 radio)
    {
      this.radio = radio;
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if (radio.isPlayingPlaylist())
      {
        if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
        {
          String stateStr = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
          intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
          // A missing or unknown state extra makes valueOf throw.
          PlaybackState state = PlaybackState.valueOf(stateStr);

          switch (state)
          {
            // While preparing, the title shows the new track, pause is offered and the bar and
            // time restart at zero.
            case Preparing:
              if (radio.audioService != null)
              {
                radio.setTrackTitle(radio.audioService.getNowPlayingText());
              }

              radio.updatePlayPause(true);
              radio.resetIndicator();

              if (radio.seekBar != null)
              {
                radio.seekBar.setProgress(0);
              }

              radio.setTimeText("0:00");

              break;

            case Stopped:
              radio.resetSeekBar();
              radio.updatePlayPause(false);
              radio.resetIndicator();

              // On stop the title is blanked unless it already shows R.string.no_track.
              if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
              {
                radio.setTrackTitle("");
              }

              break;

            case Playing:
              // Playing refreshes time and title, then stops any pause blinking.
              radio.refreshPlaybackUi();

              radio.updatePlayPause(true);
              radio.resetIndicator();
              break;

            // Paused keeps play visible and makes the time blink.
            case Paused:
              radio.updatePlayPause(false);
              radio.startBlinking();
              break;

            default:
              break;
          }

          // The rows are redrawn after every state change, so the row for the current track
          // reflects the new state.
          BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
        {
          // The same position value drives both the seek bar and the time text; without a bar only
          // the text changes.
          if (radio.seekBar != null)
          {
            int progress = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
            radio.seekBar.setProgress(progress);
            radio.setTimeText(TimeFormat.format(progress));
          }
          else
          {
            int dur = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);
            radio.setTimeText(TimeFormat.format(dur));
          }

        }
        else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");

          // Empty text becomes R.string.no_track, and text that arrives after a stop is blanked
          // unless the title already reads no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = radio.getString(R.string.no_track);
          }
          else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped
                   && radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }

          radio.setTrackTitle(nowPlayingText);
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
        {
          // An error message replaces the title; a broadcast without a message leaves the title
          // unchanged.
          final String errText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");
          
          if (errText != null)
          {
            radio.setTrackTitle(errText);
          }
        }
      }
    }
  }

  /**
   * Applies playlist manager results: loaded or expanded playlists replace attachedPlaylist, a
   * failed load starts an expansion, and an expansion error removes the spinner.
   */
  public static class PlaylistManagerReceiver extends BroadcastReceiver
  {
    final Radio44456 radio;

    public PlaylistManagerReceiver(Radio44456 radio)
    {
      this.radio = radio;
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean needSync = false;
        AudioService v = radio.audioService;

        // Computed before attachedPlaylist is replaced, so it compares the service's playlist with
        // the old one; a service with no playlist also gets the new one.
        if (v != null && (v.getPlaylist() == null || v.getPlaylist().isSamePlaylist(radio.attachedPlaylist)))
        {
          needSync = true;
        }

        // Repeat and shuffle modes are read before the swap and put on the new playlist, so a
        // reload does not reset the user's choices.
        RepeatMode existingRepeatMode = radio.savedRepeatMode();
        PlaylistMode existingPlaylistMode = radio.currentMode();
        Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

        if (newPlaylist != null)
        {
          radio.attachedPlaylist = newPlaylist;
          radio.attachedPlaylist.setRepeatMode(existingRepeatMode);
          radio.attachedPlaylist.setPlaylistMode(existingPlaylistMode);
          radio.syncPlaylist(radio.attachedPlaylist);
          ListView list = radio.getListView();
          radio.bindList(list);
          // A loaded playlist is saved back at once, keeping the JSON file in step with the
          // restored modes.
          radio.savePlaylistFile();

          if (needSync)
          {
            v.setPlaylist(radio.attachedPlaylist);
            v.refresh();
          }

          radio.refreshPlaybackUi();
          // After a reload the paused state is shown again, since rebinding the list gives no
          // playback broadcast.
          if (v != null && radio.isPlayingPlaylist() && v.getState() == PlaybackState.Paused)
          {
            radio.startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist means it is rebuilt from the resource arrays through an
        // expansion.
        radio.expandPlaylist();
      }
      else if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean needSync = false;
        AudioService v = radio.audioService;

        if (v != null && (v.getPlaylist() == null || v.getPlaylist().isSamePlaylist(radio.attachedPlaylist)))
        {
          needSync = true;
        }

        RepeatMode existingRepeatMode = radio.savedRepeatMode();
        PlaylistMode existingPlaylistMode = radio.currentMode();
        Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

        if (newPlaylist != null)
        {
          radio.attachedPlaylist = newPlaylist;
          radio.attachedPlaylist.setRepeatMode(existingRepeatMode);
          radio.attachedPlaylist.setPlaylistMode(existingPlaylistMode);
          radio.syncPlaylist(radio.attachedPlaylist);
          ListView list = radio.getListView();
          radio.bindList(list);

          if (needSync)
          {
            v.setPlaylist(radio.attachedPlaylist);
            v.refresh();
          }
        }

        // The spinner is removed even if the broadcast carried no playlist.
        radio.hideRefreshing();
      }
      else if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev253178.app305041.Radio44456.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");

        if (statusString != null)
        {
          // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
          // effect here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_EXPANDING:
              radio.hideRefreshing();
              break;

            default:
              break;
          }
        }

      }
    }
  }

  /**
   * Receives the set and error broadcasts from SetRingtoneService; both branches take no action.
   */
  public static class SetRingtoneReceiver extends BroadcastReceiver
  {
    final Radio44456 radio;

    public SetRingtoneReceiver(Radio44456 radio)
    {
      this.radio = radio;
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
}
