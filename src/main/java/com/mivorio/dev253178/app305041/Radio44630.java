/*
 * Shows a fixed radio playlist built from string-array resources, drives playback through a bound
 * AudioService and keeps the screen in step with it. On create it either asks
 * Radio44630_PlaylistManager to load a saved JSON playlist, when the track list is expandable, or
 * builds the playlist directly; the manager's replies arrive through the nested receivers, which
 * call back into updateListAdapter, syncServicePlaylist and the title and time setters. Buttons,
 * list taps and context-menu items send intents to AudioService or AudioCacheService. Shuffle and
 * repeat choices are copied into both the activity's and the service's playlists and stored in
 * shared preferences. onStart binds the services and registers the receivers, and onStop undoes
 * both, so receiver callbacks happen only between those two calls.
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

@SuppressWarnings("deprecation")
public class Radio44630 extends SherlockListActivity implements View.OnClickListener {


    /**
     * Filled in by the info loaders and saved in onSaveInstanceState so the info dialog can be
     * rebuilt after recreation; onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The running info loader, kept so onDestroy can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Theme id passed to the ThemeHelper
     */
    int themeId = -1;
    /**
     * The selected player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The item to last have information loaded about it
     */
    AudioItem trackInfoItem;

    /**
     * True if the activity is showing a dialog containing track information
     */
    boolean showingTrackInfo;

    /**
     * Used to display track info
     */
    private View trackInfoView;

    /**
     * Y-axis scroll position of the TrackInfo dialog's scrollview
     */
    int trackInfoScrollY;

    /**
     * The text currently shown on the track title textview
     */
    String statusText;

    /**
     * The audio playlist we're displaying
     */
    Playlist playlist;
    /**
     * The bound audio service
     */
    AudioService audioService;
    /**
     * Receives broadcasts from the audio service
     */
    private Radio44630$AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives broadcasts from the playlist manager service
     */
    private Radio44630$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives broadcasts from the SetRingtoneService
     */
    private Radio44630$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Started while playback is paused and stopped on Playing, Preparing or Stopped; the receivers
     * still null-check it even though it is assigned when the activity is constructed.
     */
    ProgressIndicator cacheListener = new ProgressIndicator(new RadioV3BlinkTask(this));

    /**
     * When this is null, download and local-delete actions fall back to starting AudioCacheService
     * with an intent; cancel and clear-cache actions need it to be bound.
     */
    AudioCacheService audioCacheService;
    PlaylistTask infoTask;

    /**
     * Reset in onStop after unbinding; onStart binds the cache service again only while this is
     * false.
     */
    boolean hasCache;

    /**
     * Added to a list position to get the playlist index in list clicks and in both context-menu
     * methods.
     */
    private int positionOffset;
    /**
     * List scroll state saved in onSaveInstanceState or taken from the restored bundle, then
     * applied once in onResume and cleared.
     */
    private Parcelable listState;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows it then. It survives recreation under "StartProgressWhenActionReady".
     */
    private boolean progressShowing;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu leaves
     * that item out.
     */
    private MenuItem refreshMenuItem;

    /**
     * Text view for showing the title of the current track.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    /**
     * Package-visible so the receivers can set its visibility; setCurrentTime looks it up on first
     * use.
     */
    TextView currentTimeView;
    boolean blinkVisible;
    /**
     * Nulled in onStop; the receiver's Stopped case looks it up again.
     */
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Handler used to post track info results on the main thread
     */
    private final Handler handler = new Handler();

    /**
     * Helper for showing toast notifications
     */
    private Toast toast = null;

    /**
     * The service connection used when binding to the audio service
     */
    private ServiceConnection audioServiceConnection = new RadioV3ServiceConnection(this);

    /**
     * Connection used for binding AudioCacheService in onStart and unbinding it in onStop.
     */
    private ServiceConnection playlistServiceConnection = new RadioV3CacheServiceConnection(this);
    /**
     * Flag to indicate whether the audio service is already bound to the activity.
     */
    boolean serviceBound = false;
    /**
     * Flag to indicate whether we've already called bindService().
     */
    private boolean bindRequested = false;

    /**
     * Set when an instance is retained for a configuration change, cleared in onPause.
     */
    private boolean isRetainingInstance;

    /**
     * True if we should show the "Set as ringtone" option for tracks
     */
    private boolean ringtoneEnabled = false;

    /**
     * True if we should show the "Set as notification" option for tracks
     */
    private boolean notificationEnabled = false;

    /**
     * True if we should show the "Set as alarm" option for tracks
     */
    private boolean alarmEnabled = false;

    /**
     * True if we should enable sharing on tracks
     */
    private boolean shareEnabled = true;

    /**
     * True if the share action provider is kept in the options menu.
     */
    private boolean shareProviderEnabled = false;

    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and survives
     * recreation.
     */
    private boolean needRefreshAction;
    boolean playRequested = false;
    /**
     * Whether Playlist.isExpandable reported the track arrays as expandable. It decides whether
     * the playlist is loaded through the manager or built in place, and whether onStop saves it.
     */
    private boolean playlistIsExpandable;

    /**
     * Creates a PlaylistAdapter on the first call and afterwards only gives the existing adapter
     * the new playlist. Then it restores the scroll position that savePlaybackState stored under
     * "listIndex" and "listTop", defaulting to row 0 at offset 0.
     */
    void updateListAdapter(ListView listView) {
        // A null list view skips both the adapter update and the scroll restore.
        if (listView == null)
            return;
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44630));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to Radio44630_playlist.json,
     * the same file onCreate loads and expandPlaylist saves to.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.SAVE",
                null, this, Radio44630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44630_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with the path, automatic expansion, the current playlist mode and repeat
     * OFF, but without adding tracks as onCreate's builder does. It sends this with the four
     * resource-array ids so the manager can fill it in. The result comes back as PLAYLIST_EXPANDED
     * and is saved, since SAVE_AFTER_EXPANDING is true.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.EXPAND", null,
                this, Radio44630_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist playlist = builder.setPath("Radio44630/radio_playlist_305041_253178_44630").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        // If the builder returns null, a toast is shown and the list is rebound to the existing
        // playlist; no spinner is started.
        if (playlist == null) {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
            return;
        }
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44630_track_files);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44630_track_titles);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44630_track_descriptions);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44630_track_types);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44630_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by PLAYLIST_EXPANDED, by ERROR_EXPANDING or by onStop.
        showRefreshProgress();
    }

    /**
     * Prefers the activity playlist's mode, then the bound service's, and falls back to SEQUENTIAL
     * when neither exists. The PLAYLIST_MODE preference written by setPlaylistMode is not
     * consulted here.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null)
            if (playlist != null)
                mode = playlist.getPlaylistMode();
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else
                mode = PlaylistMode.SEQUENTIAL;
        return mode;
    }

    private void showRefreshProgress() {
        // if refreshMenuItem is null, then we haven't been called to
        // perform onCreateOptionsMenu() yet, in which case we set
        // a flag which results in the refresh indicator being set correctly
        // when that method is called.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // Once the action view is attached, the pending flag is cleared so onCreateOptionsMenu
            // does not attach it a second time.
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Clears both the spinner and the pending flag, so a request made before the menu existed is
     * dropped as well.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressShowing = false;
    }

    private RadioCacheSyncTask progressHelper;

    static String getTag() {
        return "Radio44630";
    }

    /**
     * Matches the receiver's Paused case: the play button is shown and the indicator started.
     */
    final void showPausedState() {
        updatePlayButtons(false);
        if (cacheListener != null)
            cacheListener.start();
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches it to the
     * service's playlist; the receivers use this to ignore broadcasts about other playlists.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the state of the play/pause buttons and the track title/time line.
     */
    final void updatePlaybackUi() {
        // Nothing changes when the service is unbound or holds another playlist.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only set here when the view has not been looked up yet. playTrack
                // nulls trackTitleView so that the next call rewrites the title.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value goes through TimeFormat.
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                } else
                    setCurrentTime("0:00");
                // The first progress tick is posted 1000 ms later and only while the service is
                // playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else
                setCurrentTime("0:00");
            // updatePlayButtons checks isPlaylistPlaying again, so the pause button appears only
            // for this playlist.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Posted on currentTimeView by updatePlaybackUi.
     */
    Runnable progressUpdater = new RadioV3ProgressUpdater(this);

    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play first hands this activity's playlist to the service, so pressing play moves the
        // service onto this playlist even if another one was playing. The track index is the
        // playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves the track. Otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            // With no playlist at all, an error toast is shown.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(AdvanceMode.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
            // preference rather than the playlist's own mode.
            switch (savedRepeatMode()) {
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

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for TYPE_RINGTONE, that the device has a
     * phone radio. Each failure shows its own toast. Only when all checks pass is
     * SetRingtoneService started with the item, its folder and the type; its reply goes to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // An unknown ringtoneType throws IllegalArgumentException from getRingtoneTypeName
        // whenever a message is built.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a
                    // non-phone device, which blocks ringtones but still allows notification and
                    // alarm sounds.
                    boolean isPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                    if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to the display names used in the messages; any other
     * value throws.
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
     * Applies the mode to both the service and the activity playlist, then stores it as
     * REPEAT_MODE in the shared preferences file that savedRepeatMode reads. commit() writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
     * RepeatMode name.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Sets the mode on the activity playlist and, separately, on whatever playlist the service
     * holds, even when that is a different playlist. It then stores PLAYLIST_MODE, and a null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null)
            playlist.setPlaylistMode(mode);
        Playlist currentPlaylist;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        else
            currentPlaylist = null;
        if (currentPlaylist != null)
            currentPlaylist.setPlaylistMode(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reuses a single Toast instance and only updates its text, rather than creating a new toast
     * for every message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the layout and wires the buttons, restores the saved track-info and UI flags, and
     * then chooses how to get the playlist: ask the manager to load it, build it from resources,
     * or, when a load is already running, wait for its broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The controls stub is inflated with the radio_controls layout; if inflation gives no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Set up buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is found once and routed to onClick; a layout without the button simply
        // leaves it unwired.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // -1 means the theme has not been resolved yet, so a retained value is not looked up
        // again.
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeId);
        }

        ListView listView = getListView();
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means an info fetch was under way when the activity was
            // destroyed; together with showingTrackInfo, it sets the load request's max age to 0
            // below.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // When the manager is already loading, no new request is sent; the pending PLAYLIST_LOADED
        // broadcast supplies the playlist.
        if (!Radio44630_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio44630_track_types,
                    R.array.Radio44630_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is used normally; 0 is used while
                // track info is shown or being fetched.
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                else
                    maxAgeMillis = 0;
                Intent intent = new Intent(
                        "com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.action.LOAD",
                        null, this, Radio44630_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44630_playlist.json");
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // Create playlist
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // A non-expandable playlist is built straight from the four string arrays, so
                // there is no manager round trip and no refresh action.
                playlist = builder.setPath("Radio44630/radio_playlist_305041_253178_44630").addTracks(this, R.array.Radio44630_track_files, R.array.Radio44630_track_titles, R.array.Radio44630_track_descriptions, R.array.Radio44630_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                updateListAdapter(listView);
            }
        } else {
            // After a fresh start during a running load, expandability and the refresh flag are
            // recomputed; after recreation they came from the bundle instead.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio44630_track_types,
                        R.array.Radio44630_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If an expansion is still running, the spinner is shown again.
            if (Radio44630_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInterstitial(this);
        StartupHelper.init(this);
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads for the scroll position. The getting-info dialog is an
     * indeterminate ProgressDialog whose cancel goes to a CancelLoadingListener.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new ClickDismissListener2(this)).setOnCancelListener(new CancelDismissListener2(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelLoadingListener(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, it sets the title, or "no title", and shows artist, album, year,
     * shoutcast and description, each with its heading and divider, only when the value is
     * non-empty, hiding all three otherwise. For the progress dialog, it starts the loader that
     * fits the item: a stats fetch for live streams, asset metadata for bundled files, and a URL
     * load for the rest.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped unless the info flag is set and the dialog view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.no_title));
            }
            View artistHeading, artistLine;
            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View albumHeading, albumLine;
            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View yearHeading, yearLine;
            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View shoutcastHeading, shoutcastLine;
            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            View descriptionHeading, descriptionLine;
            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the dialog has laid out the
                    // new description text.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each loader is stored in loadTask so onDestroy can cancel it.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    this.trackInfoItem = item;
                    RadioV3StatsListener listener = new RadioV3StatsListener(this, item);
                    InfoFetchTask infoFetchTask = new InfoFetchTask(listener);
                    loadTask = infoFetchTask;
                    infoFetchTask.execute(item.getUri());
                } else {
                    this.trackInfoItem = item;
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        loadTask = metadataLoader;
                        AssetFileDescriptor afd;
                        try {
                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The folder is prefixed only when it is non-empty; for example,
                            // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            afd = getAssets().openFd(path);
                            metadataLoader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoLoadedRunnable(this, item));
                        }
                    } else {
                        UrlLoadTask audioLoaderTask = new UrlLoadTask(callback);
                        loadTask = audioLoaderTask;
                        audioLoaderTask.execute(item.getUri());
                    }
                }
            } else if (handler != null)
                handler.post(new TrackInfoErrorRunnable3(this));
        }
    }

    /**
     * Picks the share text in this order: the service's now-playing text, unless it is empty or
     * "no track", plus the item URI when shouldShareUri says so; otherwise the activity playlist's
     * current item through buildNowPlayingText; otherwise "listening to" plus the app name. The
     * service branch is taken whenever it has a current track, whichever playlist that comes from.
     */
    private Intent createShareIntent() {
        String sharedText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                sharedText = getString(R.string.listening_to) + " " + nowPlaying;
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                // The space is added only when text comes before the URI, so a URI on its own has
                // no leading space.
                if (sharedText.length() > 0)
                    sharedText += " ";
                sharedText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1)
            sharedText = buildNowPlayingText(playlist.getCurrentItem());
        if (sharedText.length() == 0) {
            String title = ThemeHelper.getAppName(this, themeId);
            sharedText = getString(R.string.listening_to) + " " + title;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        return shareIntent;
    }

    /**
     * Formats the string resource, then the title, then the present parts in parentheses, for
     * example title "T" with only year "1999" gives "<listening_to> T (1999)". When none of
     * artist, album or year is present, no parentheses are added, and the URI follows when
     * shouldShareUri says so. Without a title, the URI takes the title's place; a null item or an
     * empty URI gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowPlayingText = text + " " + title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.shouldShareUri())
                    nowPlayingText += " " + item.getUri();
            } else {
                String radioStreamTitle = item.getUri();
                if (radioStreamTitle != null && radioStreamTitle.length() > 0)
                    nowPlayingText = text + " " + item.getUri();
            }
        }
        return nowPlayingText;
    }

    /**
     * Inflates the menu in two passes: the radio menu, where share is kept only when
     * shareProviderEnabled, and then the default menu with refresh. The share provider's intent is
     * built once here, so it reflects the track playing when the menu was created.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                Intent intent = createShareIntent();
                provider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem is set here so a spinner requested earlier through progressShowing can
        // be attached now. Without a refresh action the field is nulled, so showRefreshProgress
        // only records the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to ThemeHelper and then to the superclass. The shuffle items leave
     * handled false, so they reach both as well, and the repeat items count as handled only when a
     * playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i2);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are stored before the expansion replaces
                // the playlist, so updateListAdapter can restore the scroll once PLAYLIST_EXPANDED
                // arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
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
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled)
            handled = ThemeHelper.handleOptionsItem(this, menuItem);
        if (!handled)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
    }

    /**
     * Each added item stores its action in the group id and its list position in the item id, and
     * onContextItemSelected decodes both. Track info (group 6) is added only for a non-null item,
     * and ringtone, notification, alarm and share depend on their flags. With no playlist or an
     * invalid index, no items are added.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + positionOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 goes straight to the superclass. Otherwise the item id plus positionOffset is the
     * playlist index, and the group id picks the action. Groups 11 to 19 are decoded here too,
     * while the menu built above adds only groups 1, 2, 3, 4 and 6.
     */
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        Intent intent;
        String errorMessage;
        switch (menuItem.getItemId()) {
            case -1:
                handled = super.onContextItemSelected(menuItem);
                break;
            default:
                int position = menuItem.getItemId() + positionOffset;
                switch (menuItem.getGroupId()) {
                    case 1: // Ringtone
                        handled = true;
                        // The flag is checked again, so a disabled action is still reported as
                        // handled but does nothing.
                        if (ringtoneEnabled)
                            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2: // Notification sound
                        handled = true;
                        if (notificationEnabled)
                            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3: // Alarm sound
                        handled = true;
                        if (alarmEnabled)
                            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                        break;
                    case 4: // Share
                        handled = true;
                        intent = null;
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    // Empty share text falls back to "listening to" plus the app
                                    // name, the same fallback createShareIntent uses.
                                    String sharedText = buildNowPlayingText(item);
                                    if (sharedText.length() == 0) {
                                        String title = ThemeHelper.getAppName(this, themeId);
                                        sharedText = getString(R.string.listening_to) + " " + title;
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorMessage = getString(R.string.error_no_attached_playlist);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 6: // Track info
                        handled = true;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                item.getType().isLiveStream();
                                // onPrepareDialog reads the stored item to pick its loader, and
                                // onSaveInstanceState saves it so a fetch in progress is noticed
                                // after recreation.
                                trackInfoItem = item;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    case 11: // Download and play
                        handled = true;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            // Only cacheable, non-live items are downloaded. A bound cache service
                            // is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // starts the service.
                            if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.getUri(), false, true);
                                } else {
                                    intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 12: // Download
                        handled = true;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.getUri(), false, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        handled = true;
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                                audioCacheService.cancelDownload(item.getUri());
                        }
                        break;
                    case 14: // Play
                        handled = true;
                        playTrack(position);
                        break;
                    case 15:
                        handled = true;
                        playTrack(position);
                        break;
                    case 16: // Pause
                        handled = true;
                        // Pause and stop apply only when the service plays this playlist and the
                        // position is its current index; auto-resume is turned off before the
                        // intent is sent.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent i3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i3);
                        }
                        break;
                    case 17: // Stop
                        handled = true;
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent i4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i4);
                        }
                        break;
                    case 18: // Clear the cached copy
                        handled = true;
                        boolean updateList = false;
                        if (audioService != null && playlist != null) {
                            // For the track now playing, the service's player is released before
                            // the cached copy is deleted. For any other track, deletion needs the
                            // bound cache service. The list is redrawn whenever either path ran.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null)
                                    audioCacheService.deleteItem(playlist.getEntry(position));
                                updateList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getEntry(position));
                                updateList = true;
                            }
                            if (updateList) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19: // Delete from local storage
                        handled = true;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Without a bound cache service, a DELETE intent carrying the item
                                // URI starts AudioCacheService instead.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(item.getUri());
                                } else {
                                    intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        handled = super.onContextItemSelected(menuItem);
                        break;
                }
                break;
        }
        return handled;
    }

    /**
     * Plays the clicked track.
     */
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Negative indexes are ignored; with an offset of 0, tapping position 2 plays playlist
        // index 2.
        int index = position + positionOffset;
        if (index >= 0)
            playTrack(index);
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Play the track at the specified position
     *
     * @param position Index of the track in the playlist
     */
    private void playTrack(int position) {
        // The current index is set before the service check, so a tap still moves the selection
        // when the service is not bound.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item is taken from the adapter at the same position, so adapter positions have to
        // match playlist indexes.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that updatePlaybackUi writes the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the UI is
            // not updated now; otherwise the UI is refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    void updatePlayButtons(boolean playing) {
        // The pause button shows only when the service is playing and holds this playlist; while
        // it plays another playlist, the play button is shown.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True if the cache service holds a local file for the given uri.
     */
    boolean isCached(String uri) {
        // False for a null or empty URI or an unbound cache service; otherwise true when the file
        // at the service's path for that URI exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the bound service while keeping the service's current track
        // selected. If the service holds a different object that isSamePlaylist matches, the
        // current index is carried over; if it holds an unrelated playlist, the method returns
        // without changing the service. The service's playback state is copied into the new
        // playlist, which is then set on the service and refreshed.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (currentPlaylist != newPlaylist) {
                    // A playlist that is not the same one ends the sync and leaves the service
                    // untouched.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // If the service playlist's index 3 points at the item the service is playing,
                    // 3 is kept. Otherwise the current item is searched for in the new playlist,
                    // first by item and then by URI, giving -1 when it is absent.
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                        } else
                            currentIndex = -1;
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Also runs when the service already holds this same object.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * statusText is saved across recreation and compared with "no track" by the receiver, so it is
     * updated even when the view is missing.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The view is looked up on first use, and again after anything nulls it.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    public Object onRetainNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * A call-back for when activity results come in to the activity.
     *
     * @param requestCode The code passed into startActivityForResult().
     * @param resultCode  The result code from the started activity.
     * @param data        The intent returned by the started activity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service once, binds the cache service while hasCache is false, registers any
     * receiver that is not registered yet, and then refreshes the UI. The player type is reread
     * from preferences on every start.
     */
    protected void onStart() {
        super.onStart();
        AdManager.isEnabled();
        ThemeHelper.applyTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bindService call while a bind is pending; onStop clears it
        // together with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!hasCache) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44630$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio44630$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44630.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44630$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Broadcasts sent while the receivers were unregistered are not delivered, so the UI is
        // rebuilt from the service's current state.
        updatePlaybackUi();
    }

    /**
     * The scroll position and player state are saved on every pause so updateListAdapter can
     * restore them.
     */
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();
        savePlaybackState();
        isRetainingInstance = false;
    }

    /**
     * Stores the first visible row and its top offset, so a row 5 sitting 20 px above the list top
     * gives listIndex 5 and listTop -20, which setSelectionFromTop reads back. When a playlist
     * exists, it also stores the player state name and the current index.
     */
    private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.isLoaded();
        }
    }

    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the live scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AdManager.onActivityResumed(this);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Kept for onResume rather than applied here.
        listState = savedInstanceState.getParcelable("listState");
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also cached in the field, so a resume after saving restores the same state.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync helper,
     * unbinds both services and unregisters all three receivers. It then drops the view references
     * that the receivers and setters look up again, and hideRefreshProgress also clears any
     * pending spinner flag.
     */
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio44630_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (progressHelper != null) {
            progressHelper.cancel(true);
            progressHelper = null;
        }
        // Unbinding happens only while bound, and bindRequested is reset so onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (hasCache) {
            unbindService(playlistServiceConnection);
            hasCache = false;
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
        // Nulled so setTrackTitle and the receiver's Stopped case look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AdManager.onStop();
    }

    /**
     * Cancels any running track-info loader, then drops the stored item and the service reference
     * and clears both drawables of the album art view.
     */
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();
        AudioService tempService = audioService;
        // Cancel the track info task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

}
