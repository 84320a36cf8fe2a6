/*
 * Activity that lists a radio playlist, controls the audio service by sending it start-service
 * intents, and mirrors playback state in its controls. The playlist is either built straight from
 * string-array resources or, when those resources make it expandable, loaded or expanded by the
 * playlist manager service, whose replies come back through the playlist-manager receiver. onStart
 * binds the audio and cache services and registers three receivers, and onStop saves the playlist
 * and undoes each of those steps. Context-menu groups map to playback, download, cache, ringtone,
 * share and track-info actions; the track-info flow runs through dialog 3 (fetch) and then dialog
 * 2 (display). Shuffle and repeat choices are stored in shared preferences and pushed to both the
 * activity's playlist and the service.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio44614 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper, and onStart and the share
     * text reuse it.
     */
    int themeIndex = -1;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null.
     */
    private Radio44614$PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;

    /**
     * Cancelled and dropped in onStop.
     */
    private Radio44614CacheSyncTask loadTask;

    /**
     * Refresh action from the options menu, or null before the menu is built or when the menu has
     * no refresh item; the refresh progress methods swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can show
     * it later; it is also kept in the saved instance state.
     */
    private boolean progressActive;

    /**
     * Whether the options menu keeps its refresh item; set only when the playlist resources are
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown in the list; null until it is built or loaded, and replaced as a whole by the
     * playlist-manager receiver.
     */
    Playlist playlist;

    PlaylistTask backgroundTask;

    /**
     * Added to list positions to turn them into playlist indexes in the click and context-menu
     * handlers.
     */
    private int listOffset;

    /**
     * List scroll state taken from the saved bundle and applied once in onResume, then cleared.
     */
    private Parcelable listState;

    /**
     * Whether the track resources describe a playlist that goes through the manager service;
     * decides loading in onCreate, saving in onStop and the refresh item.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast, so shuffle and repeat messages update a single toast instead of creating a
     * new one each time.
     */
    private Toast toast = null;

    /**
     * serviceConnected marks a live audio binding; bindRequested stops onStart from calling
     * bindService again while a bind is pending. onStop resets both after unbinding.
     */
    boolean serviceConnected = false;

    private boolean bindRequested = false;

    TextView currentTimeView;

    /**
     * Found lazily; onStop clears it so later code looks it up again.
     */
    SeekBar seekBar;

    /**
     * Last text given to setTrackTitle, kept even without a title view, and saved and restored
     * across recreation.
     */
    String statusText;

    private ImageView albumArtView;

    /**
     * Track-info values shown by dialog 2; all of them are saved and restored with the instance
     * state.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState only while the dialog is
     * showing.
     */
    int trackInfoScrollY;

    /**
     * Item whose info dialog 3 fetches; saved while non-null so onCreate can tell a fetch was
     * pending. clearInfoTask and onDestroy reset it.
     */
    AudioItem trackInfoItem;

    /**
     * Running info fetch; cancelled and dropped in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Bound playback service; onDestroy sets it to null, and most uses check it or go through
     * isPlayingPlaylist first.
     */
    AudioService audioService;

    /**
     * Tells onStart whether the cache service still needs binding and onStop whether to unbind it.
     */
    boolean cacheServiceBound;

    AudioCacheService audioCacheService;

    private Radio44614$AudioServiceReceiver audioServiceReceiver;

    private Radio44614$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Context-menu feature switches; with the values set here, only share is offered, and the
     * ringtone groups do nothing.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationSoundAllowed = false;

    private boolean alarmSoundAllowed = false;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareEnabled = false;

    /**
     * Connection objects passed to bindService in onStart and playTrack and to unbindService in
     * onStop.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection4(this);

    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection2(this);

    boolean trackInfoLoading = false;

    /**
     * Started while the service is paused; stopProgressIndicator stops it and shows the time label
     * again.
     */
    ProgressIndicator progressAnimator = new ProgressIndicator(new ProgressIndicatorListener(this));

    private ImageButton pauseButton;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton stopButton;

    /**
     * Used in onPrepareDialog to post error and no-item callbacks so they run after the dialog
     * preparation returns.
     */
    private final Handler handler = new Handler();

    /**
     * Posted on the time view one second later from updatePlaybackUi while audio is playing.
     */
    Runnable timeUpdater = new TimeUpdateRunnable(this);

    /**
     * Builds the "listening to" share text for an item: the prefix and title, then an optional
     * parenthesised group of extras, then the URI for items that want it shared. Without a title
     * it falls back to the prefix plus the URI. It returns an empty string for a null item, or for
     * an item with neither title nor URI. Example: title "Song", empty album, artist "Band", year
     * "1999" gives prefix + " Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String listening = getString(R.string.listening_to);
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0))
            {
                s = listening + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String shoutcast = item.getYear();
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
                // Parentheses appear only when at least one extra is non-empty; the present extras
                // are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    s += " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if (hasShoutcast)
                        {
                            s += ", " + shoutcast;
                        }
                    } else if (hasArtist)
                    {
                        s += artist;
                        if (hasShoutcast)
                        {
                            s += ", " + shoutcast;
                        }
                    } else if (hasShoutcast)
                    {
                        s += shoutcast;
                    }
                    s += ")";
                }
                // The URI is added only in the titled branch, because the untitled branch already
                // shows it.
                if (item.shouldShareUri())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.getUri();
                }
            } else
            {
                // An item with a URI but no title still gets the prefix; with neither, s stays
                // empty.
                String itemPath = item.getUri();
                if ((itemPath != null) && (itemPath.length() > 0))
                {
                    s = listening + " " + item.getUri();
                }
            }
        }
        return s;
    }

    /**
     * Checks external storage, the playlist, the index and the item type in turn, then hands the
     * copy to SetRingtoneService with the item, the playlist folder and the ringtone type. Each
     * failed check shows its own long toast. type should be one of the three RingtoneManager
     * types, because the live-stream and no-storage toasts call getRingtoneTypeName, which throws
     * for anything else.
     */
    private void setRingtone(int id, int type)
    {
        // Anything other than the exact "mounted" state, including read-only media, is refused.
        String sdcardState = "mounted";
        String state = Environment.getExternalStorageState();
        if (sdcardState.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range id leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(id))
                {
                    item = playlist.getItem(id);
                }
                if (item != null)
                {
                    // Live-stream items are refused with a toast naming the ringtone kind.
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else
                    {
                        boolean setIt = true;
                        // A device that reports no phone radio cannot take a ringtone, but alarm
                        // and notification sounds still go ahead; a null TelephonyManager counts
                        // as having a phone.
                        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        if (manager != null)
                        {
                            int phoneType = manager.getPhoneType();
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                            {
                                setIt = false;
                            }
                        }
                        if (!setIt && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else
                        {
                            // The service receives the item itself plus the playlist folder, so it
                            // can find the file in the same place the player does.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this,
                        R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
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
     * Dispatches the control buttons by view id; ids that match no branch, and a null view, are
     * ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play first points the service at this activity's playlist, then starts it with
                // the play action and the playlist's current index, or 0 when there is no
                // playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent2 = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent2.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 3 is the same value onStart passes when binding.
                    intent2.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(intent2);
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent2);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent2);
                }
            } else if (id == R.id.prev)
            {
                // Previous goes through the service only when it holds this playlist; otherwise it
                // just moves the playlist's selection and redraws the rows, and nothing starts
                // playing.
                boolean alreadyPlaying = false;
                if (isPlayingPlaylist())
                {
                    alreadyPlaying = true;
                }
                if (alreadyPlaying)
                {
                    Intent intent2 = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent2);
                } else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                // Same split as previous; the local move uses MANUAL advance.
                boolean alreadyPlaying = false;
                if (isPlayingPlaylist())
                {
                    alreadyPlaying = true;
                }
                if (alreadyPlaying)
                {
                    Intent intent2 = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent2);
                } else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between the two orders; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                PlaylistMode mode = getPlaybackOrder();
                if (mode == PlaylistMode.SEQUENTIAL)
                {
                    setPlaybackOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else
                {
                    setPlaybackOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box)
            {
                // Cycles from the stored preference, not the playlist's own mode: OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF.
                RepeatMode mode = savedRepeatMode();
                String message = "";
                switch (mode)
                {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        message = "Repeating current song.";
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        message = "Repeating all songs.";
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        message = "Repeat is off.";
                        break;
                }
                setRepeatMode(mode, message);
            }
        }
    }

    /**
     * Menu item ids carry list positions and group ids pick the action; each id is shifted by
     * listOffset into a playlist index. Groups handled here return true. Unknown groups, and items
     * with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean handled = false;
        int id = menuItem.getItemId();
        if (id != -1)
        {
            id += listOffset;
            int group_id = menuItem.getGroupId();
            switch (group_id)
            {
                case 19:
                    // Delete the cached copy
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            // With the cache service bound it is called directly; otherwise the
                            // same delete is sent as a DELETE start intent, which also starts the
                            // service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.getUri());
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                        null,
                                        this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 18 deletes an entry's cached copy. If it is the track the service is on,
                // the service is refreshed, auto-resume is turned off and the player is released
                // before the delete. Unlike group 19, nothing is deleted when the cache service is
                // unbound.
                case 18:
                    boolean needToNotify = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(playlist.getEntry(id));
                            }
                            needToNotify = true;
                        } else if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(playlist.getEntry(id));
                            needToNotify = true;
                        }
                        if (needToNotify)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the active one
                    if (audioService != null && playlist != null)
                    {
                        // Only the active track of the playlist the service holds is stopped; any
                        // other row does nothing.
                        boolean isActiveTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            isActiveTrack = true;
                        }
                        if (isActiveTrack)
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 16:
                    // Pause the selected track if it is the active one
                    if (audioService != null && playlist != null)
                    {
                        // Same active-track test as group 17, sending the pause action instead.
                        boolean isActiveTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            isActiveTrack = true;
                        }
                        if (isActiveTrack)
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancel a running download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        // Only cacheable, non-live items are downloaded. The third download
                        // argument matches the AUTOPLAY extra of the intent path: true here, false
                        // in group 12.
                        if (item != null && item.isCacheable() && !item.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.getUri(), false, true);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null,
                                        this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        // Same checks as group 11, with autoplay off.
                        if (item != null && item.isCacheable() && !item.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.getUri(), false, false);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null,
                                        this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                    playTrack(id);
                    break;
                case 15:
                    playTrack(id);
                    break;
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            item.getType().isLiveStream();
                            // Dialog 3 reads trackInfoItem when it is prepared and starts the
                            // matching fetch.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 3:
                    // Groups 1 to 3 act only when their feature flag is on, the same flags that
                    // decide whether onCreateContextMenu adds them.
                    if (alarmSoundAllowed)
                    {
                        setRingtone(id, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed)
                    {
                        setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 1:
                    if (ringtoneAllowed)
                    {
                        setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 4:
                    // Share song
                    Intent share = null;
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(id);
                            if (item != null)
                            {
                                String s = buildNowPlayingText(item);
                                // An item that yields no text is shared as "listening to" plus the
                                // app name.
                                if (s.length() == 0)
                                {
                                    String applicationName = ThemeHelper.getAppName(this, themeIndex);
                                    s = getString(R.string.listening_to) + " " + applicationName;
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, s);
                            } else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        if (!handled)
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, applies the theme, restores dialog and refresh
     * state, and then obtains a playlist. When no manager load is running, an expandable playlist
     * is requested from the manager service and any other playlist is built here from resources.
     * When a load is already running, only a fresh start recomputes the expandable flags, and the
     * spinner is shown if the manager is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The radio controls layout is set into the stub before inflating; NO_ID lets the inflated
        // root keep its own id.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View stub = controls.inflate();
            if (stub == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are found once and cached; updatePlayPauseButtons finds them again if they are
        // still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        if (themeIndex == -1)
        {
            themeIndex = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Marks a track-info fetch that was pending when the previous instance was destroyed; it
        // forces a maximum age of 0 below.
        boolean infoNeeded = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                infoNeeded = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text directly; onStop nulls trackTitleView, so updatePlaybackUi
            // may replace it later.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored here so onCreateOptionsMenu can still show a spinner or keep the refresh
            // item after recreation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (!Radio44614_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio44614_track_types,
                    R.array.Radio44614_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The manager receives a maximum age in milliseconds: 0 when track info was
                // showing or pending, otherwise 1000 x 60 x 60 x 24 = 86,400,000, which is 24
                // hours.
                long maxAge = 0L;
                if (showingTrackInfo || infoNeeded)
                {
                    maxAge = 0L;
                } else
                {
                    maxAge = 1000L * 60L * 60L * 24L;  // 24 hr
                }
                Intent intent2 = new Intent("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.LOAD",
                        null,
                        this, Radio44614_PlaylistManager.class);
                intent2.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44614_playlist.json");
                intent2.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent2);
            } else
            {
                // The non-expandable playlist is built synchronously from the four resource arrays
                // with repeat OFF, so the list can be bound at once.
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44614/radio_playlist_305041_253178_44614")
                        .addTracks(this, R.array.Radio44614_track_files, R.array.Radio44614_track_titles,
                                R.array.Radio44614_track_descriptions, R.array.Radio44614_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                setupListAdapter(listView);
            }
        } else
        {
            // After recreation the saved bundle already holds the flags, so only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio44614_track_types,
                        R.array.Radio44614_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio44614_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInterstitial(this);
        Tracker.start(this);
    }

    /**
     * Items use the list position as their id, and onContextItemSelected adds listOffset again.
     * Nothing is added unless the row maps to a valid playlist index, and track info is offered
     * only when the item is non-null. With the flags as set, a row gets track info and share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // info.position is relative to the list; add listOffset to get the playlist index.
        int position = listOffset + info.position;

        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed)
            {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, dialog 2 shows track info filled in by onPrepareDialog,
     * and dialog 3 is the indeterminate progress whose preparation starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new OkClickListener2(this))
                        .setOnCancelListener(new InfoCancelListener(this))
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener2(this));
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the radio menu, keeping share only when shareEnabled, and then adds the default
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share intent is built once, when the menu is created; later track changes do
                // not update it.
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Default items come after the radio items. The refresh item is kept only when
        // needRefreshAction is set, and a spinner requested earlier through progressActive is
        // shown now that the item exists.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ad hooks run first; afterwards the album art, the pending info fetch and the service
     * reference are released.
     */
    @Override
    protected void onDestroy()
    {
        AdManager.onPause();
        super.onDestroy();
        if (albumArtView != null)
        {
            // Free bitmap memory
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
        if (infoTask != null)
        {
            // Any pending info fetch is cancelled with interruption and dropped.
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Negative indexes are ignored; the list position plus listOffset is the playlist index.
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
     * Handles menu actions. The shuffle items apply their mode but leave handled false, so
     * ThemeHelper and then the superclass still see them. The repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so setupListAdapter can restore it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track_available,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled && ThemeHelper.handleOptionsItem(this, item))
            handled = true;
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Every pause stores the scroll position and the current track, and clears configChanging.
     */
    @Override
    protected void onPause()
    {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Dialog 2 copies each trackInfo string into its field, hiding the heading, divider and text
     * together when a value is empty. Dialog 3 chooses and starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Fields are only filled while showingTrackInfo is set and the view from
            // onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Display Title
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title.setText(trackInfoTitle);
                    } else
                    {
                        // An empty title shows the no-title string instead of hiding the row,
                        // unlike the other fields.
                        title.setText(getString(R.string.no_title));
                    }
                }
                // Display Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else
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
                // Display Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else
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
                // Display Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else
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
                // Display Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else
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
                // Display Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // A runnable is posted to the scroll view, so it runs after the new
                        // description text has been handled.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                } else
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
        } else if (id == 3)
        {
            // With no item, the no-item runnable is posted instead of a fetch.
            if ((trackInfoItem != null))
            {
                AudioItem item = trackInfoItem;

                // Three fetch paths, each stored in infoTask: live streams use InfoFetchTask on
                // the URI, bundled assets use MetadataLoader on an asset descriptor, and other
                // items use UrlLoadTask on the URI.
                if (item.getType().isLiveStream())
                {
                    ResolveCallback failedCallback = new ResolveCallback(this,
                            item);
                    trackInfoItem = item;
                    InfoFetchTask fetchTask = new InfoFetchTask(failedCallback);
                    infoTask = fetchTask;
                    fetchTask.execute(item.getUri());
                } else
                {
                    PlaybackCallback metadataCallback = new PlaybackCallback(this,
                            item);
                    trackInfoItem = item;
                    if (item.isAsset())
                    {
                        MetadataLoader metaLoader = new MetadataLoader(metadataCallback);
                        infoTask = metaLoader;
                        try
                        {
                            String itemPath = item.getUri();
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder when one is set, so
                            // folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder))
                            {
                                itemPath = audioFolder + "/" + itemPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            metaLoader.execute(afd);
                        } catch (IOException ie)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // error runnable is posted rather than run inline.
                            ie.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new PostErrorRunnable(this, item));
                            }
                        }
                    } else
                    {
                        UrlLoadTask loaderTask = new UrlLoadTask(metadataCallback);
                        infoTask = loaderTask;
                        loaderTask.execute(item.getUri());
                    }
                }
            } else
            {
                if (handler != null)
                    handler.post(new PostNoItemRunnable(this));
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
     * Only the list state is restored here; all other saved values are read in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied once and cleared, so later resumes keep the current scroll.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AdManager.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        listState = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", listState);
        // Saved only while non-null, so onCreate sees a pending fetch only when one existed.
        if (trackInfoItem != null)
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Reloads theme and player type, binds the audio service unless a bind is pending or
     * connected, binds the cache service, registers any missing receivers and redraws the playback
     * UI. onStop undoes the binds and registrations.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        AdManager.isEnabled();
        ThemeHelper.applyTheme(getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Bound again on each start while cacheServiceBound is false.
        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE);
        }
        // A receiver is created only when its field is null, so a start without an onStop in
        // between does not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44614$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio44614$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44614$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs after binding is only requested, so it changes nothing until audioService is set.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels loading, unbinds
     * both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio44614_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Resetting both flags lets the next onStart bind again.
        if (serviceConnected)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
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
        // With trackTitleView cleared, the next updatePlaybackUi takes the title from the service
        // again; seekBar is looked up again by the receiver.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be a
     * different object, stores it under PLAYLIST_MODE and shows the message if it is non-empty.
     * getPlaybackOrder does not read that stored value.
     */
    private void setPlaybackOrder(PlaylistMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
        }

        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.setPlaylistMode(mode);
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Unlike setPlaybackOrder, the service gets the mode through its own setter rather than
     * through its playlist; the mode is stored under REPEAT_MODE, which savedRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Defaults to OFF; valueOf throws if the stored string is not a RepeatMode name.
     */
    final RepeatMode savedRepeatMode()
    {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused for each later message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * scrolls to the row and offset saved by savePosition, or to the top when nothing was saved.
     */
    void setupListAdapter(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_radio44614));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                int listIndex = pref.getInt("listIndex", 0);
                int listTop = pref.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both the service and the new playlist must exist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // A different object describing the same playlist gets its current index aligned
                // with the service; a playlist that does not match is not handed over at all.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service is
                    // on. Otherwise the item is looked up by equality, then by URI, and -1 means
                    // no match. Example: the service plays item X but its index reads 2 while the
                    // new list holds X at 4, so index becomes 4.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.getUri());
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Runs also when both references are the same object, so the playback state is
                // copied in every case where the service has a playlist.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over without any index alignment.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * The pause button shows only when animate is true and the service holds this playlist;
     * otherwise the play button shows. When both buttons exist, exactly one is visible.
     */
    void updatePlayPauseButtons(boolean animate)
    {
        boolean showPause = false;
        if (animate)
        {
            showPause = true;
        }
        if (showPause && isPlayingPlaylist())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and its file path for the URI exists on disk; a
     * null or empty URI gives false without calling the service.
     */
    boolean isCachedLocally(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the service holds this same playlist, whether or not audio is running.
     */
    final boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Selects the index, points the service at this playlist and starts playback with auto-resume
     * off. The item is read from the adapter at the same index; with no item or no service, only
     * the selection changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi take the title from the
                // service.
                trackTitleView = null;
                // Without a live connection, the play intent is also used to bind; otherwise the
                // UI is redrawn at once.
                if (!serviceConnected)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = "";
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Removes the spinner action view and clears any spinner request still waiting for the menu.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressActive = false;
    }

    final void clearInfoTask()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Does nothing until setTimeText has found the time view; stopping the animator makes the time
     * label visible.
     */
    void stopProgressIndicator()
    {
        if (progressAnimator != null && currentTimeView != null)
        {
            progressAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first visible row and its top offset in pixels, together with the playlist's
     * player state and current index. Example: row 7 scrolled up by 30 pixels stores listIndex 7
     * and listTop -30.
     */
    private void savePosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View listStart = getListView().getChildAt(0);
        // An empty list has no first child, so the offset falls back to 0.
        int listTop = listStart == null ? 0 : listStart.getTop();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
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
     * Prefers the activity playlist's order, then the service's, then SEQUENTIAL.
     */
    final PlaylistMode getPlaybackOrder()
    {
        PlaylistMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            } else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Acts only when the service holds this playlist. It sets the title if the view is not cached,
     * shows the position or 0:00 when it is -1, schedules the time updater one second later while
     * audio plays, and sets the play/pause buttons.
     */
    final void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    // A cached view means the title is already current; onStop and playTrack clear
                    // it to force a refresh.
                    if (trackTitleView == null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    } else
                    {
                        setTimeText("0:00");
                    }
                    // The updater is posted only when the time view exists, so no updates are
                    // scheduled before setTimeText has found it.
                    if (audioService.isPlaying() && currentTimeView != null)
                    {
                        currentTimeView.postDelayed(timeUpdater, 1000L);
                    }
                } else
                {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sends the manager a playlist built with no tracks, the four resource array ids and the
     * filename, asks it to save after expanding, and shows the spinner. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.EXPAND",
                null,
                this, Radio44614_PlaylistManager.class);

        Playlist p = new PlaylistBuilder(this)
                .setPath("Radio44614/radio_playlist_305041_253178_44614")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaybackOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (p != null)
        {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", p);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44614_track_files);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44614_track_titles);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44614_track_descriptions);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44614_track_types);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44614_playlist.json");
            // With saving requested here, the expanded branch of the playlist-manager receiver
            // does not call savePlaylist itself.
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            setupListAdapter(listView);
        }
    }

    /**
     * The time view is found lazily and cached; without it the text is dropped.
     */
    void setTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still goes into the saved
     * state.
     */
    void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else
        {
            progressActive = true;
        }
    }

    /**
     * Sends the current playlist object to the manager to store under the shared filename.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44614.PlaylistManager.action.SAVE",
                null,
                this, Radio44614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44614_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Prefers the service's now-playing text, skipping the no-track placeholder, plus the URI when
     * the item asks for it. Next it uses the playlist's current item through buildNowPlayingText,
     * and last "listening to" plus the app name.
     */
    private Intent createShareIntent()
    {
        String sharedText = "";
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track)))
            {
                String listening = getString(R.string.listening_to);
                sharedText = listening + " " + title;
            }
            // The URI may be added even when the title was the placeholder, in which case the
            // shared text is the URI alone.
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (item.shouldShareUri())
                {
                    if (sharedText.length() > 0)
                        sharedText += " ";
                    sharedText += item.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem item = playlist.getCurrentItem();
            sharedText = buildNowPlayingText(item);
        }
        // Reached with empty text when there is neither a current track nor a selected playlist
        // index, or when every part of the text was empty.
        if (sharedText.length() == 0)
        {
            String applicationName = ThemeHelper.getAppName(this, themeIndex);
            sharedText = getString(R.string.listening_to) + " " + applicationName;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, sharedText);
        return share;
    }
}
