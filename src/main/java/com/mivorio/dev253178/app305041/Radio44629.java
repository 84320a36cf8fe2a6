/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. Clicks, context-menu picks
 * and option items are turned into service intents or direct service calls. Broadcasts from the
 * service and from Radio44629_PlaylistManager flow back through the nested receivers and update
 * the title, time text, seek bar and list rows. The playlist is either built at once from resource
 * arrays or loaded and expanded by the playlist manager. In that second case,
 * PlaylistManagerReceiver replaces `playlist` and re-syncs it with the service. onStart binds the
 * services and registers the receivers, and onStop undoes both and saves the playlist, so binding
 * state must stay paired across those two calls.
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
import android.os.Build;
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

public class Radio44629 extends SherlockListActivity implements View.OnClickListener
{
  /**
   * The list shown and acted on. It is replaced wholesale when the playlist manager delivers a
   * loaded or expanded playlist, and it stays null until then when the playlist is expandable.
   */
  Playlist playlist;
  /**
   * Chooses between asking the playlist manager to load the playlist and building it directly from
   * resource arrays. onStop only saves the playlist when this is set.
   */
  private boolean playlistExpandable;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set in onRetainNonConfigurationInstance and cleared again in onPause.
   */
  private boolean changingConfig;
  /**
   * -1 means the theme id has not been read yet, so onCreate reads it only once.
   */
  int actionBarTheme = -1;

  /**
   * Menu item whose action view becomes a spinner while a refresh runs. It is null before the
   * options menu exists or when the refresh item was removed.
   */
  private MenuItem refreshItem;
  /**
   * Keeps the refresh item in the options menu. It is saved across recreation so the menu is
   * rebuilt the same way.
   */
  private boolean needRefreshAction;
  /**
   * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
   * apply it once refreshItem is found.
   */
  private boolean progressWhenReady;
  boolean showingTrackInfo;
  TextView timeCurrentView;
  boolean blinkVisible;
  SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private ImageView albumArtView;
  AudioService audioService;
  AudioCacheService audioCacheService;
  /**
   * Added to every list row position to form a playlist index. For example, with an offset of 0,
   * row 3 maps to playlist index 3.
   */
  private int listOffset;
  private View trackInfoView;
  /**
   * List scroll state taken from the restored bundle. onResume applies it once and then clears it.
   */
  private Parcelable listState;
  /**
   * Background fetch for the track info dialog. It is kept so onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  private TextView trackTitleView;
  boolean bound = false;
  boolean cacheBound;
  /**
   * Set before bindService is called, so a second onStart before onStop cannot bind a second time.
   * Both it and `bound` are reset in onStop.
   */
  private boolean bindRequested = false;
  boolean cacheBindRequested = false;
  /**
   * Makes the current-time text blink while playback is paused.
   */
  ProgressIndicator progressIndicator;

  PlaylistTask playlistTask;
  private PlaylistCacheSyncTaskAlt cacheSyncTask;

  private ServiceConnection playbackConnection;
  private ServiceConnection cacheConnection;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Used to post toasts and follow-up tasks from dialog preparation onto the UI thread's queue.
   */
  private final Handler handler = new Handler();
  /**
   * Posted on the time view one second after updatePlayback sees the service playing.
   */
  Runnable progressUpdater;

  private final static int DIALOG_PROGRESS = 0;
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Item whose track info is being fetched. It is saved under "GettingTrackInfo" so a recreated
   * activity can reopen the dialog for it.
   */
  AudioItem trackInfoItem;

  /**
   * One Toast is reused, so quick successive mode changes replace the shown text instead of
   * queueing several toasts.
   */
  private Toast toast = null;

  /**
   * Decides whether the share entry stays in the options menu. The flags below it decide which
   * context-menu entries are added and honoured.
   */
  private boolean showShare = false;
  private boolean shareEnabled = true;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  // Cached contents of the track info dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Last text written to the track title. It is saved and restored so the title survives
   * recreation.
   */
  String statusText;

  static String getTag()
  {
    return "Radio44629";
  }

  /**
   * Passing false makes updatePlayPause treat playback as stopped, so the play button shows, and
   * the time text starts blinking.
   */
  final void showPausedState()
  {
    updatePlayPause(false);
    startTimeBlinking();
  }

  {
    // The instance initializer runs before onCreate, so both service connections and the progress
    // helpers already exist when onStart binds. Each helper is handed this activity so it can
    // reach its fields.
    playbackConnection = new RadioV2ServiceConnection(this);

    cacheConnection = new RadioV2CacheServiceConnection(this);

    progressIndicator = new ProgressIndicator(new RadioV2BlinkTask(this));

    progressUpdater = new RadioV2ProgressUpdater(this);
  }

  /**
   * Dispatches by view id. Transport buttons act only once the service is bound. Previous and next
   * go through the service when this playlist is the one it plays; otherwise they only move the
   * local cursor and redraw the rows. The shuffle box toggles between two modes, and the repeat
   * box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
          // The service is given this playlist before the play intent, so the track index sent
          // with it refers to this list.
          audioService.setPlaylist(playlist);

          audioService.refresh();

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          // With no playlist, index 0 is sent.
          serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

          serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);

          startService(serviceIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(serviceIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(serviceIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // isPlaylistActive is true only when audioService is non-null, so the service calls below
        // never run unbound.
        if (isPlaylistActive())
        {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(serviceIntent);
        }
        else if (playlist != null)
        {
          // Only the cursor moves here and no playback starts. notifyDataSetChanged redraws the
          // rows so the new current row is shown.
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
        if (isPlaylistActive())
        {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(serviceIntent);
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
        // getPlaylistMode reads the playlist, then the service, and falls back to SEQUENTIAL. Any
        // mode other than SEQUENTIAL switches back to SEQUENTIAL.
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
        // The next mode follows the value saved in shared preferences, not the playlist's own
        // repeat mode.
        switch (savedRepeatMode())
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
   * The item id carries the list row position set in onCreateContextMenu, and the group id picks
   * the action. Groups 1 to 4 and 6 match the entries that method adds. Each handled group returns
   * true even when its guard skips the work, so the event is consumed. Unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    int id = (int) item.getItemId();
    boolean res = false;

    // Items with id -1 carry no row, so the superclass handles them.
    if (id == -1)
    {
      res = super.onContextItemSelected(item);
    }
    else
    {
      boolean listNeedsRefresh = false;
      // Turns the row position back into a playlist index, the inverse of the offset applied when
      // the menu was built.
      int index = listOffset + id;

      switch (item.getGroupId())
      {
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              audioItem.getType().isLiveStream();

              trackInfoItem = audioItem;

              // showDialog leads to onPrepareDialog, which starts the background fetch for
              // trackInfoItem.
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          res = true;
          break;

        case 4:
          if (shareEnabled)
          {
            Intent share = null;

            if (playlist != null)
            {
              // Get the selected item
              AudioItem item2Share = playlist.getItem(index);

              if (item2Share != null)
              {
                String textToShare = buildNowPlayingText(item2Share);

                // buildNowPlayingText returns an empty string when the item has neither a title
                // nor a URI. The share text then names the app instead.
                if (textToShare.length() == 0)
                {
                  String themeString = ThemeHelper.getAppName(this, actionBarTheme);

                  textToShare = getString(R.string.listening_to) + " " + themeString;
                }

                share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");

                share.putExtra(Intent.EXTRA_TEXT, textToShare);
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

            if (share != null)
            {
              startActivity(share);
            }
          }

          res = true;
          break;

        case 1:
          if (ringtoneEnabled)
          {
            // setAsSound performs the storage, phone and live-stream checks before handing off to
            // SetRingtoneService.
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          }

          res = true;
          break;

        case 2:
          if (notificationEnabled)
          {
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          }

          res = true;
          break;

        case 3:
          if (alarmEnabled)
          {
            setAsSound(index, RingtoneManager.TYPE_ALARM);
          }

          res = true;
          break;

        // Groups 14 and 15 both start the chosen row.
        case 14:
          playTrack(index);

          res = true;
          break;

        case 15:
          playTrack(index);

          res = true;
          break;

        case 16:
          // Pause applies only when this playlist is the one the service plays and the chosen row
          // is its current track. Auto-resume is turned off first so the pause holds.
          if (audioService != null && playlist != null)
          {
            // Only act on the item that is current in the playing playlist
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.refresh();

              audioService.setAutoResume(false);

              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

              startService(pauseIntent);
            }
          }

          res = true;
          break;

        case 17:
          if (audioService != null && playlist != null)
          {
            // Only act on the item that is current in the playing playlist
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.refresh();

              audioService.setAutoResume(false);

              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

              startService(stopIntent);
            }
          }

          res = true;
          break;

        // The service is reset before the cache entry is cleared when the row is the track being
        // played. Any other track's entry is cleared directly. Either path redraws the list.
        case 18:
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.refresh();

              audioService.setAutoResume(false);

              // The player is released before the cache entry is removed, so the playing entry's
              // file is deleted only after its player is gone.
              audioService.releasePlayer();

              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(playlist.getEntry(index));
              }

              listNeedsRefresh = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.deleteItem(playlist.getEntry(index));

              listNeedsRefresh = true;
            }

            if (listNeedsRefresh)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();

              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }

          res = true;
          break;

        // Only cacheable items that are not live streams are downloaded. The bound cache service
        // is called directly; if it is not bound, a DOWNLOAD intent carrying the URI starts it
        // instead. In both paths this group asks for autoplay.
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.getUri(), false, true);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                  intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);

                  startService(intent);
                }
              }
            }
          }

          res = true;
          break;

        // Same as the group above, but autoplay is false in both paths.
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.getUri(), false, false);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                  intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);

                  startService(intent);
                }
              }
            }
          }

          res = true;
          break;

        case 13:
          // Cancelling needs the bound cache service; unlike the download groups, there is no
          // intent path.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }

          res = true;
          break;

        // Deletes the cached copy by URI, through the bound cache service or, when it is not
        // bound, a DELETE intent.
        case 19:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(audioItem.getUri());
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);

                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());

                startService(intent);
              }
            }
          }

          res = true;
          break;

        default:
          res = super.onContextItemSelected(item);
          break;
      }
    }

    return res;
  }

  /**
   * Order: inflate the controls into the stub, wire the buttons, apply the theme, register the
   * list's context menu, and restore saved state. Only then is the playlist either requested from
   * the playlist manager or built from the resource arrays. Restored flags are in place before the
   * expandable check, which may overwrite them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean showInfo = false;

    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);

      // NO_ID leaves the inflated root with its own layout id.
      stub.setInflatedId(View.NO_ID);

      View view = stub.inflate();

      if (view == null)
      {
        stub.setVisibility(View.GONE);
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

    // -1 marks the theme as unread.
    if (actionBarTheme == -1)
    {
      actionBarTheme = ThemeHelper.getThemeId(this);
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null)
    {
      ThemeHelper.setHomeEnabled(actionBar, false);
      ThemeHelper.applyTheme(actionBar, actionBarTheme);
    }

    ListView list = getListView();

    registerForContextMenu(list);

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      // The dialog counts as pending when a fetch was in progress or the info dialog was open.
      showInfo = trackInfoItem != null ? true : showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A new load is requested only when the manager is not already loading. Otherwise its pending
    // result still arrives through PlaylistManagerReceiver.
    if (!Radio44629_PlaylistManager.isLoading(this))
    {
      // Whether the playlist is expandable is decided from the track-type and file arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio44629_track_types, R.array.Radio44629_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // The max age of the playlist we will accept before refreshing is 24 hours (86,400,000 milliseconds or 86,400 seconds)
        final long maxPlaylistAgeMillis = showingTrackInfo || showInfo ? 0 : 24 * 60 * 60 * 1000;

        // The age limit drops to 0 when track info was showing or being fetched. The reply comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.LOAD", null, this, Radio44629_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44629_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

        startService(intent);
      }
      else
      {
        // Built at once from the four parallel resource arrays. In a new instance neither playlist
        // nor audioService is set yet, so getPlaylistMode yields SEQUENTIAL, and repeat starts
        // OFF.
        playlist = new PlaylistBuilder(this).setPath("Radio44629/radio_playlist_305041_253178_44629")
                                              .addTracks(this
                                                , R.array.Radio44629_track_files
                                                , R.array.Radio44629_track_titles
                                                , R.array.Radio44629_track_descriptions
                                                , R.array.Radio44629_track_types
                                                 ).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        updateList(list);
      }
    }
    else
    {
      // After recreation the restored flags are kept. Only a first start recomputes whether the
      // playlist is expandable.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio44629_track_types, R.array.Radio44629_track_files);

        needRefreshAction = playlistExpandable;
      }

      if (Radio44629_PlaylistManager.isExpanding(this))
      {
        // Before the options menu exists this only sets progressWhenReady, which
        // onCreateOptionsMenu turns into the spinner.
        showRefreshing();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showInterstitial(this);
    StartupHelper.init(this);
  }

  /**
   * Entries are added only for a valid playlist index. The row position, not the playlist index,
   * is stored as the item id, and onContextItemSelected adds listOffset back. The track info entry
   * needs a non-null item, while sound and share entries depend only on their flags.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    // Get the adapter position and ID

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    AudioItem audioItem;
    int index = info.position + listOffset;

    if (playlist != null && playlist.isValidIndex(index))
    {
      audioItem = playlist.getItem(index);

      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.getTitle());

        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled)
      {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled)
      {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled)
      {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds each managed dialog. onPrepareDialog fills in their contents each time they are shown.
   * The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
   * reach its fields.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case (DIALOG_GETTING_TRACK_INFO):
      {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));

        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new RadioV2DownloadCancelListener(this));

        dialog = progressDialog;

        break;
      }

      case (DIALOG_PROGRESS):
      {
        dialog = DialogFactory.create(this);

        break;
      }

      case (DIALOG_TRACK_INFO):
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new RadioV2DialogClickListener(this)).setOnCancelListener(new RadioV2CancelListener(this)).create();

        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * The share item is kept only when showShare is set, and its provider gets the share intent
   * built at this moment. The refresh item is kept only when needRefreshAction is set. A spinner
   * request made earlier through progressWhenReady is applied now that refreshItem exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater;

    inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShare)
    {
      MenuItem share = menu.findItem(R.id.share);

      if (share != null)
      {
        ShareActionProvider sap = (ShareActionProvider) share.getActionProvider();

        sap.setShareHistoryFileName("share_history.xml");

        sap.setShareIntent(buildShareIntent());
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

      if (progressWhenReady)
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

  /**
   * Cancels any running track info fetch and drops the service reference and the album art
   * drawables held by this activity.
   */
  @Override
  protected void onDestroy()
  {
    AdManager.onPause();

    super.onDestroy();

    AudioService currentService = audioService;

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
   * The row is played by its playlist index. Negative indices are ignored.
   */
  @Override
  protected void onListItemClick(ListView list, View item, int position, long id)
  {
    int index = listOffset + position;

    if (index >= 0)
    {
      playTrack(index);
    }

    super.onListItemClick(list, item, position, id);
  }

  /**
   * Handled items set res. The rest, including the shuffle items, which leave res false, fall
   * through to ThemeHelper and then to the superclass. Repeat items report handled only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    boolean res = false;

    switch (item.getItemId())
    {
      case (R.id.refresh):
      {
        // The scroll position is saved first, so updateList can restore it when the expanded
        // playlist arrives.
        savePosition();
        expandPlaylist();

        res = true;
        break;
      }

      case (R.id.stop):
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }

        res = true;
        break;
      }

      case (R.id.share):
      {
        startActivity(buildShareIntent());
        res = true;
        break;
      }

      case (R.id.shuffle_mode_on):
      {
        setPlaylistMode(PlaylistMode.SHUFFLE, null);

        break;
      }

      case (R.id.shuffle_mode_off):
      {
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);

        break;
      }

      case (R.id.repeat_mode_off):
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          res = true;
        }

        break;
      }

      case (R.id.repeat_mode_single):
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          res = true;
        }

        break;
      }

      case (R.id.repeat_mode_all):
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          res = true;
        }

        break;
      }

      case (R.id.goto_current_track):
      {
        if (playlist != null)
        {
          AudioService currentService = this.audioService;
        }

        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();

        res = true;
        break;
      }

      default:
        break;
    }

    return res || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Persists the list scroll position and the playlist's player state and current track to the
   * activity's preferences, then clears changingConfig.
   */
  @Override
  protected void onPause()
  {
    AdManager.onDestroy();

    AdManager.prepare();

    super.onPause();

    savePosition();

    changingConfig = false;
  }

  /**
   * For the info dialog, each of the artist, album, year, shoutcast and description sections is
   * shown, together with its heading and divider line, only when its cached string is non-empty.
   * Otherwise all three are hidden. A missing title shows the no_title text. For the progress
   * dialog, it starts the fetch for trackInfoItem. Live streams use InfoFetchTask, assets use
   * MetadataLoader on an asset descriptor, and other items use UrlLoadTask. Their listeners
   * receive the results.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (textView != null)
          {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              textView.setText(trackInfoTitle);
            }
            else
            {
              textView.setText(getString(R.string.no_title));
            }
          }

          View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
          TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }

            if (textView2 != null)
            {
              textView2.setText(trackInfoArtist);
              textView2.setVisibility(View.VISIBLE);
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

            if (textView2 != null)
            {
              textView2.setVisibility(View.GONE);
            }
          }

          View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
          View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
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

            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
          View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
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

            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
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

            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                // Posted rather than run at once, so the saved scroll offset is applied after the
                // ScrollView has processed its new text.
                scrollView.post(new RadioV2ScrollRestorer(this, scrollView));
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

            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      if (trackInfoItem != null)
      {
        final AudioItem audioItem = trackInfoItem;

        // Start the background task to get the item track info
        if (audioItem.getType().isLiveStream())
        {
          // trackInfoItem stays set while the fetch runs, so a recreation during the fetch can
          // restart it.
          trackInfoItem = audioItem;

          RadioV2StatsListener statsListener = new RadioV2StatsListener(this, audioItem);

          InfoFetchTask infoFetchTask = new InfoFetchTask(statsListener);

          trackInfoTask = infoFetchTask;

          infoFetchTask.execute(new String[] { audioItem.getUri() });
        }
        else
        {
          trackInfoItem = audioItem;

          RadioV2TrackInfoListener trackInfoListener = new RadioV2TrackInfoListener(this, audioItem);

          if (audioItem.isAsset())
          {
            MetadataLoader metadataLoader = new MetadataLoader(trackInfoListener);

            trackInfoTask = metadataLoader;

            try
            {
              String localPath = audioItem.getUri();
              String directory = playlist != null ? playlist.getFolder() : null;
              // The playlist folder is prefixed when it is non-empty. For example, folder "music"
              // and URI "a.mp3" give "music/a.mp3", while a null or empty folder uses "a.mp3" as
              // is.
              String assetPath = directory != null && !"".equals(directory) ? directory + "/" + localPath : localPath;

              AssetFileDescriptor afd = getAssets().openFd(assetPath);

              metadataLoader.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the fetch state is cleared and RadioV2ShowInfoTask
              // is posted with the item.
              e.printStackTrace();

              trackInfoTask = null;
              trackInfoItem = null;

              if (handler != null)
              {
                handler.post(new RadioV2ShowInfoTask(this, audioItem));
              }
            }
          }
          else
          {
            UrlLoadTask audioLoaderTask = new UrlLoadTask(trackInfoListener);

            trackInfoTask = audioLoaderTask;

            audioLoaderTask.execute(new String[] { audioItem.getUri() });
          }
        }
      }
      else if (handler != null)
      {
        // Without an item to fetch, a toast runnable is posted instead.
        Runnable proc = new RadioV2UnknownTrackToast(this);

        handler.post(proc);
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

    if (playlistExpandable)
    {
      AdManager.isLoaded();
    }
  }

  /**
   * Only stores the list state here. onResume applies it after the adapter may have been set.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    listState = savedInstanceState.getParcelable("listState");
  }

  /**
   * Restores the list scroll position once and then drops it, so later resumes keep the user's
   * scrolling.
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    if (listState != null)
    {
      getListView().onRestoreInstanceState(listState);

      listState = null;
    }

    AdManager.onActivityResumed(this);
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    changingConfig = true;

    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Uses the same keys that onCreate and onRestoreInstanceState read back, so a key renamed here
   * must be renamed there too. The scroll offset of the info dialog is saved only while the dialog
   * is showing and its view exists. Otherwise the previously stored trackInfoScrollY is not
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    listState = getListView().onSaveInstanceState();

    savedInstanceState.putParcelable("listState", listState);

    if (trackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();

          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds both services unless already bound or requested, and registers the three receivers if
   * they are not registered. It then refreshes the playback display. The player type is re-read
   * from preferences on each start.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    AdManager.isEnabled();

    ThemeHelper.applyTheme(getSupportActionBar(), actionBarTheme);

    playerType = PodcastPreferences.getPlayerType(this);

    if (!bound && !bindRequested)
    {
      bindRequested = true;

      Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);

      serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);

      // The service connection object, built in the instance initializer, receives the bound
      // service.
      bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;

      Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);

      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null. onStop unregisters it
    // and clears the field, so registrations stay paired one to one.
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");

      intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Radio44629.AudioServiceReceiver(this);

      if (audioServiceReceiver != null)
      {
        registerAppReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");

      intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new Radio44629.SetRingtoneReceiver(this);

      if (ringtoneReceiver != null)
      {
        registerAppReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_LOADED");

      intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new Radio44629.PlaylistManagerReceiver(this);

      if (playlistManagerReceiver != null)
      {
        registerAppReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updatePlayback();
  }

  /**
   * From API level 33, receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
   * other apps do not reach them. Older levels use the overload without flags.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= 33)
    {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
   * and unbinds whatever is bound, resetting the request flags so onStart can bind again. It
   * unregisters the receivers and drops the cached title and seek bar views. Dropping
   * trackTitleView lets updatePlayback rewrite the title after the next start.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio44629_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);

      cacheSyncTask = null;
    }

    if (bound)
    {
      unbindService(playbackConnection);

      bound = false;

      bindRequested = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);

      cacheBound = false;

      cacheBindRequested = false;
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

    hideRefreshing();

    AdManager.onStop();
  }

  @Override
  protected void onUserLeaveHint()
  {
    AudioService currentService = audioService;
  }

  /**
   * On the first call the adapter is created; later calls hand the new playlist to the existing
   * adapter. The scroll position saved by savePosition is then restored, defaulting to the top
   * when nothing was saved.
   */
  private void updateList(ListView list)
  {
    if (list != null)
    {
      ListAdapter listAdapter = getListAdapter();

      if (listAdapter == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44629));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;

        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(0);

      if (prefs != null)
      {
        int startPos = prefs.getInt("listIndex", 0);

        int posY = prefs.getInt("listTop", 0);

        ListView listView = getListView();

        listView.setSelectionFromTop(startPos, posY);
      }
    }
  }

  /**
   * Requires mounted external storage, a playlist, a valid index and a non-live item. Setting a
   * ringtone is refused on a device that reports no phone radio. When the telephony service is
   * unavailable, `noPhone` is false and the request proceeds. The item, folder and sound type go
   * to SetRingtoneService, which reports back through SetRingtoneReceiver.
   */
  private void setAsSound(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item2Share = null;

        if (playlist.isValidIndex(index))
        {
          item2Share = playlist.getItem(index);
        }

        if (item2Share != null)
        {
          if (item2Share.getType().isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            boolean noPhone = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

            if (noPhone && type == RingtoneManager.TYPE_RINGTONE)
            {
              // Can't set ringtone
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item2Share);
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
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the mode to this activity's playlist and to the service's playlist, which may be a
   * different object. It then stores the mode's name under PLAYLIST_MODE. Menu callers pass a null
   * message, so no toast is shown for them.
   */
  private void setPlaylistMode(PlaylistMode mode, String message)
  {
    Playlist oldPlaylist = null;

    if (playlist != null)
    {
      playlist.setPlaylistMode(mode);
    }

    if (audioService != null)
    {
      oldPlaylist = audioService.getPlaylist();
    }

    if (oldPlaylist != null)
    {
      oldPlaylist.setPlaylistMode(mode);
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());

        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * The pause button shows only when the argument is true and this playlist is the one the service
   * plays. The play button shows in every other case, so exactly one of the two is visible
   * whenever both are found.
   */
  private void updatePlayPause(boolean hasActivePlaylist)
  {
    boolean playing = hasActivePlaylist && isPlaylistActive();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (playing)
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
      if (playing)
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
   * True only when the cache service is bound, the URI is non-empty, and the cache's file for that
   * URI exists on disk.
   */
  boolean isCached(String uri)
  {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Sets the mode on the service and on this playlist, then stores its name under REPEAT_MODE,
   * which savedRepeatMode reads.
   */
  private void setRepeatMode(RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.setRepeatMode(mode);
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());

        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Defaults to OFF when nothing is stored. Enum valueOf throws IllegalArgumentException if the
   * stored text is not a RepeatMode name.
   */
  final RepeatMode savedRepeatMode()
  {
    return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }

  /**
   * `position` serves as the playlist index and as the adapter position. The service gets the
   * playlist, then a play intent carrying that index. The cached title view is dropped so
   * updatePlayback writes the new title. When not bound, the same intent is used to bind;
   * otherwise the display is refreshed at once.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

    AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);

    if (selectedItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);

      audioService.refresh();

      audioService.setAutoResume(false);

      // Ask the PlaybackService to start the item
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);

      startService(serviceIntent);

      trackTitleView = null;

      if (!bound)
      {
        bindRequested = true;

        bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayback();
      }
    }
  }

  // Hands the new playlist to the service, keeping the service's current track and state where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens until both the service and a new playlist exist. A service holding an
    // unrelated playlist, as judged by isSamePlaylist, is left untouched.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        // From here on, callers pass the activity's own playlist as newPlaylist. The identity
        // check therefore asks whether the service already holds that exact playlist object.
        Playlist.checkState();

        if (servicePlaylist != newPlaylist)
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          // The service's current index is kept when the item at that index is still the service's
          // current item. Otherwise the item is searched for in the new playlist, first by item
          // and then by URI. For example, if the playing item moved from index 2 to index 5, the
          // search yields 5.
          int lastPlayed = servicePlaylist.getCurrentIndex();

          if (lastPlayed == -1 || !AudioItem.isSame(servicePlaylist.getItem(lastPlayed), audioService.getCurrentItem()))
          {
            // Look the current audio item up in the new playlist
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null)
            {
              lastPlayed = newPlaylist.indexOf(currentItem);

              if (lastPlayed == -1)
              {
                lastPlayed = newPlaylist.indexOfUri(currentItem.getUri());
              }
            }
            else
            {
              lastPlayed = -1;
            }
          }

          // An index of -1, or any other invalid index, leaves the new playlist's current index as
          // it was.
          if (newPlaylist.isValidIndex(lastPlayed))
          {
            newPlaylist.setCurrentIndex(lastPlayed);
          }
        }

        // The service's playback state is copied even when the service already holds this exact
        // object.
        newPlaylist.setPlaybackState(audioService.getState());
      }

      // This is also reached when the service had no playlist yet, which attaches this one.
      audioService.setPlaylist(newPlaylist);

      audioService.refresh();
    }
  }

  /**
   * statusText is recorded even when the title view is missing, so onSaveInstanceState still has
   * it.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * The view is looked up lazily. stopTimeBlinking and updatePlayback depend on this field being
   * set here.
   */
  void setCurrentTimeText(String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Maps the three RingtoneManager types to display strings. Any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type)
  {
    String typeName = null;

    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
      {
        typeName = getString(R.string.alarm_sound);
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION:
      {
        typeName = getString(R.string.notification_sound);
        break;
      }

      case RingtoneManager.TYPE_RINGTONE:
      {
        typeName = getString(R.string.ringtone);
        break;
      }

      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return typeName;
  }

  /**
   * The title is followed by the non-empty parts of artist, album and year in brackets, then the
   * URI when the item allows sharing it. For example, title "Song", artist "A", no album and year
   * "1999" give "<listening_to> Song (A, 1999)". Without a title, the text falls back to the URI,
   * or to an empty string when the URI is empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String result = "";

    if (item != null)
    {
      String listeningTo = getString(R.string.listening_to);

      String itemTitle = item.getTitle();

      if (itemTitle != null && itemTitle.length() > 0)
      {
        result = listeningTo + " " + itemTitle;

        String itemArtist = item.getArtist();
        String itemAlbum = item.getAlbum();
        String itemYear = item.getYear();

        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasYear = itemYear != null && itemYear.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
        {
          result += " (";

          if (hasArtist)
          {
            result += itemArtist;

            if (hasAlbum)
            {
              result += ", " + itemAlbum;
            }

            if (hasYear)
            {
              result += ", " + itemYear;
            }
          }
          else if (hasAlbum)
          {
            result += itemAlbum;

            if (hasYear)
            {
              result += ", " + itemYear;
            }
          }
          else if (hasYear)
          {
            result += itemYear;
          }

          result += ")";
        }

        if (item.shouldShareUri())
        {
          if (result.length() > 0)
          {
            result += " ";
          }

          result += item.getUri();
        }
      }
      else
      {
        String itemDisplayPath = item.getUri();

        if (itemDisplayPath != null && itemDisplayPath.length() > 0)
        {
          result = listeningTo + " " + item.getUri();
        }
      }
    }

    return result;
  }

  /**
   * While the service is playing, its now-playing text is used, unless it equals the no_track
   * string, plus the current item's URI when that item allows it. Otherwise the playlist's current
   * item is described. An empty result falls back to naming the app.
   */
  private Intent buildShareIntent()
  {
    Intent share = null;
    String text2Share = "";

    if (audioService != null && audioService.isPlaying())
    {
      String trackTitle = audioService.getNowPlayingText();

      if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
      {
        text2Share = getString(R.string.listening_to) + " " + trackTitle;
      }

      AudioItem currentTrack = audioService.getCurrentItem();

      if (currentTrack != null && currentTrack.shouldShareUri())
      {
        if (text2Share.length() > 0)
        {
          text2Share += " ";
        }

        text2Share += currentTrack.getUri();
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      text2Share = buildNowPlayingText(playlist.getCurrentItem());
    }

    if (text2Share.length() == 0)
    {
      String themeString = ThemeHelper.getAppName(this, actionBarTheme);

      text2Share = getString(R.string.listening_to) + " " + themeString;
    }

    share = new Intent(Intent.ACTION_SEND);

    share.setType("text/plain");

    share.putExtra(Intent.EXTRA_TEXT, text2Share);

    return share;
  }

  /**
   * Acts only when the time view has already been found. It forces the view visible because
   * blinking may have left it hidden.
   */
  private void stopTimeBlinking()
  {
    if (progressIndicator != null && timeCurrentView != null)
    {
      progressIndicator.stop();

      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stores the first visible row and its top offset in pixels. For example, row 7 scrolled 20
   * pixels up is stored as 7 and -20, which updateList passes back to setSelectionFromTop. The
   * playlist's player state and current index are stored too.
   */
  private void savePosition()
  {
    int firstVisibleOffset = getListView().getFirstVisiblePosition();
    int posY = 0;
    View listItem = getListView().getChildAt(0);

    if (listItem != null)
    {
      posY = listItem.getTop();
    }

    SharedPreferences savedPrefs = getPreferences(0);

    if (savedPrefs != null)
    {
      SharedPreferences.Editor editor = savedPrefs.edit();

      if (editor != null)
      {
        editor.putInt("listIndex", firstVisibleOffset);
        editor.putInt("listTop", posY);

        if (playlist != null)
        {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Looks up the seek bar if needed, sets it to 0 and shows "0:00".
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  /**
   * Sends the current playlist to the playlist manager service, which writes it under the same
   * filename that load and expand use.
   */
  final void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.SAVE", null, this, Radio44629_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44629_playlist.json");
    intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);

    startService(intent);
  }

  private void startTimeBlinking()
  {
    if (progressIndicator != null)
    {
      progressIndicator.start();
    }
  }

  /**
   * When the refresh item exists, the spinner replaces its icon and the pending flag clears.
   * Otherwise the request is remembered for onCreateOptionsMenu.
   */
  private void showRefreshing()
  {
    if (refreshItem != null)
    {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);

      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * The pending flag is cleared even when the menu item is missing, so a later menu build shows no
   * spinner.
   */
  final void hideRefreshing()
  {
    if (refreshItem != null)
    {
      refreshItem.setActionView(null);
    }

    progressWhenReady = false;
  }

  /**
   * The playlist sent carries only path, modes and owner, with no tracks. The four array ids let
   * the manager fill it, and it saves the result itself. The answer arrives as PLAYLIST_EXPANDED,
   * and the spinner shows until then.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.action.EXPAND", null, this, Radio44629_PlaylistManager.class);

    Playlist dummyPlaylist = new PlaylistBuilder(this).setPath("Radio44629/radio_playlist_305041_253178_44629").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

    if (dummyPlaylist != null)
    {
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", dummyPlaylist);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44629_track_files);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44629_track_titles);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44629_track_descriptions);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44629_track_types);
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44629_playlist.json");
      intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      showRefreshing();
    }
    else
    {
      // If no playlist could be built, the current playlist is redrawn instead.
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();

      updateList(getListView());
    }
  }

  /**
   * The comparison uses isSamePlaylist, so a reloaded copy of the same playlist still counts as
   * active.
   */
  final boolean isPlaylistActive()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Acts only when this playlist is the one being played. While playing, the title is set only
   * when the cached title view was dropped. The time comes from the service position, or "0:00"
   * when it reports -1. The progress updater is scheduled one second later. The play and pause
   * buttons then follow the service's playing state.
   */
  final void updatePlayback()
  {
    if (audioService != null && isPlaylistActive())
    {
      if (audioService.isPlaying())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int progress = audioService.getPosition();

        if (progress != -1)
        {
          setCurrentTimeText(TimeFormat.format(progress));
        }
        else
        {
          setCurrentTimeText("0:00");
        }

        // Start the progress timer while playing
        if (audioService.isPlaying() && timeCurrentView != null)
        {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }

      updatePlayPause(audioService.isPlaying());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    AdManager.onBackPressed(this);

    super.onBackPressed();
  }

  /**
   * Empty or null messages are ignored. The single toast is created on first use.
   */
  private void showToast(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(msg);

        toast.show();
      }
    }
  }

  /**
   * Priority is the activity's playlist, then the service, then SEQUENTIAL.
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
   * Relays playback service broadcasts into the activity's UI. Everything is ignored unless the
   * activity's playlist is the one the service plays.
   */
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    final Radio44629 radio;

    public AudioServiceReceiver(Radio44629 radio)
    {
      super();

      this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      int playerType;

      if (radio.isPlaylistActive())
      {
        if ("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED".equals(action))
        {
          String stateString = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.STATE");
          playerType = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 0);
          // Enum valueOf throws when the state extra is missing or is not a PlaybackState name.
          PlaybackState playerState = PlaybackState.valueOf(stateString);

          switch (playerState)
          {
            case Preparing:
              if (radio.audioService != null)
              {
                radio.setTrackTitle(radio.audioService.getNowPlayingText());
              }

              radio.updatePlayPause(true);

              radio.stopTimeBlinking();

              if (radio.seekBar != null)
              {
                radio.seekBar.setProgress(0);
              }

              radio.setCurrentTimeText("0:00");

              break;

            // The title is cleared unless it already shows the no_track text.
            case Stopped:
              radio.resetSeekBar();

              radio.updatePlayPause(false);

              radio.stopTimeBlinking();

              if ((radio.statusText != null) && (!radio.statusText.equals(radio.getString(R.string.no_track))))
              {
                radio.setTrackTitle("");
              }

              break;

            case Playing:
              {
                // updatePlayback schedules the progress updater again and refreshes the title and
                // time.
                radio.updatePlayback();

                radio.updatePlayPause(true);

                radio.stopTimeBlinking();

                break;
              }

            case Paused:
              radio.updatePlayPause(false);

              radio.startTimeBlinking();

              break;

            default:
              break;
          }

          // Rows are redrawn after any state change so each row shows the current state.
          BaseAdapter playlistAdapter = (BaseAdapter) radio.getListAdapter();

          if (playlistAdapter != null)
          {
            playlistAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED".equals(action))
        {
          int seek = 0;

          // The seek bar is updated only if it was already looked up. The time text is updated in
          // both cases.
          if (radio.seekBar != null)
          {
            seek = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);

            radio.seekBar.setProgress(seek);

            radio.setCurrentTimeText(TimeFormat.format(seek));
          }
          else
          {
            seek = intent.getIntExtra("com.mivorio.dev253178.app305041.extra.SEEK_POSITION", 0);

            radio.setCurrentTimeText(TimeFormat.format(seek));
          }
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.NOW_PLAYING_TEXT");

          // Empty text shows the no_track string. While the service is stopped, a title other than
          // no_track is blanked instead of replaced.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = radio.getString(R.string.no_track);
          }
          else if ((radio.audioService != null)
              && (radio.audioService.getState() == PlaybackState.Stopped)
              && (radio.statusText != null)
              && (!radio.statusText.equals(radio.getString(R.string.no_track))))
          {
            nowPlayingText = "";
          }

          radio.setTrackTitle(nowPlayingText);
        }
        else if ("com.mivorio.dev253178.app305041.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE");

          if (errorMessage != null)
          {
            radio.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public static class SetRingtoneReceiver extends BroadcastReceiver
  {
    final Radio44629 radio;

    public SetRingtoneReceiver(Radio44629 radio)
    {
      super();

      this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Neither result needs any handling here
      if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
   * playlist, takes the saved repeat mode and the current playlist mode, is synced with the
   * service, and is redrawn. A failed load starts an expansion instead.
   */
  public static class PlaylistManagerReceiver extends BroadcastReceiver
  {
    final Radio44629 radio;

    public PlaylistManagerReceiver(Radio44629 radio)
    {
      super();

      this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before radio.playlist is replaced. It is true when the service is bound and
        // either has no playlist or plays the old one.
        boolean wasPlaying = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
        RepeatMode repeatMode = radio.savedRepeatMode();
        PlaylistMode playlistMode = radio.getPlaylistMode();

        Playlist localPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

        if (localPlaylist != null)
        {
          radio.playlist = localPlaylist;

          // A loaded playlist starts with the saved repeat mode. It keeps the activity's current
          // playlist mode.
          radio.playlist.setRepeatMode(repeatMode);
          radio.playlist.setPlaylistMode(playlistMode);

          radio.syncServicePlaylist(radio.playlist);

          radio.updateList(radio.getListView());

          // A loaded playlist is saved straight back. The expanded path below skips this because
          // the manager already saves after expanding.
          radio.savePlaylist();

          if (wasPlaying)
          {
            radio.audioService.setPlaylist(radio.playlist);

            radio.audioService.refresh();
          }

          radio.updatePlayback();

          if (radio.audioService != null)
          {
            if (radio.isPlaylistActive())
            {
              PlaybackState currentState = radio.audioService.getState();

              // A paused service resumes the blinking time text after the reload.
              if (currentState == PlaybackState.Paused)
              {
                radio.startTimeBlinking();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        radio.expandPlaylist();
      }
      else if ("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlaying = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
        RepeatMode repeatMode = radio.savedRepeatMode();
        PlaylistMode playlistMode = radio.getPlaylistMode();

        Playlist localPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST");

        if (localPlaylist != null)
        {
          radio.playlist = localPlaylist;

          radio.playlist.setRepeatMode(repeatMode);
          radio.playlist.setPlaylistMode(playlistMode);

          radio.syncServicePlaylist(radio.playlist);

          radio.updateList(radio.getListView());

          if (wasPlaying)
          {
            radio.audioService.setPlaylist(radio.playlist);

            radio.audioService.refresh();
          }
        }

        // The spinner is hidden even when the broadcast carried no playlist.
        radio.hideRefreshing();
      }
      else if ("com.mivorio.dev253178.app305041.Radio44629.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS");

        if (stateString != null)
        {
          // Only ERROR_EXPANDING needs handling, since it ends the refresh spinner. Enum valueOf
          // throws on an unknown status name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);

          switch (playlistStatus)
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

  public static class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Radio44629 radio;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
}
