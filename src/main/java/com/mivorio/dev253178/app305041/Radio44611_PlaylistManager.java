/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist, expanding a
 * skeleton playlist into a full one, and saving a playlist to a file. Each job reports its outcome
 * as a broadcast and records its progress as a status name in shared preferences. The static
 * helpers read that status, so other components can check progress without binding to the service.
 * CANCEL is handled in onStartCommand on the main thread. It sets the cancelled flag and cancels
 * whatever serializer or builder the worker has stored in the volatile fields the two threads
 * share.
 */
package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44611_PlaylistManager extends IntentService {

  public static final String ACTION_LOAD =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.action.CANCEL";
  /**
   * Result broadcasts carry the playlist, the filename, the playlist id or a status name,
   * depending on the outcome.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_PARAM_FILENAME =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PARAM_PLAYLIST =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
  public static final String EXTRA_PARAM_PLAYLIST_ID =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_PARAM_FILES_RES_ID =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_PARAM_TITLES_RES_ID =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell, for
   * example, STALE from NOT_FOUND.
   */
  private static final String EXTRA_PARAM_STATUS =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
    "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String TAG = "PlaylistManager";
  /**
   * The last status is kept under STATUS_PREF in this preferences file, so getStatus can read it
   * from any ContextWrapper.
   */
  private static final String PLAYLIST_MANAGER_PREFS =
    "com.mivorio.dev253178.app305041.Radio44611.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  /**
   * Both fields are volatile because the worker thread assigns them while onStartCommand and
   * onDestroy read them on the main thread to cancel work.
   */
  private volatile PlaylistBuilder builder;
  private volatile PlaylistSerializer serializer;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, so for the rest of this instance's life LOAD and EXPAND requests report
   * cancellation; SAVE does not check it.
   */
  private volatile boolean cancelled;

  public Radio44611_PlaylistManager() {
    // The name given to the superclass names the worker thread that runs onHandleIntent.
    super("Radio44611_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is deliberately left running so the file write can finish; in any other
    // status a pending or running serializer is marked cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if (serializer != null && (serializer.isPending() || serializer.isRunning())) {
        serializer.state = TaskState.CANCELLED;
      }
    }
    // The builder is cancelled whatever the status, because an expansion result is worthless once
    // the service is gone.
    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      String message = "onHandleIntent() - action: " + action;
      // Each branch sets its status before doing the work, so isLoading, isSaving and isExpanding
      // report true for as long as the job runs.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        final long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
        handleLoading(filename, maxAgeMillisecs);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The skeleton may be null when the extra is missing; handleExpanding reports that as
        // ERROR_EXPANDING.
        final Playlist playlistSkeleton = intent.getParcelableExtra(EXTRA_PARAM_PLAYLIST);
        final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        final int descriptionsResId =
          intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId =
          intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        final String filename =
          intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // Saving follows expansion only when the flag is set and the filename is not empty. A null
        // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING after the
        // EXPANDED broadcast.
        final boolean saveAfterExpanding =
          !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
        handleExpanding(playlistSkeleton, filesResId, titlesResId, descriptionsResId,
          trackTypesResId, filename, saveAfterExpanding);
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist =
          intent.getParcelableExtra(EXTRA_PARAM_PLAYLIST);
        final String filename =
          intent.getStringExtra(EXTRA_PARAM_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation's handled outside this thread
      }
    }
  }
  /**
   * CANCEL has to act here because onHandleIntent runs requests one at a time. A queued cancel
   * would only arrive after the job it is meant to stop. The intent is still passed to super, so
   * it also reaches onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      String message = "onStartCommand() - action: " + action;
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (serializer != null) {
          serializer.state = TaskState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the saved playlist only when the serializer reads it without cancellation or failure
   * and it is fresh enough; otherwise it returns null with the reason left in status.
   */
  private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
    String message = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillisecs;
    Playlist playlist = null;
    message = "Checking for playlist: " + filename;
    // A new serializer replaces the field, so a CANCEL or onDestroy arriving during the read
    // reaches this one.
    serializer = new PlaylistSerializer();
    long ageMillisecs;
    if (serializer != null) {
      try {
        // The current time is taken before the read. Example: now 100000 and a saved timestamp of
        // 40000 give an age of 60000 ms, under the 86400000 default, so the playlist is FRESH.
        final long createDateMillisecs = System.currentTimeMillis();
        serializer.load(this, filename);
        // When the header read is cancelled, no status is set here and null is returned, so the
        // status stays as the caller set it; a failed read sets ERROR_LOADING.
        if (!serializer.isCancelled() && !serializer.isFailed()) {
          message = "mPlaylistSerializer ID = " + serializer.id;
          ageMillisecs = createDateMillisecs - serializer.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if (maxAgeMillisecs <= 0
            || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
            playlist = serializer.readPlaylist(this);
            message = "playlist ID = " + ((playlist != null) ? playlist.getId() : null);
            message = "Playlist deemed fresh, age: " + ageMillisecs
              + "ms, loaded: " + filename;
            setStatus(PlaylistStatus.FRESH);
          } else {
            message = "Playlist deemed stale, age: " + ageMillisecs
              + "ms, rejected: " + filename;
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!serializer.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        Log.w(TAG, "File not found, VAVAVOOM: " + filename);
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void handleLoading(String filename, long maxAgeMillisecs) {
    // An empty or null filename is reported at once as ERROR_LOADING, with no serializer created.
    if (filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    String message;
    Playlist playlist;
    message = "handleLoading: \"" + filename + "\", " + maxAgeMillisecs
      + ", mCancelled: " + cancelled;
    playlist = loadSavedPlaylist(filename, maxAgeMillisecs);
    // Cancellation is checked before the result, so even a fresh playlist is dropped if CANCEL
    // arrived during the read. A cancelled builder left over from an earlier EXPAND in this
    // instance also turns a load into CANCELLED_LOADING.
    if (cancelled
      || (serializer != null && serializer.isCancelled())
      || (builder != null && builder.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
    } else if (playlist != null) {
      broadcastLoaded(playlist, filename);
    } else {
      // A null playlist here means the status set by loadSavedPlaylist, such as STALE, NOT_FOUND
      // or ERROR_LOADING, goes out in the NOT_LOADED broadcast.
      broadcastNotLoaded(filename);
    }
  }

  /**
   * Builds a full playlist from the skeleton's title, modes and description plus tracks drawn from
   * four string-array resources. It then broadcasts the result and, when asked, saves it.
   */
  private void handleExpanding(Playlist playlistSkeleton, int filesResId,
                               int titlesResId, int descriptionsResId, int trackTypesResId,
                               String filename, boolean saveAfterExpanding) {
    if (playlistSkeleton == null) {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    // The id is captured up front so the error broadcasts below can name the playlist even when no
    // expanded playlist exists.
    final String playlistId = playlistSkeleton.getId();
    String message = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
    Playlist expandedPlaylist = null;
    if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistSkeleton.getId());
    } else {
      if (playlistSkeleton != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The new builder is stored in the field before building, so a CANCEL arriving mid-build
          // reaches it through onStartCommand.
          builder = new PlaylistBuilder(playlistSkeleton.getId(), playlistSkeleton.getActivityClassName());
          if (builder != null) {
            // The four arrays are passed to addTracks together, one entry per track in each array.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypesStr = resources.getStringArray(trackTypesResId);

            expandedPlaylist =
              builder
                .setTitle(playlistSkeleton.getTitle())
                .setRepeatMode(playlistSkeleton.getRepeatMode())
                .setPlaylistMode(playlistSkeleton.getPlaylistMode())
                .setDescription(playlistSkeleton.getDescription())
                .addTracks(files, titles, descriptions, trackTypesStr)
                .build();
            message = "playlist ID = " + playlistSkeleton.getId() + ", activityClassName = "
              + playlistSkeleton.getActivityClassName();
            message = "mPlaylistBuilder ID = " + builder.getId();
            message = "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = "
              + playlistSkeleton.getActivityClassName();
          }
        }
      }
    }
    // An early cancellation has already been broadcast above, so this branch stops it from being
    // reported twice.
    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
      // already reported
    } else if (builder != null && builder.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
    } else if (expandedPlaylist != null) {
      setStatus(PlaylistStatus.EXPANDED);
      broadcastExpanded(expandedPlaylist);
      // The EXPANDED broadcast goes out before the save, so status moves from EXPANDED through
      // SAVING to SAVED or ERROR_SAVING.
      if (saveAfterExpanding) {
        savePlaylist(expandedPlaylist, filename);
      }
    } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
    }
  }

  /**
   * Writes the playlist to the file and reports SAVED, or ERROR_SAVING when the input is invalid
   * or the write throws an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    String message;
    message = "savePlaylist(), filename: " + filename;
    message = "playlist: " + playlist;
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      message = "Saving playlist to: \"" + filename + "\"";
      // The field is replaced while status is SAVING, so onDestroy leaves this serializer alone;
      // only an explicit CANCEL marks it cancelled.
      serializer = new PlaylistSerializer(playlist);
      message = "playlist ID = " + playlist.getId();
      message = "mPlaylistSerializer ID = " + serializer.id;
      try {
        if (serializer != null) {
          serializer.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void broadcastLoaded(Playlist playlist, String filename) {
    final String message = "broadcastLoaded(), status: " + status;
    // A null playlist sends nothing at all, so a receiver gets neither a loaded nor an error
    // broadcast.
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PARAM_PLAYLIST, playlist);
      intent.putExtra(EXTRA_PARAM_FILENAME, filename);
      sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(String filename) {
    final String message = "broadcastNotLoaded(), status: " + status;
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist) {
    final String message = "broadcastExpanded(), status: " + status;
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PARAM_PLAYLIST, playlist);
      intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.getId());
      sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename) {
    final String message = "broadcastSaved(), status: " + status;
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    sendBroadcast(intent);
  }

  /**
   * The filename and the playlist id are added only when non-null, so receivers must check whether
   * each extra is present. The status name is always included.
   */
  private void broadcastError(String filename, String playlistId) {
    final String message = "broadcastError(), status: " + status;
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * The field is updated first for this instance's own checks. commit() then writes the name
   * synchronously, so a static getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF, status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
   * helpers return true.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name written by
   * setStatus is turned back into the enum with valueOf.
   */
  private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_PREF)) {
        status
          = PlaylistStatus.valueOf(prefs
          .getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        final String message = "got Status from prefs: "
          + status;
      }
    }
    return status;
  }

}
