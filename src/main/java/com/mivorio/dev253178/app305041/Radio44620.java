/*
 * Runs the radio playlist screen: a list of tracks with play, pause and stop controls, backed by
 * AudioService for playback and AudioCacheService for cached files. The playlist is either built
 * in onCreate from resource arrays or requested from the Radio44620_PlaylistManager service, whose
 * load, expand and save replies come back through Radio44620$PlaylistManagerReceiver. onStart
 * binds both services and registers three receivers, and onStop undoes all of it, so playback
 * broadcasts reach the screen only while it is started. Playback commands go out as intents to the
 * service's class, while the title, time and buttons are redrawn by refreshPlaybackUi() and the
 * receivers. Track details for the info dialog are fetched by a task started from onPrepareDialog
 * and kept in the trackInfo fields across recreation.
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

public class Radio44620 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids shared by showDialog(), onCreateDialog() and onPrepareDialog().
     */
    private static final int LOADING_AUDIO = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int SPLASH_DIALOG = 0;
    /**
     * Scroll offset of the info dialog; it is saved in onSaveInstanceState only while that dialog
     * is showing and restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as "GettingTrackInfo", and when restored
     * it makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the info dialog; onDestroy cancels it.
     */
    TrackInfoTask loadTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Copy of the last title given to setTrackTitle(). It is kept so the title survives recreation
     * and so the receivers can tell whether the title is the no-track message.
     */
    String statusText;
    private CacheStateSyncTask44620 refreshTask;
    /**
     * Added to list positions to get playlist indexes. Nothing in this class assigns it, so it
     * stays 0 and a row's position equals its track index.
     */
    private int listOffset;
    Playlist playlist;
    PlaylistTask playlistTask;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * shows it later.
     */
    private boolean refreshInProgress;
    /**
     * -1 marks the theme id as not yet resolved; onCreate resolves it.
     */
    int themeColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * serviceBound and bindingPending together keep onStart from binding twice; onStop clears both
     * when it unbinds.
     */
    boolean serviceBound = false;
    /**
     * onStart binds the cache service only while this is false, and onStop unbinds only while it
     * is true.
     */
    boolean pendingFlag;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean bindingPending = false;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    private Parcelable listState;
    /**
     * Context-menu switches: only the share entry is offered. shareAvailable being false removes
     * the share item from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAvailable = false;
    boolean resultPending = false;
    /**
     * Created with the activity on the main thread, so the runnables onPrepareDialog posts run
     * after that method returns.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioServiceConnection = new AudioServiceConnection5(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection7(this);
    private Radio44620$AudioServiceReceiver audioServiceReceiver;
    private Radio44620$SetRingtoneReceiver setRingtoneReceiver;
    private Radio44620$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started when playback is paused and stopped on the other state changes the receiver handles.
     */
    ProgressIndicator progressTimer = new ProgressIndicator(new BlinkRunnable6(this));
    /**
     * Posted once, one second after refreshPlaybackUi runs while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable2(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Replaces the stub with the radio controls layout; with NO_ID the inflated view keeps its
        // own id instead of taking one from the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            //  Check that inflation succeeded.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three buttons route to onClick(), which dispatches on the view id.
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

        // The resolved theme id is applied to the action bar here and again in onStart.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeColor);
        }

        ListView listview = getListView();
        // Enables the long-press menu built in onCreateContextMenu().
        registerForContextMenu(listview);

        // Set when an info request survived recreation; it shortens the playlist max age to 0
        // below.
        boolean needBackgroundPlaylistLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needBackgroundPlaylistLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is pushed to the title view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver; otherwise the playlist is built now from the resource
        // arrays and bound.
        if (!Radio44620_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44620_track_types, R.array.Radio44620_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs;
                // The max age is 0 when the info dialog was showing or an info request was
                // pending, and 86,400,000 ms (24 hours) otherwise.
                if (showingTrackInfo || needBackgroundPlaylistLoad) {
                    maxAgeMillisecs = 0;
                }
                else {
                    maxAgeMillisecs = 86400000;
                }
                Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.LOAD", null, this, Radio44620_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44620_playlist.json");
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            }
            else {
                // Built with repeat OFF and the current playlist mode, which is SEQUENTIAL on a
                // fresh instance because neither a playlist nor a service reference exists yet.
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44620/radio_playlist_305041_253178_44620")
                        .addTracks(this, R.array.Radio44620_track_files, R.array.Radio44620_track_titles, R.array.Radio44620_track_descriptions, R.array.Radio44620_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                bindListAdapter(listview);
            }
        }
        else {
            // The manager is already busy, so no request is sent. The expandable flags are
            // recomputed only on a first start; a restored state keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44620_track_types, R.array.Radio44620_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before recreation gets its spinner back, which shows
            // once the menu exists.
            if (Radio44620_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);

        Tracker.start(this);

    }

    /**
     * Builds each dialog once per id. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case SPLASH_DIALOG:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new RadioDialogClickListener44620(this))
                        .setOnCancelListener(new RadioDialogCancelListener44620(this))
                        .create();
            }
            break;
            // The loading dialog is indeterminate, and its cancel listener handles a user cancel.
            case LOADING_AUDIO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new RadioTaskCancelListener44620(this));
                dialog = progDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The first call creates the adapter, and later calls give the existing adapter the new
     * playlist. The scroll position saved by savePlaybackState is then reapplied, defaulting to
     * the top (index 0, offset 0). A null list view skips everything.
     */
    void bindListAdapter(ListView listview) {
        if (listview == null) return;

        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44620));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track that is playing selected
    final void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service reference or a new playlist. If the service holds a
        // different playlist, the method returns without handing anything over. For a
        // same-playlist copy, the service copy's index is kept when it points at the service's
        // current item; otherwise that item is searched for in the new playlist, first as an item
        // and then by URI. For example, if the service copy has index 2 but the playing item is
        // found at 5 in the new playlist, index 5 is set, and only when isValidIndex accepts it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new playlist before the service
                // receives it and refresh() runs.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    // Whether a cached copy of the given URI exists on disk
    final boolean isCached(String uri) {
        // Returns false without a cache service or for a null or empty URI; otherwise it checks
        // whether the file path the cache service gives for the URI exists.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    static String getTag() {
        return "Radio44620";
    }

    /**
     * Forgets the running fetch and its item so a later request starts from nothing; the task
     * itself is not cancelled here.
     */
    final void clearInfoTask() {
        loadTask = null;
        pendingTrackItem = null;
    }

    /**
     * Has the same effect as the receiver's Paused branch: the play button is shown and the
     * progress timer started.
     */
    final void showPausedState() {
        updatePlayPauseButtons(false);
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    // Feature switches that are fixed for this player
    static boolean showsArtwork() {
        return false;
    }

    static boolean showsPosition() {
        return true;
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    static boolean usesAudioCache() {
        return false;
    }

    /**
     * The mode comes from the activity's playlist, then from the service's, and is SEQUENTIAL only
     * when neither exists; the stored "PLAYLIST_MODE" preference is not read here.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, which may be different
     * objects, and persists it under "PLAYLIST_MODE" with a synchronous commit(). A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then persists it under
     * "REPEAT_MODE", which savedRepeatMode() and the repeat button read back.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns OFF when nothing is stored; a stored value that is not a RepeatMode name makes
     * valueOf throw.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * One Toast is reused, so quick repeated messages replace each other's text instead of
     * queueing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Records the first visible row and its pixel offset. For example, row 4 scrolled 20 px above
     * the top gives listIndex 4 and listTop -20, which bindListAdapter feeds back to
     * setSelectionFromTop. When a playlist exists, its player state and current index are stored
     * alongside, all in the activity's own preferences rather than the shared "AudioActivity"
     * file.
     */
    private void savePlaybackState() {
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True only when a service reference exists, a playlist exists and the service's playlist is
     * the same one; the receivers and UI updates use it to ignore other playlists.
     */
    final boolean isPlaylistPlaying() {
        return (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even when the view is missing, so the title is kept until the view is
     * found or the activity is recreated.
     */
    void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when isActive is true and the
     * service is playing this playlist, so passing true while another playlist plays still shows
     * play.
     */
    void updatePlayPauseButtons(boolean isActive) {
        boolean playing = (isActive && this.isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the listening_to string, the title and a bracket of the non-empty album, artist and
     * getYear() values. For title "Jazz Hour", an empty album, artist "Trio" and an empty year,
     * the result is listening_to + " Jazz Hour (Trio)". With shouldShareUri() the URI is appended
     * after a space. A missing title falls back to the prefix plus the URI, and with no URI either
     * the result is "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String prefix = getString(R.string.listening_to);
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                nowPlayingText = prefix + " " + title;
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String shoutcast = audioItem.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasShoutcast) {
                            nowPlayingText += ", " + shoutcast;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasShoutcast) {
                            nowPlayingText += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        nowPlayingText += shoutcast;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.getUri();
                }
            }
            else {
                String location = audioItem.getUri();
                if (location != null && location.length() > 0) {
                    nowPlayingText = prefix + " " + audioItem.getUri();
                }
            }
        }
        return nowPlayingText;
    }

    /**
     * Text comes first from the service's now-playing text, skipped when empty or equal to the
     * no-track string, plus the item's URI when shareable. Failing that, it comes from the
     * activity playlist's current item, and as a last resort it is listening_to plus the app name.
     * The service branch is taken whenever the service has a current track, even one from another
     * playlist.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to) + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
            String listeningTo = ThemeHelper.getAppName(this, themeColor);
            nowPlayingText = getString(R.string.listening_to) + " " + listeningTo;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and then dropped, so later resumes do not scroll
        // back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdManager.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, so onResume restores it even when the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog offset is captured only while the dialog is showing; otherwise no offset is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh-item and expandability flags are saved because onCreate skips
        // recomputing them while the manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Dispatches on the clicked view's id. Play hands the activity's playlist to the service
     * before starting at the playlist's current index, or 0 without a playlist; pause and stop
     * only send the matching action. Play, pause and stop do nothing while audioService is null.
     * Prev and next go through the service when it plays this playlist; otherwise they move the
     * local cursor and redraw the rows, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 3 matches the value onStart binds with.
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, deciding from getPlaylistMode().
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
            // preference rather than the playlist's own setting.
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
     * Binds and registers everything that onStop undoes; the player type preference is read again
     * on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdManager.isEnabled();

        ThemeHelper.applyTheme(getSupportActionBar(), themeColor);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!pendingFlag) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so every start registers each one once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44620$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio44620$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44620$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws from the service's state, which does nothing while audioService is null.
        refreshPlaybackUi();
    }

    /**
     * Acts only while the service plays this playlist. The title is set from the service only when
     * the title view has not been looked up yet, which playTrack and onStop arrange by clearing
     * it. A position of -1 shows "0:00", and while playing, positionUpdater is posted once on the
     * time view with a 1000 ms delay.
     */
    final void refreshPlaybackUi() {
        if (audioService != null) {
            if (this.isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        this.setCurrentTime(TimeFormat.format(currentPos));
                    } else {
                        this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    this.setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the view up lazily; a layout without the time view makes this a no-op.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * refreshTask, unbinds both services, unregisters the receivers and drops cached views.
     * Clearing bindingPending together with serviceBound lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio44620_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (pendingFlag) {
            unbindService(cacheServiceConnection);
            pendingFlag = false;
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

        // seekBar and trackTitleView are looked up again when next needed, while currentTimeView
        // stays cached.
        trackTitleView = null;
        seekBar = null;

        // Hides the spinner and also clears any pending spinner request.
        hideRefreshProgress();

        AdManager.onStop();
    }

    /**
     * Stores the scroll and playback position on every pause, including before recreation.
     */
    @Override
    protected void onPause() {
        AdManager.prepare();

        AdManager.onDestroy();

        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Sends the current playlist to the manager to be written to "Radio44620_playlist.json", the
     * same file the LOAD request in onCreate names.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.SAVE", null, this, Radio44620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44620_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Options come from two menu resources. The share item is dropped while shareAvailable is
     * false; when kept, its provider gets an intent built now, reflecting the track at menu
     * creation. The refresh item exists only when needRefreshAction is set, and a spinner
     * requested earlier is shown as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");

                Intent intent = buildShareIntent();
                shareProvider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise records the request in
     * refreshInProgress for onCreateOptionsMenu to honour.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears both the spinner and any pending request for one.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showing = super.onPrepareOptionsMenu(menu);

        return showing;
    }

    /**
     * The return short-circuits, so a true handled value skips ThemeHelper.handleOptionsItem and
     * the superclass. Refresh saves the scroll first because the expanded reply rebinds the list
     * from those saved values. Share starts the send intent directly, and stop sends the service's
     * stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                Intent intent = buildShareIntent();
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Shuffle changes still pass the item on to the helper and the superclass
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices are handled here only when a playlist exists; otherwise they fall
            // through to the helper and the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Always ends in the no-current-track toast; the playlist check makes no difference.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Row positions map to playlist indexes through listOffset, and negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Sets the playlist cursor first, then reads the item from the adapter at the same index. The
     * service gets the playlist, auto-resume off and a play intent carrying the index.
     * trackTitleView is cleared so refreshPlaybackUi sets the new title. If the service is not
     * bound, the same play intent is used to bind and no UI refresh happens here. Nothing is sent
     * while audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (this.audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Each context item stores the row position as its item id and the action as its group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes both.
     * Nothing is added without a playlist or for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int trackIndex = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 is left to the superclass; otherwise the id plus listOffset is the track
     * index, and the group id chooses the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            trackIndex = listOffset + trackIndex;

            switch (menuItem.getGroupId()) {
                // Info stores the item and shows the loading dialog, whose onPrepareDialog starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.getType().isLiveStream();
                            pendingTrackItem = item;
                            showDialog(LOADING_AUDIO);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        setAsTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share builds the same text as buildNowPlayingText and falls back to the app name
                // when that text is empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);

                                if (nowPlayingText.length() == 0) {
                                    String listeningTo = ThemeHelper.getAppName(this, themeColor);
                                    nowPlayingText = getString(R.string.listening_to) + " " + listeningTo;
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item with auto-play on or off.
                // They go through the bound cache service, or send an intent to it when it is not
                // bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancels a download only through a bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause and stop apply only when the service plays this playlist and the row is
                // its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track, the player is released before the cache entry is deleted;
                // other rows only lose their cache entry. The list redraws only if one of these
                // ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.deleteItem(playlist.getEntry(trackIndex));
                            }
                            refreshUi = true;
                        } else if (cacheService != null) {
                            cacheService.deleteItem(playlist.getEntry(trackIndex));
                            refreshUi = true;
                        }
                        if (refreshUi) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy by URI, either directly or by intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = null;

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
     * Checks run in order: external storage mounted, playlist present, valid index, non-live item,
     * then phone capability for ringtones only. A missing TelephonyManager counts as capable, and
     * PHONE_TYPE_NONE blocks only the ringtone type. Each failure shows its own toast; success
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setAsTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.getType().isLiveStream()) {
                        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean canUseAsRingtone = (telephonyMgr != null && telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
                        if (canUseAsRingtone || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an empty playlist with the same path, owner and modes as onCreate's, and lets the
     * manager fill it from the resource array ids, save it and reply. The reply is
     * PLAYLIST_EXPANDED or an ERROR status, and both hide the spinner started here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44620.PlaylistManager.action.EXPAND", null, this, Radio44620_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistBuilder(this)
                .setPath("Radio44620/radio_playlist_305041_253178_44620")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (newPlaylist != null) {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", newPlaylist);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44620_track_files);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44620_track_titles);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44620_track_descriptions);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44620_track_types);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44620_playlist.json");
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        }
        else {
            // Without a playlist object, the current list is rebound as it is.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Fills the dialogs each time they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		switch (id) {
            case TRACK_INFO_DIALOG:
            {
                // The title falls back to the no_title string; artist, album, year, shoutcast and
                // description each hide their heading, line view and text when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t;

                    t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.no_title));
                        }
                    }

                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View l = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.album_heading);
                    l = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.year_heading);
                    l = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    l = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.description_heading);
                    l = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // The scroll runnable is posted so that it runs after the view has
                            // been laid out with the description text.
                            ScrollView viewToScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (viewToScroll != null) {
                                viewToScroll.post(new ScrollToPositionRunnable44620(this, viewToScroll));
                            }
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }
                }
            }
            break;
            // Picks a loader by item kind: live streams go to InfoFetchTask by URI, assets to
            // MetadataLoader by file descriptor and other items to UrlLoadTask by URI. Each loader
            // is stored in loadTask so onDestroy can cancel it.
            case LOADING_AUDIO:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    if (item.getType().isLiveStream()) {
                        pendingTrackItem = item;
                        StreamInfoCallback2 textCallback = new StreamInfoCallback2(this, item);
                        InfoFetchTask playlistLoader = new InfoFetchTask(textCallback);
                        loadTask = playlistLoader;
                        playlistLoader.execute(item.getUri());
                    } else {
						pendingTrackItem = item;
						RadioTrackInfoHandler44620 callback = new RadioTrackInfoHandler44620(this, item);
						if (item.isAsset()) {
							MetadataLoader artworkLoader = new MetadataLoader(callback);
							loadTask = artworkLoader;
							try {
								String itemFilename = item.getUri();
								// The asset path gets the playlist folder as a prefix, so folder
								// "radio" and URI "a.mp3" open "radio/a.mp3"; a null or empty
								// folder leaves the URI alone.
								String folder = playlist != null ? playlist.getFolder() : null;
								if (folder != null && !"".equals(folder)) {
									itemFilename = folder + "/" + itemFilename;
								}
								AssetFileDescriptor afd = getAssets().openFd(itemFilename);
								artworkLoader.execute(afd);
							} catch (IOException ioe) {
								// An asset that cannot be opened clears the request and posts the
								// handler runnable with the item instead of running a task.
								ioe.printStackTrace();

								loadTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new RadioTrackInfoRunnable44620(this, item));
								}
							}
						} else {
							UrlLoadTask audioLoader = new UrlLoadTask(callback);
							loadTask = audioLoader;
							audioLoader.execute(item.getUri());
						}
					}
                } else {
                    // With no pending item, an error runnable is posted, which runs after this
                    // method returns.
                    if (handler != null) {
                        handler.post(new RadioTrackInfoErrorRunnable44620(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isLoaded();
        }
    }

    /**
     * Cancels a running fetch with interrupt, drops the service and item references, and clears
     * the album art drawables so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();

        AudioService service = audioService;

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
}
