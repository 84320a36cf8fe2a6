/*
 * A list screen for a fixed radio playlist that drives a bound AudioService and AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or, when it is expandable,
 * asks Radio44611_PlaylistManager for the saved JSON copy; that copy arrives through
 * Radio44611$PlaylistManagerReceiver. onStart binds the services and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so broadcasts update the screen only
 * between those calls. Playback commands go to the service as started intents built from its
 * action getters. Shuffle and repeat modes are stored in the AudioActivity shared preferences, and
 * list scroll in the activity's own preferences. Track details are fetched by tasks started when
 * dialog 3 is prepared, and dialog 2 displays them.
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

public class Radio44611 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * The activity's own copy of the playlist. The playlist manager receiver replaces it with each
     * loaded or expanded copy, and it may or may not be the same object the service holds.
     */
    Playlist playlist;
    /**
     * List scroll state saved by onSaveInstanceState, read back in onRestoreInstanceState, and
     * applied once in onResume, which then clears it.
     */
    private Parcelable listState;
    /**
     * Non-null only while the options menu includes the refresh item; showRefreshing needs it to
     * show the spinner at once.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested before the refresh item existed. onCreateOptionsMenu
     * replays the request, and the flag survives recreation through the saved state.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * -1 means the theme has not been resolved yet; onCreate asks ThemeHelper once.
     */
    int themeId = -1;
    /**
     * Whether the track resources need the playlist manager. It is saved across recreation, and
     * onStop uses it to decide whether to save the playlist.
     */
    private boolean playlistExpandable;
    PlaylistTask itemFetcher;
    private boolean configChanging;
    /**
     * Looked up lazily. playTrack and onStop clear it, so the next updateNowPlaying rewrites the
     * title from the service.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    /**
     * Package-visible for the service receiver. onStop clears it, and the receiver's Stopped case
     * looks it up again.
     */
    SeekBar seekBar;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * A single toast is reused by showToast, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * The track info fields below are written to and read from the saved instance state, so an
     * open or pending info dialog survives recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running info fetch. onDestroy cancels it and clearInfoTask forgets it.
     */
    TrackInfoTask currentTask;
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask2 trackInfoTask;

    /**
     * Null-checked before each use. The receivers read it directly, and onDestroy drops it.
     */
    AudioService audioService;
    boolean serviceBound = false;
    /**
     * Set when bindService is called and reset in onStop once bound, so onStart does not issue a
     * second bind while the first is still pending.
     */
    private boolean bindRequested = false;
    /**
     * The last title passed to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track text by the service receiver.
     */
    String statusText;
    /**
     * When null, download and delete commands fall back to starting AudioCacheService with an
     * intent.
     */
    AudioCacheService audioCache;
    private Radio44611$AudioServiceReceiver audioServiceReceiver;
    private Radio44611$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio44611$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Added to list positions to turn them into playlist indices in item clicks and context menus.
     */
    private int listOffset;

    /**
     * These flags decide which context menu entries are added, and they are checked again when an
     * entry is selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the options menu keeps the share item with its ShareActionProvider.
     */
    private boolean shareEnabled = false;

    boolean fetchEnabled = false;
    boolean autoRefresh;

    /**
     * Built during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started for the paused state and stopped for the other handled states; its visibility toggle
     * is given this activity.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Radio44611VisibilityToggle(this));

    /**
     * Posted on the time view one second after updateNowPlaying runs while the service is playing.
     */
    Runnable positionUpdater = new Radio44611ProgressUpdater(this);

    //region Local Methods
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the share text from an item: the listening_to prefix and the title, then artist,
        // album and year in parentheses joined by commas, then the URI if shouldShareUri allows
        // it. Example: title Song, artist A, no album and year 1999 give the prefix plus " Song
        // (A, 1999)". A null item gives an empty string. An untitled item gives the prefix plus
        // its URI, or an empty string when it has no URI, and returns before the shouldShareUri
        // step.
        String nowPlaying = "";
        if (audioItem == null) {
            return nowPlaying;
        }

        String prefix = getString(R.string.listening_to);
        String title = audioItem.getTitle();
        if(title == null || title.length() <= 0) {
            String url = audioItem.getUri();
            if (url != null && url.length() > 0) {
                nowPlaying = prefix + " " + audioItem.getUri();
            }
            return nowPlaying;
        }

        nowPlaying = prefix + " " + title;

        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
            nowPlaying += " (";
            if (haveArtist) {
                nowPlaying += artist;
                if (haveAlbum) {
                    nowPlaying += ", " + album;
                }
                if (haveYear) {
                    nowPlaying += ", " + year;
                }
            } else if (haveAlbum) {
                nowPlaying += album;
                if (haveYear) {
                    nowPlaying += ", " + year;
                }
            } else if (haveYear) {
                nowPlaying += year;
            }

            nowPlaying += ")";
        }

        if (audioItem.shouldShareUri()) {
            if (nowPlaying.length() > 0) {
                nowPlaying += " ";
            }
            nowPlaying += audioItem.getUri();
        }
        return nowPlaying;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid and that the item is not a live stream; each failure shows its own toast.
     * SetRingtoneService does the actual work and is given the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only a device reporting
                        // PHONE_TYPE_NONE is refused, and only for the ringtone type; notification
                        // and alarm sounds still go ahead.
                        boolean isPhone = telephonyManager == null ||
                                telephonyManager.getPhoneType() !=
                                        TelephonyManager.PHONE_TYPE_NONE;
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            serviceIntent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call installs a PlaylistAdapter. Later calls point the existing adapter at the
     * current playlist, so replacing the playlist object needs this call before the list shows it.
     */
    void restoreListState(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio44611);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll saved by savePlaybackPosition. With nothing saved, index 0 and
            // offset 0 put the list at its top.
            SharedPreferences widgetPrefs = getPreferences(Context.MODE_PRIVATE);
            if (widgetPrefs != null) {
                int index = widgetPrefs.getInt("listIndex", 0);
                int top = widgetPrefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which can be different
     * objects, then stores the mode name. commit writes synchronously before the optional toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(mode);
        }
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Works like setPlaylistMode, but the service is told through its own setRepeatMode. The
     * stored name is what savedRepeatMode, and therefore the repeat toggle and reloaded playlists,
     * read back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws if the stored text is not a
     * RepeatMode name; setRepeatMode stores mode.name(), so its values read back cleanly.
     */
    final RepeatMode savedRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * When both buttons exist, exactly one of play and pause is made visible. Pause is shown only
     * when asked for and when this activity's playlist is the one playing, so play stays visible
     * while the service plays another playlist.
     */
    void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached copy of the given track exists on storage.
    boolean isCached(String uri) {
        // Stops at a missing cache service or an empty URI before touching the file system.
        return audioCache != null && uri != null && uri.length() > 0
                && new File(audioCache.getFilePath(uri)).exists();
    }

    /**
     * Selects the track on the activity's playlist first, so the service receives the playlist
     * already pointing at it. Auto-resume is turned off before playback starts at that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter must already be set. The item only decides whether playback starts.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateNowPlaying rewrite the title.
            trackTitleView = null;
            // When the service is not yet bound, the same intent is used to bind; otherwise the
            // display is updated right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the playing track selected.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // If the service already holds this very object, only its playback state is
                // refreshed below. A different object is adopted only when isSamePlaylist matches;
                // otherwise the method returns and the service keeps its playlist.
                if (activePlaylist != newPlaylist) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused if it still points at the playing item.
                    // Otherwise the playing item is searched for in the new copy, first as an item
                    // and then by URI. Example: active index -1 and the playing item found at 2 in
                    // the new copy make 2 the new copy's current index. When nothing matches, pos
                    // is -1 and the index is left as it was.
                    int pos = activePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSame(activePlaylist.getItem(pos),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            pos = newPlaylist.indexOf(playingItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copies the service's playback state onto the new playlist. When the service had
                // no playlist, this is skipped and the playlist is handed over as it is.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Looks the view up lazily. If the layout has no such view, the call does nothing.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView  != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws, which callers
     * avoid by passing only those constants.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is updated first, so it holds the title even when no title view is found.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * it to the JSON file afterwards. The result arrives in the playlist manager receiver as
     * PLAYLIST_EXPANDED or ERROR, and that receiver ends the spinner started here.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.EXPAND", null,
                this, Radio44611_PlaylistManager.class);
        // The OFF repeat mode set here is replaced by the saved repeat mode when the receiver
        // adopts the result.
        Playlist playlist = new PlaylistBuilder(this)
                .setPath("Radio44611/radio_playlist_305041_253178_44611")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlayOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio44611_track_files);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio44611_track_titles);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio44611_track_descriptions);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio44611_track_types);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                    "Radio44611_playlist.json");
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showRefreshing();
        } else {
            // If no playlist could be built, the existing playlist stays bound to the list.
            Toast.makeText(this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    /**
     * Prefers the activity's playlist, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode getPlayOrder() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top offset in pixels. Example: row 5 scrolled 30 pixels
     * up gives listIndex 5 and listTop -30, which restoreListState passes to setSelectionFromTop.
     * A list with no children stores a top of 0.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences widgetPrefs = getPreferences(Context.MODE_PRIVATE);
        if (widgetPrefs != null) {
            SharedPreferences.Editor editor = widgetPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The player state and the current index are stored only when a playlist
                    // exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False until the service is bound and a playlist exists; the receivers use it to ignore other
     * playlists.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null &&  playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the text in order of preference. First comes the service's now-playing text, when it
     * has a track and the text is not no_track, plus the URI when the item allows sharing. Next
     * comes the activity playlist's current item. Last, if the text is still empty, comes
     * listening_to plus the app name.
     */
    private Intent buildShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to) + " " + title;
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length()==0) {
            String title;
            title = ThemeHelper.getAppName(this, themeId);
            nowPlaying = getString(R.string.listening_to) + " " + title;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return sendIntent;
    }

    /**
     * With the refresh item present, the spinner is shown at once. Otherwise progressRunning
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Also drops any pending request, so a later menu creation does not show the spinner.
     */
    final void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    final void clearInfoTask() {
        // Forgetting the item also stops onSaveInstanceState from saving a pending fetch.
        currentTask = null;
        trackInfoItem = null;
    }

    final void restorePausedState() {
        // Mirrors the service receiver's Paused handling.
        updatePlayPauseButtons(false);
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }

    final void updateNowPlaying() {
        // Acts only when this playlist is the service's. A position of -1 shows 0:00. While
        // playing, positionUpdater is posted on the time view one second later, which happens only
        // if setCurrentTime found that view.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                int seekPosition = -1;
                // The title is rewritten only when the view reference was cleared, as playTrack
                // and onStop do.
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        // Hands the current playlist to the manager to write to the JSON file; the receiver takes
        // no action on the PLAYLIST_SAVED reply.
        Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.SAVE", null,
                this, Radio44611_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                "Radio44611_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(serviceIntent);
    }

    /**
     * The connection callbacks live in separate classes that are given this activity.
     */
    private ServiceConnection audioConnection = new Radio44611ServiceConnection(this);

    private ServiceConnection cacheConnection = new Radio44611CacheConnection(this);
    //endregion

    //region Activity Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls are inflated into the stub. NO_ID keeps the inflated root's own layout id,
        // and the stub is hidden if inflation returns nothing.
        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflatedView = audioControls.inflate();
            if (inflatedView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to onClick.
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
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(list);

        boolean haveData = false;
        // Restores the track info fields and flags. haveData marks a fetch that was still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveData = true;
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
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // When the manager is not already loading, the resources decide. An expandable playlist is
        // requested from the manager as the saved JSON file with a maximum age of 86400000 ms (24
        // hours), or 0 while track info is shown or pending. Otherwise the playlist is built here
        // from the resource arrays and bound to the list.
        if (!Radio44611_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44611_track_types,
                    R.array.Radio44611_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the menu for expandable playlists.
                needRefresh = true;
                long refreshInterval = (showingTrackInfo || haveData) ? 0 : 86400000L;
                Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.LOAD",
                        null, this, Radio44611_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME",
                        "Radio44611_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
                startService(serviceIntent);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44611/radio_playlist_305041_253178_44611")
                        .addTracks(this, R.array.Radio44611_track_files, R.array.Radio44611_track_titles,
                                R.array.Radio44611_track_descriptions, R.array.Radio44611_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlayOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(this.getClass().getName())
                        .build();
                restoreListState(list);
            }
        } else {
            // While the manager is busy, a fresh start only recomputes the flags, and it shows the
            // spinner if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio44611_track_types,
                        R.array.Radio44611_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio44611_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showInterstitial(this);
        Tracker.start(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 comes from DialogFactory, dialog 2 shows track details filled in by
        // onPrepareDialog, and dialog 3 is the progress dialog whose preparation starts the fetch.
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new Radio44611ClickListener(this))
                        .setOnCancelListener(new Radio44611CancelListener(this))
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new LoadCancelListener2(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share provider gets a share intent built when the menu is created.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshing();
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
        AudioService zombieService = audioService;
        // A pending info fetch is cancelled, and image references are dropped so they are not held
        // after destruction.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands over the activity's playlist first, then starts the service at the
            // playlist's current index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise they just move the playlist's selection and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle turns it off.
                if (getPlayOrder() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (savedRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the list view is registered for context menus. Each entry's
        // id is the raw list position and its group id is the action; onContextItemSelected adds
        // listOffset back. Example: with listOffset 0, a long press on row 3 gives entry id 3 and
        // playlist index 3.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only for a non-null item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // The entry id carries the list position, and -1 falls through to super. Group ids pick
        // the action: 1 to 3 are the ringtone types, 4 is share, 6 is track info, and 11 to 19 are
        // download, playback and cache actions.
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;
            handled = true;
            boolean hasChanges;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {
                        // Share builds its text from the chosen row rather than the playing track,
                        // with the same app-name fallback as buildShareIntent.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = "";
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String title;
                                    title = ThemeHelper.getAppName(this, themeId);
                                    nowPlaying = getString(R.string.listening_to) + " " + title;
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isRemote = audioItem.getType().isLiveStream();
                            // The item is remembered and dialog 3 is shown; preparing that dialog
                            // starts the fetch for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded, through the bound cache
                        // service or else by starting it. Group 11 asks for playback after the
                        // download and group 12 does not.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(audioItem.getUri(), false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(audioItem.getUri(), false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service.
                    if (playlist != null && audioCache != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    hasChanges = audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position));
                    if (hasChanges) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17: // stop
                    hasChanges = audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position));
                    if (hasChanges) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 18: // remove from cache
                    hasChanges = false;
                    // If the row is the playing track, the player is released before its cached
                    // entry is deleted. Other rows are deleted only when the cache service is
                    // bound.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCache != null) {
                                audioCache.deleteItem(playlist.getEntry(position));
                            }
                            hasChanges = true;
                        } else if (audioCache != null) {
                            audioCache.deleteItem(playlist.getEntry(position));
                            hasChanges = true;
                        }
                        if (hasChanges) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete uses the bound cache service when it is available and
                            // otherwise starts the service with a DELETE intent.
                            if (audioCache != null) {
                                audioCache.deleteItem(audioItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev253178.app305041.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before rebuilding, so restoreListState can return to
            // it.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.share) {
            startActivity(buildShareIntent());
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle entries leave handled false, so they are also passed to ThemeHelper and
            // then to super.
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries count as handled only when a playlist is present; otherwise they
            // fall through as well.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService currentService = audioService;
            }
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
        }

        // Unhandled entries go to ThemeHelper first, then to the superclass.
        if (!handled) {
            if (!ThemeHelper.handleOptionsItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        // Negative indices are ignored; any other index starts playback at that playlist index.
        if (index>=0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPause() {
        AdManager.prepare();
        AdManager.onDestroy();
        super.onPause();
        // The scroll position and player state are saved on each pause.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the details only while the dialog is meant to be showing. Each section's
                // heading, rule and text are shown only for non-empty text and hidden otherwise,
                // and a missing title shows no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted to the scroll view's queue, so it runs after
                                // this method returns.
                                scrollView.post(new ScrollToPositionTask(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for trackInfoItem and keeps the task in currentTask so it can
                // be cancelled. Live streams use InfoFetchTask, assets use MetadataLoader on the
                // asset file, and other items use UrlLoadTask on the URI.
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        trackInfoItem = audioItem;
                        Radio44611StreamInfoCallback callback = new Radio44611StreamInfoCallback(this,
                                audioItem);
                        InfoFetchTask stationInfoTask =
                                new InfoFetchTask(callback);
                        currentTask = stationInfoTask;
                        stationInfoTask.execute(audioItem.getUri());
                    } else {
                        trackInfoItem = audioItem;
                        Radio44611TrackInfoCallback callback = new Radio44611TrackInfoCallback(this,
                                audioItem);
                        if (audioItem.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(callback);
                            currentTask = loader;
                            try {
                                String fileName = audioItem.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                // Asset names are relative to the playlist folder: folder music
                                // and URI a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                loader.execute(getAssets().openFd(fileName));
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // Radio44611TrackInfoTask is posted to the handler instead.
                                ex.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio44611TrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            UrlLoadTask urlLoader = new UrlLoadTask(callback);
                            currentTask = urlLoader;
                            urlLoader.execute(audioItem.getUri());
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, a toast runnable is posted.
                    handler.post(new Radio44611TrackInfoToast(this));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in the field and applied to the list in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Applied once and then cleared, so a later resume does not scroll back.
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
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // trackInfoItem is saved only while a fetch is pending, and the info dialog's scroll
        // position only while that dialog is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.isEnabled();

        ThemeHelper.applyTheme(getSupportActionBar(), themeId);
        sourceType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service only when it is neither bound nor already requested. The
        // PLAYER_TYPE value matches the one the play button sends.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!autoRefresh) {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so registrations pair up across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio44611$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio44611$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio44611$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the title, time and buttons up to date with the service once the receivers are in
        // place.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio44611_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (autoRefresh) {
            unbindService(cacheConnection);
            autoRefresh = false;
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
        // Cached views are dropped so lazy lookups find fresh views later, and the spinner state
        // is cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();

        AdManager.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
    //endregion

}
