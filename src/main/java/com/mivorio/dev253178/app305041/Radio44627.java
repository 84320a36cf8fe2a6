/*
 * Radio screen that lists a playlist and drives playback through a bound audio service and a bound
 * cache service. The playlist comes from a playlist manager service, through LOAD, EXPAND and SAVE
 * intents whose replies reach the playlist receiver, or is built from resource arrays when it is
 * not expandable. Buttons, list taps and context items send the audio service intents, and three
 * receivers feed broadcasts back into the view helpers at the end of the class. Services are bound
 * and receivers registered in onStart and released in onStop; shuffle, repeat and list scroll
 * position persist in shared preferences.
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

public class Radio44627 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means not yet resolved; onCreate then asks ThemeHelper, and onStart and the share text
     * fallback reuse the value.
     */
    int themeId = -1;
    private boolean playlistExpandable;
    /**
     * Added to a list position to get a playlist index in the click and context menu handlers;
     * nothing in this class assigns it, so it stays 0 and positions equal indexes.
     */
    private int listOffset;
    /**
     * Feature switches for the context and options menus. With these values the context menu can
     * offer only Track info and Share, and the share action is removed from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = false;
    private boolean retainingInstance;
    /**
     * List scroll state kept from onRestoreInstanceState or onSaveInstanceState until onResume
     * applies it once and clears it.
     */
    private Parcelable listState;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none; the spinner
     * helpers set its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * saved state.
     */
    private boolean needRefreshAction;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    
    /**
     * Track whose info dialog 3 fetches; it is saved as GettingTrackInfo, and a restored value
     * makes onCreate send a LOAD max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Clears the task and its item together, so saved state no longer reports a fetch in progress.
     */
    final void resetTrackInfoState() {
        trackInfoTask = null;
        pendingItem = null;
    }
    
    /**
     * Content view of dialog 2, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Whether dialog 2 is up; it decides whether prepare fills the view and whether its scroll
     * offset is saved.
     */
    boolean showingTrackInfo;
    
    /**
     * Values shown by dialog 2, where a null or empty value hides its section; all are saved and
     * restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * Registered in onStart and unregistered in onStop, and null between those calls.
     */
    private Radio44627$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask5 cacheRefreshTask;
    /**
     * serviceBound marks an active audio service binding; bindRequested blocks a second
     * bindService while one is pending. onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Governs the cache service binding: onStart binds while it is false, and onStop unbinds and
     * clears it when it is true.
     */
    boolean audioReady;
    /**
     * Bound audio service, or null while unbound; onDestroy clears it, and the handlers here check
     * it before use.
     */
    AudioService audioService;
    /**
     * Found lazily by resetSeekBar and cleared in onStop; the audio receiver moves it on position
     * broadcasts.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; showIndicatorAndTime and updatePlaybackUi do nothing with it
     * until then.
     */
    TextView currentTimeView;
    boolean indicatorVisible;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation.
     */
    String statusText;
    /**
     * The playlist shown in the list. The playlist receiver replaces it on load and expand, and it
     * is compared with the service's playlist to decide whether broadcasts and controls apply to
     * this screen.
     */
    Playlist attachedPlaylist;
    PlaylistTask playlistTask;
    /**
     * Blink indicator started on pause and stopped by showIndicatorAndTime; its task gets this
     * activity.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new AltIndicatorBlinkTask(this));
    boolean resumePending = false;
    
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    
    /**
     * Connection callbacks for the audio and cache services; both receive this activity.
     */
    private ServiceConnection audioConnection = new AltRadioServiceConnection(this);
    private ServiceConnection cacheConnection = new AltRadioCacheConnection2(this);

    /**
     * Posted on the time view one second after updatePlaybackUi finds the service playing.
     */
    Runnable progressUpdater = new AltProgressUpdateTask(this);

    private Radio44627$AudioServiceReceiver audioReceiver;
    private Radio44627$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Bound cache service or null; the download and delete menu actions fall back to intents while
     * it is null.
     */
    AudioCacheService audioCacheService;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; each recognised id returns once handled, and other ids fall
        // through with no effect.
        if (view == null) {
            return;
        }
       
        int id = view.getId();
        
        if (id == R.id.play) {
            AudioService service = audioService;
            if (service != null) {
                // The attached playlist is pushed into the service first, so play starts this list
                // at its current index, or at 0 when none is attached.
                service.setPlaylist(attachedPlaylist);
                service.refresh();

                Intent i = new Intent(service.getPlayAction(), null, this, service.getClass());
                i.putExtra(
                        "com.mivorio.dev253178.app305041.extra.TRACK_INDEX", 
                        attachedPlaylist != null ? attachedPlaylist.getCurrentIndex() : 0);
                i.putExtra(
                        "com.mivorio.dev253178.app305041.extra.PLAYER_TYPE",
                        3);
                startService(i);
            }
            return;
        }
        
        // Pause and stop need only a bound service; their action strings come from the service
        // itself.
        if (id == R.id.pause) {
            AudioService service = audioService;
            if (service != null) {
                Intent i = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(i);
            }
            return;
        }
        
        if (id == R.id.stop) {
            AudioService service = audioService;
            if (service != null) {
                Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(i);
            }
            return;
        }
        
        if (id == R.id.prev) {
            // When the service holds this playlist the step goes through it. Otherwise only the
            // attached playlist's cursor moves and the rows redraw, without starting playback, and
            // with no playlist a toast explains.
            if (isPlayingThisPlaylist()) {
                AudioService service = audioService;
                // isPlayingThisPlaylist has already proved the service non-null.
                Intent i = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(i);
            }
            else if (attachedPlaylist != null) {
                attachedPlaylist.moveToPrevious();
                
                BaseAdapter adapter = ((BaseAdapter)getListAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            return;
        }
        
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                AudioService service = audioService;
                Intent i = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(i);
            }
            else if (attachedPlaylist != null) {
                attachedPlaylist.moveToNext(AdvanceMode.MANUAL);
                
                BaseAdapter adapter = ((BaseAdapter)getListAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            return;
        }

        if (id == R.id.indicator_shuffle_box) {
            // Any order other than SEQUENTIAL counts as on, so each tap sets either SEQUENTIAL or
            // SHUFFLE.
            if (currentPlaylistOrder() == PlaylistMode.SEQUENTIAL) {
                setPlaylistOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
            }
            else {
                setPlaylistOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
            
            return;
        }
        
        if (id == R.id.indicator_repeat_box) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
            // preference rather than from the playlist's own mode.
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
            
            return;
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the list position given to menu.add in onCreateContextMenu, and the
        // group id picks the action; an id of -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) 
            return super.onContextItemSelected(item);
            
        // From list position to playlist index: with listOffset 0, row 4 is index 4.
        position += listOffset;
        
        switch (item.getGroupId()) {
            // Set as ringtone
            case 1:
                // Each sound group checks its switch again before calling setAsSound with the
                // matching RingtoneManager type.
                if (ringtoneEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            // Set as notification sound
            case 2:
                if (notificationEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Set as alarm sound
            case 3:
                if (alarmEnabled) {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            // Share
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    
                    if (attachedPlaylist != null) {
                        AudioItem track = attachedPlaylist.getItem(position);
                        if (track != null) {
                            // An empty description, as for a track with neither title nor uri,
                            // falls back to the phrase plus the app name.
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                String title = ThemeHelper.getAppName(this, themeId);
                                text = getString(R.string.listening_to) + " " + title;
                            }
                            
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    // share stays null after either error toast, so nothing is started.
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            
            // Track info
            case 6:
                if (attachedPlaylist != null) {
                    AudioItem track = attachedPlaylist.getItem(position);
                    if (track != null) {
                        track.getType().isLiveStream();
                        // The item is stored before showDialog(3), whose onPrepareDialog starts
                        // the fetch for it.
                        pendingItem = track;
                        showDialog(3);
                    }
                } 
                break;
                
            // Download and play
            case 11:
                if (attachedPlaylist != null) {
                    AudioItem track = attachedPlaylist.getItem(position);
                    // Downloads are limited to cacheable, non-live tracks. A bound cache service
                    // gets a direct call; otherwise the request travels as a DOWNLOAD intent that
                    // starts the service. Groups 11 and 12 differ only in the autoplay flag, which
                    // is true here.
                    if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.getUri(), false, true);
                        }
                        else {
                            Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", track.getUri());
                            i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                }
                break;
                
            // Download without playing
            case 12:
                if (attachedPlaylist != null) {
                    AudioItem track = attachedPlaylist.getItem(position);
                    // Same checks and fallback as group 11, with autoplay false.
                    if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.getUri(), false, false);
                        }
                        else {
                            Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", track.getUri());
                            i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            
            // Stop download
            case 13:
                // Cancelling needs a bound cache service; unlike the download groups there is no
                // intent path.
                if (attachedPlaylist != null && audioCacheService != null) {
                    AudioItem track = attachedPlaylist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.getUri());
                    }
                }
                break;
                
            // Play
            case 14:
                // Groups 14 and 15 both call playTrack with the playlist index, which makes it
                // current and starts playback.
                playTrack(position);
                break;
                
            case 15:
                playTrack(position);
                break;
                
            // Pause the current track
            case 16:
                // Acts only on the row that is the service's current track in this same logical
                // playlist; auto-resume is turned off before the pause intent is sent.
                if (audioService != null && attachedPlaylist != null && attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(position)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            
            // Stop the current track
            case 17:
                // Same guard as group 16, with the same refresh and auto-resume reset before the
                // stop intent.
                if (audioService != null && attachedPlaylist != null && attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(position)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
                
            // Move to cache
            case 18:
                // Nothing happens without a bound service. If the row is the service's current
                // track, the player is reset and released before the clear. In that case the list
                // redraws even when no cache service is connected.
                if (audioService != null && attachedPlaylist != null) {
                    boolean refresh = false;
                    if (attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(attachedPlaylist.getEntry(position));
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        // Any other row is cleared only when the cache service is connected.
                        audioCacheService.deleteItem(attachedPlaylist.getEntry(position));
                        refresh = true;
                    }
                
                    // Rows redraw only when an item was cleared or the player was released.
                    if (refresh) {
                        BaseAdapter adapter = ((BaseAdapter)getListAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            // Delete download
            case 19:
                if (attachedPlaylist != null) {
                    AudioItem track = attachedPlaylist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // Unlike group 18, which passes the playlist entry, this deletes by
                            // uri and falls back to a DELETE intent when the cache service is not
                            // bound.
                            audioCacheService.deleteItem(track.getUri());
                        }
                        else {
                            Intent i = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                            i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", track.getUri());
                            startService(i);
                        }
                    }
                }
                break;
                
            default:
                // Unknown groups go to the superclass; each handled group returns true below, even
                // when its guard skipped the work.
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The control bar comes from a stub switched to the radio controls layout.
        // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the layout's own id; a
        // null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired to onClick here; updatePlayPauseButtons looks the first
        // two up again if they are still null.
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
        
        boolean gettingTrackInfo = false;
        // Restores the track info dialog contents, the title text and the menu flags; a restored
        // pending item marks an info fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	gettingTrackInfo = true;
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
                // The title view is filled at once, so the restored text shows before the
                // receivers registered in onStart can change it.
                setTrackTitle(statusText);
            }
            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // If the manager is still loading or expanding, only the expandable flags and the spinner
        // are handled here. Otherwise a LOAD request is sent or a fixed playlist is built.
        boolean saved = Radio44627_PlaylistManager.isLoading(this);
        if (!saved) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44627_track_types, R.array.Radio44627_track_files);
            if (playlistExpandable) {
                // The LOAD request carries a max age of 1000*3600*24 = 86,400,000 ms, one day, but
                // 0 when the info dialog is showing or its fetch was in progress.
                long maxAgeMillisecs = 0;
                needRefreshAction = true;
                
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillisecs = 1000 * 3600 * 24;
                }
                
                Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.LOAD", null, 
                        this, Radio44627_PlaylistManager.class);
                i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44627_playlist.json");
                i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(i);
            }
            else {
                // A non-expandable playlist is built from the four resource arrays in the current
                // order with repeat off, attached, and shown at once.
                Playlist playlist = new PlaylistBuilder(this)
                        .setPath("Radio44627/radio_playlist_305041_253178_44627")
                        .addTracks(this, R.array.Radio44627_track_files, R.array.Radio44627_track_titles, R.array.Radio44627_track_descriptions, R.array.Radio44627_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(currentPlaylistOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                attachedPlaylist = playlist;
                
                refreshList(list);
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they were restored
            // above.
            if (savedInstanceState == null) {
                // Check whether the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44627_track_types, R.array.Radio44627_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion already running gets its spinner back, deferred through
            // progressWhenReady if the menu does not exist yet.
            if (Radio44627_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showInterstitial(this);
        StartupHelper.init(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list is registered for context menus, so the info is the adapter variant
        // carrying the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Items get the plain list position as id, and onContextItemSelected adds listOffset back.
        // Nothing is added for an index the playlist rejects.
        int index = info.position + listOffset;
        if (attachedPlaylist != null && attachedPlaylist.isValidIndex(index)) {
            AudioItem track = attachedPlaylist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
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
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 0 is the about box, 2 the track info view and 3 the fetching spinner;
        // other ids go to the superclass.
        Dialog dialog = null;
        
        switch (id) {
        // About
        case 0:
            dialog = DialogFactory.create(this);
            break;
            
        // Track info
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept because onPrepareDialog fills it on each showing and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new ClickFlagListener(this))
                .setOnCancelListener(new CancelFlagListener(this))
                .create();
            break;
        
        // Getting track info
        case 3:
            {
                // An indeterminate spinner; onPrepareDialog(3) starts the task this dialog waits
                // on.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new CancelTaskListener3(this));
                break;
            }
            
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider receives its intent once, built from the state at menu creation, with
        // its history kept in share_history.xml.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        // Keeps the refresh item only when needRefreshAction is set; a spinner requested earlier
        // is shown now, which clears progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        AdManager.onPause();
        super.onDestroy();
        
        AudioService service = audioService;
        
        // The info task is cancelled and all track references dropped; the album art drawables are
        // cleared so the view holds no images.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Taps map to playlist indexes and start playback; a negative index, possible only with a
        // negative offset, is skipped.
        int clickIndex = position + listOffset; 
        if (clickIndex >= 0) {
            playTrack(clickIndex);
        }
        
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int viewId = item.getItemId();
        
        switch (viewId) {
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // playlist arrives.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;

        // The shuffle and repeat cases pass no message, so no toast appears.
        case R.id.shuffle_mode_on:
            setPlaylistOrder(PlaylistMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
            break;
        
        case R.id.repeat_mode_off:
            if (attachedPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (attachedPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (attachedPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.goto_current_track:
            if (attachedPlaylist != null) {
                AudioService service = audioService;
            }
            
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }
        
        // Items not handled above go to ThemeHelper next and then to the superclass.
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();

        // Scroll position and playlist state are committed on every pause, so refreshList can
        // restore the list later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the view only while the dialog is flagged as showing. Each section's heading,
            // divider and text appear together when its value is non-empty and are all hidden
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title shows the no-title string instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll runnable is posted to the scroll view, so it runs after this
                        // prepare pass rather than during it.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRunnable4(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch for the pending item: live streams and non-asset items load from
            // the uri, assets through a file descriptor, and each task gets a callback holding the
            // item.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                	pendingItem = item;
                    AltStationStatusCallback callback = new AltStationStatusCallback(this, item);
                    InfoFetchTask task = new InfoFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                }
                else {
                	pendingItem = item;
                    TrackInfoCallback5 callback = new TrackInfoCallback5(this, item);
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        
                        try {
                            String url = item.getUri();
                            // Asset paths are joined to the playlist folder: folder music and uri
                            // a.mp3 open music/a.mp3, while a null or empty folder leaves the uri
                            // as it is.
                            String path = attachedPlaylist != null ? attachedPlaylist.getFolder() : null;
                            if (path != null && !"".equals(path)) {
                                url = path + "/" + url;
                            }
                            AssetFileDescriptor stream = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{stream});
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened no task runs; the fetch state is
                            // cleared and a runnable holding the item is posted instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                        	pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable2(this, item));
                            }
                        }
                    }
                    else {
                        UrlLoadTask task = new UrlLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            }
            else {
                // With no pending item an error runnable is posted to the handler instead of
                // starting a task.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable2(this));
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
        // Held until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume(); 
        
        // Applied once; clearing it keeps a later resume from jumping back to this position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        AdManager.onActivityResumed(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set before the superclass returns; onPause clears it again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also left in listState, so the next onResume reapplies it even when no restore happens.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The dialog scroll offset is saved only while dialog 2 is showing.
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
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.isEnabled();
        
        // The theme is applied again on each start, using the id resolved in onCreate.
        ThemeHelper.applyTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested at most once while bindRequested is set; onStop resets it after
        // unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is bound with its START action whenever audioReady is false.
        if (!audioReady) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            audioReceiver = new Radio44627$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            ringtoneReceiver = new Radio44627$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            playlistReceiver = new Radio44627$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
            
        // Brings the controls in line with the service if it is already bound.
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio44627_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        
        // Unbinding happens only for bindings this activity recorded, and each flag is reset so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioReady) {
            unbindService(cacheConnection);
            audioReady = false;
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

        // Dropping the cached views makes the next updatePlaybackUi set the title afresh and
        // resetSeekBar look the bar up again.
        trackTitleView = null;
        seekBar = null;
        
        // Any refresh spinner is removed and a pending spinner request is dropped.
        hideRefreshProgress();
        AdManager.onStop();
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
    
    /**
     * Builds the phrase, the title, optional details in brackets and, when the item allows, the
     * uri. For title Song, no album, artist Band and year 1999 the result is the listening_to text
     * followed by Song (Band, 1999). Without a title only the phrase and the uri are used, and
     * with neither the result is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String phrase = getString(R.string.listening_to);
            String title = item.getTitle();

            if (title != null && title.length() > 0) {
                text = phrase + " " + title;

                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    text += " (";
                    if (showAlbum) {
                        text += album;
                        if (showArtist) {
                            text += ", " + artist;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    }
                    else if (showArtist) {
                        text += artist;
                        if (showYear) {
                            text += ", " + year;
                        }
                    }
                    else if (showYear) {
                        text += year;
                    }
                    text += ")";
                }
                
                // The uri is appended only for titled items; the untitled branch already uses the
                // uri as the text.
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
                    text = phrase + " " + item.getUri();
            	}
            }
        }
        
        return text;
    }
    
    private Intent buildShareIntent() {
        String text = "";
        
        // With a service track the text uses the service's now-playing name, whichever playlist it
        // belongs to, but never the no-track placeholder. Otherwise the attached playlist's
        // current item is described, and an empty result falls back to the app name.
        AudioService service = audioService;
        if (service != null && service.hasCurrentTrack()) {
            String name = service.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to) + " " + name;
            }
            
            AudioItem item = service.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        }
        else if (attachedPlaylist != null && attachedPlaylist.getCurrentIndex() != -1) {
            AudioItem item = attachedPlaylist.getCurrentItem();
            text = describeTrack(item);
        }
        
        if (text.length() == 0) {
            String title = ThemeHelper.getAppName(this, themeId);
            text = getString(R.string.listening_to) + " " + title;
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    private void setAsSound(int position, int type) {
        // Setting a sound needs mounted external storage, a valid index and a non-live track; each
        // failure shows a toast, most naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (attachedPlaylist != null) {
                AudioItem track = attachedPlaylist.isValidIndex(position) ? attachedPlaylist.getItem(position) : null;
                if (track != null) {
                    AudioResource trackType = track.getType();
                    if (trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean allowed = true;
                        
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Devices reporting no phone radio may take notification and alarm sounds
                        // but not a ringtone.
                        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                allowed = false;
                            }
                        }
                    
                        if (allowed) {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", attachedPlaylist.getFolder());
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types the context menu uses to their display names; any other
     * value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
    }
    
    /**
     * Order comes from the attached playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode currentPlaylistOrder() {
        PlaylistMode order = null;
        if (order == null ) {
            if (attachedPlaylist != null) {
                order = attachedPlaylist.getPlaylistMode();
            }
            else if (audioService != null) {
                order = audioService.getPlaylistMode();
            }
            else {
                order = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return order;
    }
    
    /**
     * True when the bound service holds the same logical playlist as the attached one; whether
     * audio is actually playing is not checked.
     */
    final boolean isPlayingThisPlaylist() {
        AudioService service = audioService;
        return service != null && attachedPlaylist != null && attachedPlaylist.isSamePlaylist(service.getPlaylist());
    }
    
    /**
     * Also clears progressWhenReady, so a spinner deferred until the menu exists will not appear.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        
        progressWhenReady = false;
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * listIndex and listTop saved by savePlaybackPosition. The argument is only null-checked; the
     * scroll uses getListView.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, attachedPlaylist, R.layout.audio_list_row_radio44627));
            }
            else {
                PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(attachedPlaylist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                int pixelOffset = prefs.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(firstVisibleIndex, pixelOffset);
            }
        }
    }

    // True when the cache service has a local file for the given uri.
    boolean isDownloaded(String uri) {
        // An empty uri short-circuits before the cache service is asked for a path.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Makes index current and plays it. The list adapter must already be set, as refreshList does;
     * without a bound service only the current index changes.
     */
    private void playTrack(int index) {
        if (attachedPlaylist != null) {
            attachedPlaylist.setCurrentIndex(index);
        }
        
        AudioItem track = (AudioItem)getListAdapter().getItem(index);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(attachedPlaylist);
                audioService.refresh();
                audioService.setAutoResume(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", index);
                startService(i);
                
                // Clearing the title view makes the next updatePlaybackUi copy the service's
                // now-playing text.
                trackTitleView = null;
                // Without a recorded binding the play intent is reused to bind; otherwise the
                // controls update at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Installs a new playlist into the service. A service playlist that is neither the new
     * playlist itself nor the same logical playlist as the new one is left alone. When the
     * current track is carried over, the playback state is copied as well.
     */
    void applyPlaylist(Playlist newPlaylist) {
        AudioService service = audioService;
        
        if (service != null && newPlaylist != null) {
            Playlist oldPlaylist = service.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // A matching instance keeps its index; only the playback state is copied below.
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    // Try to keep the current track selected in the new playlist.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri; for example an old index of -1 with the current item at position 5
                    // of the new list gives 5.
                    if (trackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(trackIndex), service.getCurrentItem())) {
                        AudioItem track = service.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    
                    // If isValidIndex rejects the index, such as -1 from a failed lookup, the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                
                // Runs for any old playlist that passed the check above, including the same
                // instance.
                newPlaylist.setPlaybackState(service.getState());
            }
            
            // A service with no playlist simply receives the new one.
            service.setPlaylist(newPlaylist);
            service.refresh();
        }
    }
    
    final void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.EXPAND", null, this, Radio44627_PlaylistManager.class);
        
        // The template carries path, expand mode, order and owner but no tracks; the four resource
        // array ids travel as extras instead, with a request to save once expanded.
        Playlist playlist = new PlaylistBuilder(this)
                .setPath("Radio44627/radio_playlist_305041_253178_44627")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(currentPlaylistOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44627_track_files);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44627_track_titles);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44627_track_descriptions);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44627_track_types);
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44627_playlist.json");
            i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
        
            // The playlist receiver removes the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status, and onStop removes it too.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    final void savePlaylist() {
        // Sends the attached playlist to the manager under the same file name that LOAD and EXPAND
        // use.
        Intent i = new Intent("com.mivorio.dev253178.app305041.Radio44627.PlaylistManager.action.SAVE", null, this, Radio44627_PlaylistManager.class);
        i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44627_playlist.json");
        i.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", attachedPlaylist);
        startService(i);
    }
    
    private void savePlaybackPosition() {
        // Records the first visible row and its top pixel: row 12 scrolled 30 pixels up is stored
        // as 12 and -30, which setSelectionFromTop in refreshList restores. The player state and
        // current index are stored too when a playlist is attached, and commit writes
        // synchronously.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int y = v == null ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", y);
                
                if (attachedPlaylist != null) {
                    editor.putString("playerState", attachedPlaylist.getPlayerState().name());
                    editor.putInt("currentTrack", attachedPlaylist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
        
    }
    
    final void showRefreshProgress() {
        // Without the menu item the request is deferred through progressWhenReady.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    
    void showIndicatorAndTime() {
        // Stops the pause blink and shows the time, but only once setCurrentTime has found the
        // time view.
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void setPlaylistOrder(PlaylistMode order, String message) {
        // The order goes to both the attached playlist and the service's playlist, which may be
        // different objects, and is saved as PLAYLIST_MODE.
        if (attachedPlaylist != null) {
            attachedPlaylist.setPlaylistMode(order);
        }
        
        AudioService service = audioService;
        Playlist playlist = service != null ? service.getPlaylist() : null;
        if (playlist != null) {
            playlist.setPlaylistMode(order);
        }

        // Save the playlist sort order so we can reload with the correct order.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }
    
    private void setRepeatMode(RepeatMode mode, String message) {
        AudioService service = audioService;
        // Unlike shuffle, repeat goes to the service itself as well as the attached playlist;
        // savedRepeatMode reads the REPEAT_MODE value back.
        if (service != null) {
            service.setRepeatMode(mode);
        }
        
        if (attachedPlaylist != null) {
            attachedPlaylist.setRepeatMode(mode);
        }
        
        // Save the repeat mode so we can reload with the correct mode.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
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

    final RepeatMode savedRepeatMode() {
        // Defaults to OFF when nothing was saved; a stored name that is not a RepeatMode constant
        // makes valueOf throw.
        return RepeatMode.valueOf(getSharedPreferences(
                "com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so rapid taps replace its text rather than create a new toast
            // each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void setCurrentTime(String text) { 
        // The time view is found on first use and cached; with no such view in the layout the call
        // has no effect.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows instead.
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
    
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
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
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    final void updatePlaybackUi() {
        AudioService service = audioService;
        // Nothing changes unless the service holds this playlist. The title is copied only when no
        // title view is cached, and a position of -1 shows 0:00.
        if (service != null && isPlayingThisPlaylist()) {
            if (service.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }
                
                int pos = service.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormat.format(pos));
                }
                else {
                    setCurrentTime("0:00");
                }
                
                boolean isPlaying = service.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        // While playing, progressUpdater is posted on the time view one second
                        // later.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }
            
            // The buttons follow the service's isPlaying, whether or not it has a current track.
            updatePlayPauseButtons(service.isPlaying());
        }
    }

    void startProgressIndicator() {
        ProgressIndicator indicator = progressIndicator;
        if (indicator != null) {
            indicator.start();
        }
    }

    void resetSeekBar() {
        // The bar is found again after onStop cleared it, and the timer resets to 0:00 even when
        // no bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }

    void setTrackTitle(String title) {
        // statusText is stored first, so saved state and the receivers' no-track checks see the
        // new text even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
