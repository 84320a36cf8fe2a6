/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a bound audio
 * service and an audio cache service. onCreate either asks the playlist manager service to load a
 * saved playlist, or builds one from bundled resource arrays. onStart binds both services and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. Playback commands reach the service as start-service intents, while
 * the receivers push state, position and title back into the views. Playlist and repeat modes are
 * kept in shared preferences and applied to both the activity's playlist and the service.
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
 * The receivers in this package reach its package-private fields and final helper methods
 * directly, so those members form the surface they depend on.
 */
public class Radio44617 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Preference key for the index of the first visible list item.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Preference key for the pixel offset of the first visible list item.
     */
    private static final String PREF_LIST_TOP = "listTop";
    /**
     * Index used to look up this activity's theme and title.
     */
    int listeningIndex = -1;

    /**
     * Type of audio player to use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list.
     */
    Playlist playlist;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask4 expandTask;
    PlaylistTask currentPlaylistAdapter;
    /**
     * Created by showStatusToast on first use and then reused, so each later message replaces the
     * text of the same toast.
     */
    private Toast statusToast = null;

    /**
     * serviceConnected and bindRequested together guard the audio service bind in onStart: a bind
     * is requested only when neither is set, so a pending bind is not repeated. onStop clears both
     * after unbinding, and playTrack sets bindRequested when it binds on its own.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu items and their
     * handlers. With the initial values only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * While false, onCreateOptionsMenu removes the share item from the action bar menu.
     */
    private boolean shareProviderEnabled = false;

    boolean downloadAllowed = false;

    // progress indicator resources
    private final Handler handler = new Handler();
    /**
     * Runs the blink runnable. The receivers start it only for a paused playlist and stop it on
     * Preparing, Stopped and Playing.
     */
    ProgressIndicator progressPoller = new ProgressIndicator(new BlinkRunnable44617(this));
    /**
     * Posted on the time view one second after updateNowPlaying finds the service playing.
     */
    Runnable positionUpdater = new ProgressUpdater44617(this);

    /**
     * The last text given to setTrackTitle, recorded even when no title view exists. It is saved
     * in the instance state and compared with the no_track string before the title is cleared.
     */
    String statusText;

    /**
     * Service for playing audio.
     */
    AudioService audioService;
    /**
     * Guards the cache-service bind in onStart and the unbind in onStop, which clears it.
     */
    boolean serviceBound;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection44617(this);

    /**
     * Service for caching audio files.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection44617(this);

    // progress indicator views
    TextView timeCurrentView;
    /**
     * Set to null in onStop. The state receiver looks it up again only for a Stopped broadcast,
     * and other paths skip a null bar.
     */
    SeekBar seekBar;
    /**
     * Cached title view. onStop and playTrack set it to null so that setTrackTitle looks it up
     * again, and updateNowPlaying writes the title only while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * View for track info, when showing.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog (id 2). Each is written to the instance state and read
     * back, so a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, taken from its scroll view when the state is saved while
     * the dialog shows.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. When it survives in the saved state, onCreate treats
     * an info request as pending and sends a zero maximum age with the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled in onDestroy.
     */
    TrackInfoTask currentTask;

    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from the playlist manager. It makes onCreate load rather than
     * build, and decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * shows the spinner when it is set, and showRefreshProgress clears it once the item exists.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;

    // parcelable objects for retaining configuration on rotation
    private boolean retainingConfig;
    /**
     * List state captured in onSaveInstanceState and applied once in the next onResume of the same
     * instance.
     */
    private Parcelable listState;
    /**
     * Added to every list position to get the playlist index, in clicks and in both context-menu
     * methods.
     */
    private int listOffset;

    private ImageView albumArtView;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set to null in onStop, so none is registered twice.
     */
    private Radio44617$AudioServiceReceiver audioServiceReceiver;

    private Radio44617$SetRingtoneReceiver ringtoneReceiver;
    private Radio44617$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The repeat mode handed to the service along with the playlist: the playlist's own, or off
     * while there is none.
     */
    final RepeatMode currentRepeatMode() {
        // Unlike savedRepeatMode, this reads the in-memory playlist rather than the preferences.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    /**
     * Shows the paused state when the service is found paused on this playlist: the play button
     * and the blinking time.
     */
    final void showPausedState() {
        // Passing false shows the play button and hides pause whatever playlist the service holds.
        updatePlayPauseButtons(false);
        if (progressPoller != null) {
            progressPoller.start();
        }
    }

    /**
     * Clears the task reference and the item without cancelling the task, so a later state save
     * records no pending info request.
     */
    final void resetTrackInfo() {
        currentTask = null;
        trackInfoItem = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The controls come from a view stub inflated with the radio_controls layout. NO_ID as the
        // inflated id keeps the layout's own ids, so the play, pause and stop buttons can then be
        // found by id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View expanded = stub.inflate();
            if (expanded == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached, and gets this activity as its click
        // listener; onClick dispatches on the view id.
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

        // -1 marks the theme index as unset. It is then taken from ThemeHelper and applied to the
        // action bar here and again in onStart.
        if (listeningIndex == -1) {
            listeningIndex = ThemeHelper.getThemeId(this);
        }

        // Apply the theme to the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, listeningIndex);
        }

        // Register the listview for context menu operations
        ListView lv = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(lv);

        // True when a track info request was in flight at the last save. Together with
        // showingTrackInfo it forces a zero maximum age for the playlist load below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title goes through setTrackTitle, which stores the title back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request, the refresh-item flag and expandability come back, so the menu
            // matches the state before recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If a playlist manager operation was in process, that will be handled later when handling the
        // broadcast messages it returns.
        if (!Radio44617_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio44617_track_types, R.array.Radio44617_track_files);

            // An expandable playlist is loaded from its saved file by the playlist manager. The
            // answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by the
            // receiver that onStart registers.
            if (playlistExpandable) {
                // Check for updated playlist.
                needRefreshAction = true;
                // The maximum age sent with the load is 0 when a track info dialog was showing or
                // pending. Otherwise it is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = 0;
                // Only check if the dialogs are not being shown.
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    // Only check once a day.
                    maxAgeMillis = 24 * 60 * 60 * 1000; // milliseconds in a day
                }
                Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.LOAD",
                        null, this, Radio44617_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44617_playlist.json");
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            } else {
                // Build the playlist from the bundled resources.
                String playlistFolder = "Radio44617/radio_playlist_305041_253178_44617";
                // The bundled playlist gets repeat OFF rather than the saved repeat mode. Its
                // playlist mode comes from currentPlaylistMode, which on a first create (no
                // playlist, no service) gives SEQUENTIAL.
                playlist = new PlaylistBuilder(this).setPath(playlistFolder)
                        .addTracks(this, R.array.Radio44617_track_files,
                                R.array.Radio44617_track_titles,
                                R.array.Radio44617_track_descriptions,
                                R.array.Radio44617_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(currentPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(this.getClass().getName())
                        .build();
                // Creates the list adapter for the new playlist and scrolls to the saved position.
                restoreListPosition(lv);
            }
        } else {
            // While the manager is still busy, the playlist stays unset until its broadcast
            // arrives. Expandability is recomputed only on a fresh start, since a recreated
            // activity took it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44617_track_types,
                        R.array.Radio44617_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or marks it as pending until the menu
            // exists.
            if (Radio44617_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);

        StartupHelper.init(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then dropped, so a later resume keeps the user's scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdManager.onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();

        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyTheme(actionBar, listeningIndex);

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is skipped while connected or while an earlier request is pending. The start
        // intent also carries a PLAYER_TYPE extra.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start while serviceBound is false.
        if (!serviceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The receiver listens for the service's state, title, position, track and error
            // broadcasts in the default category.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44617$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio44617$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44617$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // audioService is cleared only in onDestroy, so after a restart this can show the previous
        // connection's state before the new bind completes. On a first start it does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();

        super.onPause();
        // The scroll position and playlist state are stored on every pause, so restoreListPosition
        // can return to them later.
        saveListPosition();
        // Cleared on every pause; onRetainNonConfigurationInstance sets it.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isLoaded();
        }
    }

    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to a file, unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && (!Radio44617_PlaylistManager.isSavingOrExpanding(this))) {
            // Saving is skipped for a bundled playlist and while the manager is saving or
            // expanding.
            savePlaylist();
        }

        // Stop the expand task
        if (expandTask != null) {
            // Cancellation is requested with interruption.
            expandTask.cancel(true);
            expandTask = null;
        }

        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (serviceBound) {
            unbindService(cacheServiceConnection);
            serviceBound = false;
        }

        // Receivers are registered in onStart and removed here, so broadcasts sent while the
        // activity is stopped do not reach it.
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

        // Cached views are dropped; setTrackTitle and the Stopped branch of the state receiver
        // look them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spinner request.
        hideRefreshProgress();

        AdManager.onStop();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state goes into the field as well as the bundle, and onResume applies the field
        // if this instance resumes.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The pending info item is written only when set. On restore, its presence is what marks
        // an info request as pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the dialog shows. Otherwise no offset is
        // written and onCreate falls back to 0.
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
        // The saved keys pair with the ones onCreate reads; refreshInProgress is stored as
        // StartProgressWhenActionReady.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flags that the activity is being kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Creates a PlaylistAdapter on the first call, and otherwise swaps the playlist into the
     * existing adapter. It then scrolls the activity's list to the index and pixel offset saved by
     * saveListPosition, using 0 and 0 when none were saved. A null list view skips everything.
     */
    void restoreListPosition(ListView lv) {
        // Set up the list again
        if (lv != null) {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null) {
                listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44617);
                setListAdapter(listAdapter);
            } else {
                // The cast requires any existing adapter to be a PlaylistAdapter.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int idx  = pref.getInt(PREF_LIST_INDEX, 0);
                int top = pref.getInt(PREF_LIST_TOP, 0);
                getListView().setSelectionFromTop(idx, top);
            }
        }
    }

    /**
     * Returns true if the audio at the given URI has been cached to a file.
     */
    boolean isCached(String uri) {
        // Checks for a file at the path the cache service maps the URI to. A missing cache
        // service, or a null or empty URI, gives false before any file is checked.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    void attachPlaylistToService(Playlist newPlaylist) {
        // Gives newPlaylist to the service and, where possible, keeps the service's current track
        // selected. If the service holds a playlist from a different source, the method returns
        // without replacing it.
        if (audioService != null && newPlaylist != null) {
            // Example: the service holds a matching playlist whose current index 3 no longer
            // points at the service's current item. That item is searched in the new playlist with
            // indexOf, then by URI; if found at 5, then 5 becomes the new current index. When
            // neither search finds it, the index is set only if isValidIndex accepts it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is by identity with newPlaylist. The receivers pass the activity's
                // playlist field.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look the service's current track up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied only when the service already held a
                // playlist, including when it holds newPlaylist itself.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // A service with no playlist receives newPlaylist unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, then stores its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences with a synchronous commit. The toast
     * appears only for non-empty text, so menu calls that pass null change the mode silently.
     */
    private void setPlaylistMode(PlaylistMode newValue, String statusText) {
        if (playlist != null) {
            playlist.setPlaylistMode(newValue);
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(newValue);
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0)) {
            showStatusToast(statusText);
        }
    }

    /**
     * Follows the same pattern for repeat mode, except that the service is told directly rather
     * than through its playlist. The name goes under REPEAT_MODE, which savedRepeatMode and the
     * repeat toggle read back.
     */
    private void setRepeatMode(RepeatMode newMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0)) {
            showStatusToast(statusText);
        }
    }

    /**
     * Reads REPEAT_MODE and defaults to the name of OFF. valueOf throws IllegalArgumentException
     * for a stored value that names no constant; setRepeatMode writes only constant names.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showStatusToast(String statusText) {
        if ((statusText != null) && (statusText.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Builds the action bar menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the ActionBar menu
        MenuInflater inflater = getSupportMenuInflater();
        // The radio menu is inflated first and the default menu after it, so the share item is
        // removed or configured before the default items are added.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the provider enabled, the share intent is built once here, from the track playing
        // when the menu is created.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev253178.app305041.R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(com.mivorio.dev253178.app305041.R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept only when the refresh action is wanted, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            // Without the item, showRefreshProgress can only record the request.
            refreshItem = null;
            // Hide the refresh option
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AdManager.onPause();

        super.onDestroy();
        AudioService service = audioService;
        // Stop the metadata download if the activity is destroyed
        if (currentTask != null) {
            // The info fetch is cancelled with interruption. The service reference and album art
            // are dropped here, not in onStop.
            currentTask.cancel(true);
            currentTask = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that leave handled false, such as the two shuffle items, still pass the item on to
        // ThemeHelper and then the superclass.
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // The repeat items act only with a playlist; without one they also fall through.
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

            case R.id.refresh:
                // Expand the playlist
                saveListPosition();
                // The scroll position was saved first, so restoreListPosition can return to it
                // when the expanded playlist arrives.
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                // The no-current-track message is shown whether or not a playlist exists.
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a start intent carrying its own stop action.
                    // With no service the item is still reported as handled.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share intent is built fresh at the time of selection.
                startActivity(createShareIntent());
                handled = true;
                break;

        }

        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the trackInfo fields. Each section (artist, album, year,
        // shoutcast, description) hides its heading, divider and text when its value is null or
        // empty, and shows them with the text otherwise.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title falls back to the no_title string instead of hiding the
                        // row.
                        titleText.setText(getString(R.string.no_title));
                    }
                }
                View line = trackInfoView.findViewById(R.id.artist_heading);
                View lineDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                line = trackInfoView.findViewById(R.id.album_heading);
                lineDivider = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                line = trackInfoView.findViewById(R.id.year_heading);
                lineDivider = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                line = trackInfoView.findViewById(R.id.description_heading);
                lineDivider = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // Scroll to where the user was
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Restoring the scroll is queued on the scroll view, and only when a
                        // description is shown.
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionRunnable44617(this, scrollView));
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Start a task to get the info for the selected item
            AudioItem item = trackInfoItem;
            // Dialog 3 starts the fetch for trackInfoItem. Live streams go to InfoFetchTask with
            // the URI, assets to MetadataLoader with an asset file descriptor, and other items to
            // UrlLoadTask with the URI. Each task is kept in currentTask so onDestroy can cancel
            // it. With no item, an error runnable is posted instead.
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // Get the stream metadata
                    StreamInfoCallback44617 callback = new StreamInfoCallback44617(this, item);
                    trackInfoItem = item;
                    InfoFetchTask urlTask = new InfoFetchTask(callback);
                    currentTask = urlTask;
                    urlTask.execute(item.getUri());
                } else {
                    // Start a metadata download task and bring up the dialog
                    TrackInfoCallback44617 callback = new TrackInfoCallback44617(this, item);
                    trackInfoItem = item;
                    if (item.isAsset()) {
                        MetadataLoader metadataTask = new MetadataLoader(callback);
                        currentTask = metadataTask;
                        try {
                            String audioFileName = item.getUri();
                            String playlistFolder = playlist != null ? playlist.getFolder() : null;
                            // A non-empty playlist folder prefixes the asset name; for example,
                            // folder "f" and URI "a.mp3" open "f/a.mp3".
                            if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                audioFileName = playlistFolder + "/" + audioFileName;
                            }
                            metadataTask.execute(getAssets().openFd(audioFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable44617(this, item));
                            }
                        }
                    } else {
                        UrlLoadTask urlTask = new UrlLoadTask(callback);
                        currentTask = urlTask;
                        urlTask.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable44617(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // Dialog 0 comes from DialogFactory, 2 is the track info dialog and 3 the fetch progress
        // dialog; other ids go to the superclass.
        switch (dialogId) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                // Inflate the XML
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads
                // the scroll offset from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the dialog
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoDialogBuilder.setView(trackInfoView);
                trackInfoDialogBuilder.setPositiveButton(R.string.ok, new DialogClickListener44617(this));
                trackInfoDialogBuilder.setOnCancelListener(new DialogCancelListener44617(this));
                dialog = trackInfoDialogBuilder.create();
                break;

            case 3:
                // Show a progress dialog that will be dismissed after the task that downloads the metadata completes
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new CancelTaskDialogListener44617(this));
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Add the menu items
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Item ids carry the row's list position and group ids carry the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected adds listOffset
        // again. An invalid index adds no header and no items.
        int playlistIndex = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(playlistIndex)) {
                AudioItem item = playlist.getItem(playlistIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item gets the generic header and no info entry, but the other allowed
                    // actions are still added.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // The item id is the list position; -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case 6:
                    // Show the track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            trackInfoItem = audioItem;
                            // Showing dialog 3 makes onPrepareDialog start the info fetch for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 1:
                    if (ringtoneAllowed) {
                        // Groups 1, 2 and 3 map to ringtone types 1, 2 and 4, the same codes
                        // ringtoneTypeName accepts.
                        setAsRingtone(index, 1);
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        setAsRingtone(index, 2);
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        setAsRingtone(index, 4);
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // An item with no usable title or URI gives empty text, which is
                                // replaced by the listening-to text with the app name.
                                String statusText = buildNowPlayingText(audioItem);
                                if (statusText.length() == 0) {
                                    String theme = ThemeHelper.getAppName(this, listeningIndex);
                                    statusText = getString(R.string.listening_to) + " " + theme;
                                }
                                shareIntent  = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Groups 11 and 12 download only cacheable items that are not live
                        // streams, and differ only in the autoplay flag. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts it.
                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.getType().isLiveStream())) {
                            String cacheFilename = audioItem.getUri();
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheFilename, false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null,
                                        this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", cacheFilename);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.getType().isLiveStream())) {
                            String cacheFilename = audioItem.getUri();
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheFilename, false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null,
                                        this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", cacheFilename);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // Groups 14 and 15 both start the row's track.
                    playTrack(index);
                    handled = true;
                    break;

                case 15:
                    playTrack(index);
                    handled = true;
                    break;

                case 16:
                    // Pause the currently playing track
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track. Auto-resume is switched off before the intent is
                        // sent.
                        if (isPlayingPlaylist()) {
                            if ((playlist != null) && (playlist.isCurrentIndex(index))) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // Stop the currently playing track
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if ((playlist != null) && (playlist.isCurrentIndex(index))) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.getUri();
                            // Deletion goes straight to a bound cache service, and otherwise
                            // through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(fromUri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null,
                                        this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", fromUri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Releases the player if this row is the current track, and deletes the row's
                // cached entry. The list is refreshed only if something changed.
                case 18:
                    // Needs both the audio service and the playlist. With no cache service, a row
                    // other than the current track changes nothing and the list is not redrawn.
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getEntry(index));
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlist.getEntry(index));
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Translate the list index to the playlist index
        int index = position + listOffset;

        // Play the selected track.
        if (index >= 0) {
            // A negative playlist index is ignored, but the superclass is still called.
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Listener for the player control buttons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index. With no playlist the index is 0, and a playlist with no current track
            // sends its -1 unchanged.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play the current track
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent as start intents carrying the service's own actions, and
                // do nothing without a service.
                if (audioService != null) {
                    // Pause the currently playing track
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop the currently playing track
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Play the previous track
                if (isPlayingPlaylist()) {
                    // When the service plays this playlist, previous and next go to the service;
                    // isPlayingPlaylist already proved audioService non-null. Otherwise only the
                    // playlist's current index moves and the list is redrawn, without starting
                    // playback.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        ListAdapter listAdapter = getListAdapter();
                        BaseAdapter baseAdapter = (BaseAdapter)listAdapter;
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Play the next track
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance mode for a user-requested step.
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        ListAdapter listAdapter = getListAdapter();
                        BaseAdapter baseAdapter = (BaseAdapter)listAdapter;
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggle shuffle
                if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    // Shuffle toggles against currentPlaylistMode: SEQUENTIAL becomes SHUFFLE, and
                    // any other mode becomes SEQUENTIAL.
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Toggle repeat
                RepeatMode newMode = savedRepeatMode();
                // Repeat cycles by the saved preference, not the playlist: OFF, then ONE_TRACK,
                // then ALL_TRACKS, then back to OFF, each with a toast.
                switch (newMode) {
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
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Saves the position of the list and the playlist state to the preferences.
     */
    private void saveListPosition() {
        // Stores the first visible row's index and its top pixel offset, with 0 as the offset when
        // the list has no children. The playlist's player state name and current index go into the
        // same preferences, with a synchronous commit.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, index);
                editor.putInt(PREF_LIST_TOP, top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a service holding another instance of
     * the same playlist counts. A null service or playlist gives false.
     */
    final boolean isPlayingPlaylist() {
        // See if the audio service is playing this playlist
        boolean playingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playingPlaylist = true;
            }
        }
        return playingPlaylist;
    }

    final void updateNowPlaying() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            // Show the title and position of the current track
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when no title view is cached, so a
                // cached title is not overwritten here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows 0:00. A service without a current track also shows 0:00
                // and schedules no updater.
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The position updater is scheduled one second ahead only while playing,
                        // and only once the time view exists.
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow isPlaying even when there is no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * With visible true, pause shows and play hides only if the service plays this playlist.
     * Visible false, or another playlist in the service, shows play and hides pause. Missing
     * buttons are looked up first and skipped when absent.
     */
    final void updatePlayPauseButtons(boolean visible) {
        boolean playingPlaylist = false;
        if (visible) {
            playingPlaylist = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL.
     */
    final PlaylistMode currentPlaylistMode() {
        PlaylistMode pm = null;
        if (pm == null) {
            if (playlist != null) {
                pm = playlist.getPlaylistMode();
            } else if (audioService != null) {
                pm = audioService.getPlaylistMode();
            } else {
                pm = PlaylistMode.SEQUENTIAL;
            }
        }
        return pm;
    }

    /**
     * Sends an EXPAND request carrying a playlist built with only the folder path and modes, plus
     * the resource array ids for files, titles, descriptions and types, the file name and a
     * save-after flag. The spinner shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
     * onStop hides it. Repeat is OFF here and is replaced by the saved mode when the result
     * arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.EXPAND", null,
                this, Radio44617_PlaylistManager.class);

        Playlist fileList = new PlaylistBuilder(this)
                .setPath("Radio44617/radio_playlist_305041_253178_44617")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
        if (fileList != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", fileList);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44617_track_files);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44617_track_titles);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44617_track_descriptions);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44617_track_types);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44617_playlist.json");
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        } else {
            // If the builder yields no playlist, a toast reports it and the list is rebound to the
            // current playlist.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            restoreListPosition(getListView());
        }
    }

    /**
     * Sends a SAVE request for the current playlist field, null included, under the same file name
     * the load and expand requests use.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44617.PlaylistManager.action.SAVE", null,
                this, Radio44617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44617_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The time view is looked up lazily, and writes are skipped while it is missing.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Accepts only the codes 1, 2 and 4 that setAsRingtone's callers pass; any other code throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        // The name of the type of ringtone that was set.
        String typeName;
        // Get the name of the ringtone type to tell the user what worked or what failed
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and for type 1 a device with a phone radio. Each failure shows its own toast.
     * Notification and alarm sounds are still allowed without a phone, and a missing
     * TelephonyManager is treated as a phone.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Do we have access to external storage (the SD card)?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Find the item
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.getType().isLiveStream()) {
                        // Can't set live streams as ringtones
                        String toastString = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    } else {
                        boolean allowStartService = true;
                        // See if the device has a phone
                        TelephonyManager tman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        boolean onPhone = true;
                        if (tman != null) {
                            onPhone = (tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if (!onPhone && ringtoneType == 1) {
                            // No phone, so a ringtone can't be set.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            allowStartService = false;
                        }

                        // Start the intent service to set the ringtone
                        if (allowStartService) {
                            // The service gets the item, the playlist folder and the type code;
                            // its reply arrives as a broadcast to the ringtone receiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            setRingtoneIntent.putExtra(
                                    "com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            setRingtoneIntent.putExtra(
                                    "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show an alert
            String toastString = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the "listening to" text for the given item from its title, artist, album and year,
     * or from its file name if it has no title.
     */
    private String buildNowPlayingText(AudioItem currentAudioItem) {
        // Example: title "Song", artist "A", no album and year "1999" give the listening-to text
        // plus " Song (A, 1999)". With only an album, the result is " Song (album)". Live streams
        // get their URI appended after a space. Without a title the URI is used alone. A null
        // item, or a titleless item with no URI, gives an empty string.
        String nowPlayingText = "";
        if (currentAudioItem != null) {
            String listeningToString = getString(R.string.listening_to);

            // Default to the title
            String title = currentAudioItem.getTitle();
            if ((title != null) && (title.length() > 0)) {
                // See what other data we have to show about the track
                nowPlayingText = listeningToString + " " + title;
                String artist = currentAudioItem.getArtist();
                String album = currentAudioItem.getAlbum();
                String year = currentAudioItem.getYear();
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Is it a live stream?
                if (currentAudioItem.getType().isLiveStream()) {
                    // Append the name of the stream to the string
                    String streamName = currentAudioItem.getUri();
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += streamName;
                }
            } else {
                // No title. Use the file name.
                String trackFileName = currentAudioItem.getUri();
                if ((trackFileName != null) && (trackFileName.length() > 0)) {
                    nowPlayingText = listeningToString + " " + currentAudioItem.getUri();
                }
            }
        }
        return nowPlayingText;
    }


    /**
     * Builds a share intent from the audio service's current track, or else from the playlist.
     */
    private Intent createShareIntent() {
        // A service track takes precedence: its now-playing text (unless it equals no_track), plus
        // the stream URI for live streams. Otherwise the playlist's current item is described by
        // buildNowPlayingText. When no text results, the app name from ThemeHelper is used.
        String statusText = "";
        // See if the audio service has a track
        if (audioService != null && audioService.hasCurrentTrack()) {
            String currentTitle = audioService.getNowPlayingText();
            // Is there a title?
            if ((currentTitle != null) && (currentTitle.length() > 0)
                    && (!currentTitle.equals(getString(R.string.no_track)))) {
                statusText = getString(R.string.listening_to) + " " + currentTitle;
            }

            AudioItem track = audioService.getCurrentItem();

            // Is it a live stream?
            if (track != null && track.getType().isLiveStream()) {
                // Append the name of the stream to the string
                String streamName = track.getUri();
                if (statusText.length() > 0) {
                    statusText += " ";
                }
                statusText += streamName;
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem currentTrack = playlist.getCurrentItem();
            statusText = buildNowPlayingText(currentTrack);
        }
        if (statusText.length() == 0) {
            String theme = ThemeHelper.getAppName(this, listeningIndex);
            statusText = getString(R.string.listening_to) + " " + theme;
        }

        Intent shareIntent  = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
        return shareIntent;
    }

    /**
     * Start playing the selected track.
     */
    private void playTrack(int position) {
        // The playlist's current index is set even without a service. Playback starts only when
        // the adapter has an item at that position and the service exists.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        ListAdapter listAdapter = getListAdapter();
        AudioItem audioItem = (AudioItem) listAdapter.getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Dropping the cached title view lets the next setTrackTitle find it again.
            trackTitleView = null;

            // Without a connection the play intent is also used to bind; otherwise the now-playing
            // display is refreshed at once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Set the text of the track title view for the current track.
     */
    void setTrackTitle(String trackTitle) {
        // statusText is set before the view lookup, so it keeps the title even when the view is
        // missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * With the menu item present, the spinner shows at once and the pending flag is cleared.
     * Without it, the flag makes onCreateOptionsMenu show the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * The pending flag is cleared in either case, so a spinner requested before the menu existed
     * is not shown afterwards.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshInProgress = false;
    }
}
