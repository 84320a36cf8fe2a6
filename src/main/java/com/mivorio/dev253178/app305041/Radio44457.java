/*
 * Shows a playlist of radio tracks in a list with play controls, and drives a separately running
 * audio service and a cache service through start intents and direct calls on their bound objects.
 * onStart binds both services and registers three broadcast receivers, and onStop unbinds and
 * unregisters them, so service events reach this screen only between those two calls. onCreate
 * builds the playlist from resource arrays, or, when it is expandable, asks the playlist manager
 * service to load or expand it; the manager's broadcasts then swap it in through
 * PlaylistManagerReceiver. Repeat and shuffle choices are applied to both the local playlist and
 * the service's playlist and stored in shared preferences. Track details come from a background
 * task started when dialog 3 is prepared, and dialog 2 displays them from the trackInfo fields.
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
 * Members left package-private are read and called by the receiver classes and helper objects that
 * take this activity in their constructors, so renaming them or making them private breaks those
 * classes.
 */
public class Radio44457 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Bundle keys: onSaveInstanceState writes each of them and onCreate reads them back, except
     * LIST_STATE, which onRestoreInstanceState reads.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LIST_STATE = "listState";

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask2 loadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState captures it only while that
     * dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Track details displayed by dialog 2; a null or empty value hides that field's heading,
     * divider and text there.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 fetches; if it survives in the saved state, onCreate treats
     * an info dialog as expected.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch for gettingTrackItem; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track arrays call for the playlist manager instead of a locally built list; it
     * also makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Saved list scroll state; onResume applies it once and then drops it.
     */
    private Parcelable listState;
    /**
     * The refresh action item, or null before the menu exists or when the menu leaves refresh out.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the menu exists, so onCreateOptionsMenu can show
     * the spinner later; it is kept across recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indexes in the click and context menu
     * handlers.
     */
    private int listOffset;
    /**
     * The activity's own playlist; it may be the same object as the service's or a separate one,
     * so the two are compared with isSamePlaylist.
     */
    Playlist playlist;
    PlaylistTask playlistTask;
    /**
     * Views looked up lazily on first use; onStop clears seekBar and trackTitle so they are found
     * again after a restart.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView trackTitle;
    private ImageView albumArt;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setTrackTitle; it is kept even when the title view is missing and
     * saved across recreation.
     */
    String statusText;
    /**
     * Null until the audio connection supplies a service and again after onDestroy; callers check
     * it before use.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean serviceReady;
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means the theme has not been read yet; onCreate fills it from ThemeHelper.
     */
    int themeColor = -1;
    /**
     * Read again from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The single toast that showToast reuses.
     */
    private Toast toast = null;
    boolean cacheBound;
    boolean recentlyRestored;

    static String getTag()
    {
        return "Radio44457";
    }

    /**
     * Forgets the running info fetch and its item, so after this call onDestroy does not cancel
     * the task and onSaveInstanceState does not save the item.
     */
    final void clearInfoTask()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Makes the same button and indicator change as the Paused branch of AudioServiceReceiver.
     */
    final void showPausedState()
    {
        updatePlayPauseButtons(false);
        if (loadingIndicator != null)
        {
            loadingIndicator.start();
        }
    }

    /**
     * Builds the share text for one item: the listening-to prefix and the title, then album,
     * artist and year in parentheses joined by ", " with empty parts skipped, then the URI if the
     * item asks for it to be shared. Example: title "Song", album "LP", no artist and year "1999"
     * give "<prefix> Song (LP, 1999)". With no title the result is the prefix plus the URI; with
     * neither a title nor a URI, or with a null item, it is an empty string, which callers replace
     * with the app name.
     */
    private String describeItem(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String nowPlayingPrefix = getString(R.string.listening_to);
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0)
            {
                trackDescription = nowPlayingPrefix + " " + title;

                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription += " (";
                    if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasArtist)
                        {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackDescription += artist;
                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }

                if (audioItem.shouldShareUri())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.getUri();
                }
            }
            else
            {
                String url = audioItem.getUri();
                if (url != null && url.length() > 0)
                {
                    trackDescription = nowPlayingPrefix + " " + audioItem.getUri();
                }
            }
        }

        return trackDescription;
    }

    /**
     * Checks external storage, then the playlist, a valid index and a non-live item, in that
     * order, and shows a toast for the first check that fails. If all pass, it sends the item, the
     * playlist folder and the ringtone type to SetRingtoneService. ringtoneType must be one of the
     * three RingtoneManager types, otherwise getTypeName throws while the toast text is being
     * built.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        // Live streams can't be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The device counts as a phone when the telephony service is missing. Only
                        // a device that reports PHONE_TYPE_NONE counts as having no phone, and
                        // then only the ringtone type is refused.
                        boolean isMobile = true;
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null)
                        {
                            isMobile = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }

                        if (!isMobile && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist. It
     * then scrolls to the first row and pixel offset that savePosition stored in this activity's
     * preferences, defaulting to the top. A null list view skips both steps, and any adapter set
     * elsewhere must be a PlaylistAdapter for the cast to succeed.
     */
    void updateListAdapter(ListView listView)
    {
        if (listView != null)
        {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null)
            {
                listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio44457);
                setListAdapter(listAdapter);
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int firstItem = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // The scroll is restored on getListView(), so the argument only decides whether
                // anything runs.
                listView = getListView();
                listView.setSelectionFromTop(firstItem, top);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and separately on the service's playlist, because the
     * two can be different objects, then stores the mode's name under PLAYLIST_MODE. A null or
     * empty toastText shows no toast, which the options menu handlers use.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(playlistMode);
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(playlistMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }

    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores it under
     * REPEAT_MODE, which savedRepeatMode and the repeat button read back.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Falls back to OFF when nothing is stored; setRepeatMode stores enum names, so the lookup
     * finds a matching constant.
     */
    final RepeatMode savedRepeatMode()
    {
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev253178.app305041.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * One Toast is created on first use and reused, so quick repeated taps replace the visible
     * text instead of stacking up new toasts.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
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
     * Shows exactly one of play and pause. The playing look is used only while the service plays
     * this activity's playlist, so passing true while another playlist plays still shows the play
     * button.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cache service has a local file for the given URI.
    boolean isCached(String uri)
    {
        // The short-circuit order keeps getFilePath from being called without a cache service or
        // with an empty URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks the position as current and, if the service is connected, hands it the playlist and
     * starts playback at that index with auto-resume off. The item is read through the list
     * adapter, so the position must be valid there. With a null item or no service, nothing
     * happens beyond moving the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", position);
                startService(startIntent);

                // Clearing the title view reference forces a fresh lookup, and it makes the next
                // updateNowPlaying set the title from the service again.
                trackTitle = null;

                // bindRequestedFlag stops onStart from asking for a second bind while this one is
                // pending; if already bound, the screen is refreshed at once.
                if (!serviceBound)
                {
                    bindRequestedFlag = true;
                    bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist just receives the new one. A service holding a different
            // playlist makes the method return without changing anything. If it holds the very
            // same object, index matching is skipped but the service's playback state is still
            // copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Try matching the current item first and then its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is used only when its item equals the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: if the service is at index 2 but that
                    // track sits at index 5 in the new list, 5 is chosen. If the item is found
                    // neither way, the index stays -1 and the new list keeps its own current
                    // index.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.setPlaybackState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Looks up the time view on first use; if the view is missing, the text is dropped.
     */
    void setTimeText(String timeText)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null)
        {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * statusText is set before the view lookup, so the saved state and the receivers' no-track
     * comparisons see the text even when the title view is missing.
     */
    void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitle == null)
        {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null)
        {
            trackTitle.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it when
     * done. The request carries a descriptor with path, modes and owner but no tracks, plus the
     * array ids and the JSON filename. The result arrives as PLAYLIST_EXPANDED or ERROR at
     * PlaylistManagerReceiver, which hides the spinner started here. If the builder returns null,
     * a toast appears and the list is rebound to whatever playlist is already held.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.EXPAND", null, this, Radio44457_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist pl = builder
                .setPath("Radio44457/radio_playlist_305041_253178_44457")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (pl != null)
        {
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", pl);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID", R.array.Radio44457_track_files);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio44457_track_titles);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio44457_track_descriptions);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio44457_track_types);
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44457_playlist.json");
            intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }


    /**
     * The local playlist's mode comes first, then the service's, then SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its pixel top, which updateListAdapter restores, along with
     * the playlist's player state and current index. Example: row 12 scrolled 30 pixels up gives
     * listIndex 12 and listTop -30.
     */
    private void savePosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no first child, so the offset defaults to 0.
        int listTop = view == null ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Returns false when either side is null; otherwise isSamePlaylist decides whether the service
     * is working on this screen's tracks.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * While the service is playing, the share text uses the service's now-playing text, skipping
     * the no-track placeholder, and appends the item's URI when sharing it is allowed. Otherwise
     * it describes the playlist's current item. If both give nothing, it names the app. The intent
     * carries plain text only.
     */
    private Intent createShareIntent()
    {
        String trackDescription = "";

        if (audioService != null && audioService.isPlaying())
        {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
                trackDescription = getString(R.string.listening_to) + " " + title;
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri())
            {
                if (trackDescription.length() > 0)
                {
                    trackDescription += " ";
                }
                trackDescription += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem audioItem = playlist.getCurrentItem();
            trackDescription =  describeItem(audioItem);
        }

        if (trackDescription.length() == 0)
        {
            String nowPlayingPrefix = getString(R.string.listening_to);
            String appTitle = ThemeHelper.getAppName(this, themeColor);
            trackDescription = nowPlayingPrefix + " " + appTitle;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);

        return intent;
    }

    /**
     * If the refresh item does not exist yet, the spinner is postponed through startProgress,
     * which onCreateOptionsMenu checks once it has the item.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    /**
     * Also clears a postponed request, so a spinner asked for earlier does not appear when the
     * menu is built.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        startProgress = false;
    }

    /**
     * Runs only while the service plays this playlist. A player that is not playing shows 0:00. A
     * playing one sets the title if the view reference was cleared, shows the position (a position
     * of -1 also shows 0:00) and posts positionUpdater one second later. The buttons are then
     * matched to the service's state.
     */
    final void updateNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (!audioService.isPlaying())
            {
                setTimeText("0:00");
            }
            else
            {
                if (trackTitle == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Update every second.
                    if (timeCurrent != null)
                    {
                        timeCurrent.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist and the filename to the playlist manager for saving; its
     * PLAYLIST_SAVED broadcast comes back to PlaylistManagerReceiver.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.SAVE", null, this, Radio44457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44457_playlist.json");
        intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * AdManager sees the back press before the activity handles it.
     */
    @Override
    public void onBackPressed()
    {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Play, pause and stop send the service's own actions. Previous and next go through the
        // service only while it plays this playlist; otherwise they just move the local current
        // index and redraw the list. Shuffle toggles on and off, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS starting from the stored value.
        if (v == null)
        {
            // Weird, but just to be on the safe side:
            return;
        }

        int id = v.getId();
        {
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    startIntent.putExtra("com.mivorio.dev253178.app305041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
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
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL)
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
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The menu item id holds the list position set by onCreateContextMenu, and the group id
        // picks the action; listOffset turns the position into a playlist index. An item id of -1
        // and unknown groups go to the superclass.
        boolean consumed = true;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            int position = listOffset + menuItemIndex;
            switch (item.getGroupId())
            {
                case 1: // Set ringtone
                {
                    // The same flags that decide whether these options appear in the menu are
                    // checked again here.
                    if (ringtoneEnabled)
                    {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: // Set notification sound
                {
                    if (notificationEnabled)
                    {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: // Set alarm sound
                {
                    if (alarmEnabled)
                    {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: // Share
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // An item with no title and no URI gives an empty description,
                                // which is replaced by the app name.
                                String trackDescription = describeItem(audioItem);
                                if (trackDescription.length() == 0)
                                {
                                    String nowPlayingPrefix = getString(R.string.listening_to);
                                    String appTitle = ThemeHelper.getAppName(this, themeColor);
                                    trackDescription = nowPlayingPrefix + " " + appTitle;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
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
                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.getType().isLiveStream();

                            // onPrepareDialog for dialog 3 reads gettingTrackItem and starts the
                            // fetch, so the item must be set before showDialog is called.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // Download automatically and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for cacheable, non-live items. A bound cache
                        // service is called directly; otherwise the same request goes through a
                        // DOWNLOAD start intent. The two download cases differ only in the
                        // autoplay flag.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: // Download manually
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD", null, this,
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download
                {
                    // Cancelling needs a bound cache service; this case has no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case 14: // Play track
                {
                    playTrack(position);
                    break;
                }
                case 15: // Set to start at track
                {
                    playTrack(position);
                    break;
                }
                case 16: // Pause after song
                {
                    if (audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Acts only on the track the service is currently on within this playlist;
                        // any other position does nothing.
                        if (playlist != null && playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }
                case 17: // Stop after song
                {
                    if (audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist != null && playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }
                case 18: // Clear cache for track
                {
                    boolean changed = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // For the playing track, auto-resume is turned off and the player is
                        // released before the cache entry is deleted; any other track just loses
                        // its entry. Without a connected audio service, nothing is cleared.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(playlist.getEntry(position));
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.deleteItem(playlist.getEntry(position));
                            changed = true;
                        }
                    }

                    // The list redraws only after a delete was requested, so the cache markers on
                    // the rows update.
                    if (changed)
                    {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case 19: // Delete Cached Track
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // As with downloads, the delete goes through the bound service when
                            // there is one and through a DELETE start intent otherwise.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.DELETE", null, this,
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    consumed = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }


    /**
     * Builds the screen, restores the saved dialog and title state, then gets a playlist. If the
     * playlist manager is idle, an expandable list is requested with a LOAD intent, and a fixed
     * list is built from the resource arrays at once. If the manager is busy, its broadcasts will
     * deliver the playlist, and only the refresh state is set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub controllerStub = (ViewStub) findViewById(R.id.music_controls);
        if (controllerStub != null)
        {
            controllerStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controllerStub.setInflatedId(-1);
            if (controllerStub.inflate() == null)
            {
                controllerStub.setVisibility(View.GONE);
            }
        }

        // Click listeners are attached to play, pause and stop only; the other control ids handled
        // in onClick get no listener here.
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

        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        boolean getInfoNow = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved item means an info fetch was in progress when the activity was recreated.
            getInfoNow = gettingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // If we are not in the middle of expanding a playlist, then figure out if we should start.
        if (!Radio44457_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The expandability check reads the type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio44457_track_types, R.array.Radio44457_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; when an info dialog is expected, 0 is sent
                // instead.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !getInfoNow)
                {
                    // If there is no info window expected, and the playlist is expandable,
                    // then make sure the playlist file isn't older than 24 hours.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
                // one leads to expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.action.LOAD", null, this, Radio44457_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME", "Radio44457_playlist.json");
                intent.putExtra("com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            }
            else
            {
                // A list that is not expandable takes its tracks straight from the four resource
                // arrays and is shown at once.
                playlist = new PlaylistBuilder(this)
                        .setPath("Radio44457/radio_playlist_305041_253178_44457")
                        .addTracks(this, R.array.Radio44457_track_files, R.array.Radio44457_track_titles, R.array.Radio44457_track_descriptions, R.array.Radio44457_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                updateListAdapter(listView);
            }
        }
        else
        {
            // If a playlist is loading or expanding, then assume it's expandable and show
            // the refresh progress. But only do so for the "main" onCreate() event.
            if (savedInstanceState == null)
            {
                // Only on a fresh start; on recreation both flags were already read from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio44457_track_types, R.array.Radio44457_track_files);
            }

            // The spinner is shown only while expanding, not during a plain load.
            if (Radio44457_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showInterstitial(this);

        Tracker.start(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Entries use group ids 6, 1, 2, 3 and 4 for their actions and the unadjusted list
        // position as item id, and onContextItemSelected adds listOffset again. A position outside
        // the playlist gets no options.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int realPosition = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(realPosition))
        {
            AudioItem audioItem = playlist.getItem(realPosition);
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
                // Set ringtone
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                // Set notification sound
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                // Set alarm sound
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                // Share
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll. Dialog 3 is an indeterminate progress dialog
        // whose cancel goes to CancelInfoListener. Unknown ids go to the superclass.
        Dialog dialog = null;

        switch (id)
        {
            case 0: // Loading
            {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2: // Track Info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DismissOnClickListener(this))
                        .setOnCancelListener(new DismissOnCancelListener(this))
                        .create();
                break;
            }
            case 3: // Getting Track Info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelInfoListener(this));
                dialog = progressDialog;
                break;
            }
            default: // Not one of ours.
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share and refresh items are removed when they are not wanted. refreshItem is set
        // before a postponed spinner is replayed, so showRefreshProgress finds the item and clears
        // startProgress.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAvailable)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                mShareActionProvider.setShareHistoryFileName("share_history.xml");
                // The share intent is built once, from the state at the time the menu is created.
                mShareActionProvider.setShareIntent(createShareIntent());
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
            if (startProgress)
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

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Cancels a pending info fetch with interruption, drops the service reference, and removes
        // the album art drawables and the view reference.
        AdManager.onPause();

        super.onDestroy();

        AudioService service = audioService;

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        if (albumArt != null)
        {
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Tapping a row plays it; a negative playlist index is ignored.
        int realPosition = listOffset + position;
        if (realPosition >= 0)
        {
            playTrack(realPosition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items, and the repeat items when there is no playlist, report unhandled so
        // ThemeHelper and then the superclass also see them. Refresh saves the scroll position
        // first so updateListAdapter can restore it when the expanded playlist arrives.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    AudioService service = audioService;
                }

                // This case shows the no-current-track toast after the playlist check.
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.share:
            {
                Intent intent = createShareIntent();
                startActivity(intent);
                break;
            }
            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        // Short-circuit order: ThemeHelper and the superclass run only for items this switch left
        // unhandled.
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockListActivity#onPause()
     */
    @Override
    protected void onPause()
    {
        // Saves the scroll position and playlist state on every pause for updateListAdapter to
        // read later; retaining is cleared here and set again by onRetainNonConfigurationInstance.
        AdManager.prepare();
        AdManager.onDestroy();

        super.onPause();
        savePosition();

        retaining = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.ListActivity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year, shoutcast
        // and description each show their heading, line and text when the value is non-empty and
        // hide all three otherwise, and an empty title shows the no-title string. Dialog 3 starts
        // the fetch for gettingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) // Track Info
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            text.setText(trackInfoTitle);
                        }
                        else
                        {
                            text.setText(getString(R.string.no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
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
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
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
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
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
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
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
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // The scroll is posted to the scroll view's message queue, so it
                                // runs after this preparation finishes rather than during it.
                                sv.post(new ScrollRunnable22(this, sv));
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
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) // Getting Track Info
        {
            AudioItem item = gettingTrackItem;
            if (item != null)
            {
                // Live streams use InfoFetchTask on the URI. Other items use TrackInfoListener2,
                // with MetadataLoader for assets and UrlLoadTask for everything else. Each task is
                // kept in trackInfoTask so it can be cancelled.
                if (item.getType().isLiveStream())
                {
                    gettingTrackItem = item;
                    TrackInfoCallback3 callback = new TrackInfoCallback3(this, item);
                    InfoFetchTask fetchTask = new InfoFetchTask(callback);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.getUri());
                }
                else
                {
                    gettingTrackItem = item;
                    TrackInfoListener2 callback = new TrackInfoListener2(this, item);
                    if (item.isAsset())
                    {
                        trackInfoTask = new MetadataLoader(callback);
                        try
                        {
                            // Example: folder "music" and URI "song.mp3" open the asset
                            // "music/song.mp3"; a null or empty folder uses the URI alone.
                            String url = item.getUri();

                            String playlistFolder = playlist != null ? playlist.getFolder() : null;
                            String urlPath;
                            if (playlistFolder == null || "".equals(playlistFolder))
                            {
                                // Just the name
                                urlPath = url;
                            }
                            else
                            {
                                // Folder + name
                                urlPath = playlistFolder + "/" + url;
                            }

                            ((MetadataLoader) trackInfoTask).execute(getAssets().openFd(urlPath));
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared, and ShowInfoRunnable2 is
                            // posted through the handler so it runs on the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null)
                            {
                                // Go back to the UI thread.
                                handler.post(new ShowInfoRunnable2(this, item));
                            }
                        }
                    }
                    else
                    {
                        trackInfoTask = new UrlLoadTask(callback);
                        ((UrlLoadTask) trackInfoTask).execute(item.getUri());
                    }
                }
            }
            else
            {
                // With no item, ToastRunnable2 is posted instead.
                if (handler != null)
                {
                    handler.post(new ToastRunnable2(this));
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
        return super.onPrepareOptionsMenu(optionsMenu);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The list state is kept here and applied in onResume.
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    @Override
    protected void onResume()
    {
        // Applies the saved list scroll once and then forgets it, so later resumes keep wherever
        // the user has scrolled.
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdManager.onActivityResumed(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.ListActivity#onRetainNonConfigurationInstance()
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change.
        retaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.actionbarsherlock.app.SherlockListActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the list scroll, the info dialog state, the refresh flags and the title for
        // onCreate and onRestoreInstanceState to rebuild. The pending info item is saved only when
        // it is non-null, so a missing entry restores as null.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Read from the live dialog view, so the stored trackInfoScrollY is the latest
                // scroll.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.ListActivity#onStart()
     */
    @Override
    protected void onStart()
    {
        // Refreshes the theme and player type, binds the audio and cache services, registers the
        // three receivers and updates the now-playing area. The null checks stop a receiver from
        // being registered twice; onStop clears them so the next start registers again.
        super.onStart();

        AdManager.isEnabled();

        ThemeHelper.applyTheme(getSupportActionBar(), themeColor);

        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when the service is already bound or when a bind from playTrack or an
        // earlier start is still pending.
        if (!serviceBound && !bindRequestedFlag)
        {
            bindRequestedFlag = true;

            Intent startIntent = new Intent("com.mivorio.dev253178.app305041.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev253178.app305041.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound only when cacheBound is not already set.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev253178.app305041.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev253178.app305041.Radio44457.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver  != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.ListActivity#onStop()
     */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the load task, unbinds the services and unregisters the receivers, then drops the cached
        // views and hides the spinner.
        super.onStop();

        if (playlistExpandable && !Radio44457_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting bindRequestedFlag lets the next onStart bind again.
            bindRequestedFlag = false;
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

        // Clearing these references makes the next lookups fetch the views again and makes
        // updateNowPlaying set the title afresh.
        trackTitle = null;
        seekBar = null;

        hideRefreshProgress();
        AdManager.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    boolean serviceBound = false;
    /**
     * Set when a bind to the audio service is requested and cleared in onStop, so onStart and
     * playTrack do not ask for a second bind.
     */
    private boolean bindRequestedFlag = false;

    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

    /**
     * Started when playback pauses, and stopped on preparing, stopped or playing, at which point
     * the receivers also make the time text visible.
     */
    ProgressIndicator loadingIndicator = new ProgressIndicator(new BlinkRunnable3(this));

    /**
     * updateNowPlaying posts this with a one-second delay while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdater4(this);

    /**
     * These flags decide both whether the context menu entries appear and whether their handlers
     * act; shareAvailable decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAvailable = false;

    boolean ready = false;
}
