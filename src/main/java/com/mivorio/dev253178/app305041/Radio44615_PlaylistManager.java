/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * result by broadcast. onHandleIntent picks a path by action. LOAD reads a saved playlist through
 * a PlaylistSerializer and checks its age. EXPAND builds a full playlist from four string-array
 * resources with a PlaylistBuilder and may then save it. SAVE writes a parcelled playlist. Status
 * changes go both to a field and to private SharedPreferences, so the static query helpers can
 * read progress from other components. CANCEL is handled in onStartCommand on the main thread,
 * which sets a flag and cancels the current serializer or builder that the worker-thread code
 * later checks.
 */
package com.mivorio.dev253178.app305041;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio44615_PlaylistManager extends IntentService {

    /**
     * Preferences file and key that hold the name of the latest PlaylistStatus; setStatus writes
     * them and getStoredStatus reads them.
     */
    private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Actions a caller puts on the start intent; onHandleIntent and onStartCommand compare against
     * these.
     */
    public  static final String ACTION_EXPAND = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.EXPAND";
    public  static final String ACTION_LOAD   = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.LOAD";
    public  static final String ACTION_SAVE   = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.SAVE";
    public  static final String ACTION_CANCEL = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts, each sent with the default category; LOADED and EXPANDED
     * carry the playlist, while NOT_LOADED and ERROR carry the status name.
     */
    public  static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR               = "com.mivorio.dev253178.app305041.Radio44615.PlaylistManager.broadcast.ERROR";

    public  static final String EXTRA_PLAYLIST       = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST";
    public  static final String EXTRA_PLAYLIST_ID    = "com.mivorio.dev253178.app305041.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String EXTRA_STATUS         = "com.mivorio.dev253178.app305041.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_FILENAME       = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILENAME";

    /**
     * Inputs read only by the LOAD and EXPAND paths; a missing resource id defaults to 0 and a
     * missing max age to one day.
     */
    public  static final String EXTRA_MAX_AGE_MILLISECS            = "com.mivorio.dev253178.app305041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILES_RES_ID                 = "com.mivorio.dev253178.app305041.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID                = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.mivorio.dev253178.app305041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID           = "com.mivorio.dev253178.app305041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANSION         = "com.mivorio.dev253178.app305041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Both threads read and write them.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder   builder;
    /**
     * Set only by a CANCEL intent and not cleared here, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Radio44615_PlaylistManager() {
        super("Radio44615_PlaylistManager");
    }

    /**
     * These helpers read the stored status rather than a running instance, so any component with a
     * ContextWrapper can call them.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving below.
     */
    static boolean isLoading( ContextWrapper context ) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( ContextWrapper context ) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns the saved playlist only when it loads and is fresh enough, else null. The serializer
     * is kept in a field so onStartCommand and onDestroy can cancel it. If the serializer reports
     * cancelled or failed, no status is set and the caller's LOADING remains.
     */
    private Playlist loadSavedPlaylist( String filename,  final long maxAgeMillis ) {

        Playlist playlist = null;

        serializer = new PlaylistSerializer();

        if ( serializer != null ) {
            try {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();

                serializer.load( this, filename );

                if ( !serializer.isCancelled() && !serializer.isFailed() ) {

                    // Example: with the default max age of 86,400,000 ms and a timestamp
                    // 90,000,000 ms old, age exceeds the limit and the result is STALE with null
                    // returned. A negative age means a future timestamp, which is also STALE.
                    final long age = now - serializer.timestamp;

                    // a non-positive max age accepts a saved playlist of any age
                    if ( maxAgeMillis <= 0  ||  !(age < 0  ||  age > maxAgeMillis) ) {
                        playlist = serializer.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            } catch (FileNotFoundException e) {
                // The caller then sends NOT_LOADED with status NOT_FOUND, because the returned
                // playlist is null.
                Log.w( "PlaylistManager", "File not found, VAVAVOOM: " + filename );
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Both a null playlist and a null or empty filename lead to ERROR_SAVING and an ERROR
     * broadcast without touching storage. The status is SAVING while the serializer runs, which
     * tells onDestroy not to cancel it.
     */
    private void savePlaylist( Playlist playlist, String filename ) {

        if ( playlist != null ) {

            if ( filename != null  &&  !"".equals( filename ) ) {

                setStatus( PlaylistStatus.SAVING );

                serializer = new PlaylistSerializer( playlist );

                if (serializer != null) {
                    try {
                        // On an IOException, SAVED is never set and the ERROR broadcast carries
                        // ERROR_SAVING.
                        serializer.save( this, filename );
                        setStatus( PlaylistStatus.SAVED );
                        broadcastSaved( filename );
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus( PlaylistStatus.ERROR_SAVING );
                        broadcastError( filename, null );
                    }
                }
            } else {
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * The field is set first so broadcasts use the new status. commit() writes synchronously on
     * the worker thread, so the static readers see the new value once this returns.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( SHARED_PREF_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text names no enum constant.
     */
    private static PlaylistStatus getStoredStatus( ContextWrapper context ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( prefs != null  &&  prefs.contains( SHARED_PREF_STATUS ) ) {
            status = PlaylistStatus.valueOf(prefs.getString( SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Nothing is sent for a null playlist. The playlist goes in as an extra that receivers read
     * back with the filename it came from.
     */
    private void broadcastLoaded( Playlist playlist, String filename ) {

        if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( EXTRA_PLAYLIST, playlist );
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
            sendBroadcast( broadcastIntent );
        }
    }

    /**
     * The status name lets receivers tell STALE and NOT_FOUND apart, and it also covers a load
     * that returned null while the status stayed LOADING.
     */
    private void broadcastNotLoaded( String filename ) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( broadcastIntent );
    }

    /**
     * The id goes in as a separate extra, so receivers can match the result without unpacking the
     * playlist.
     */
    private void broadcastExpanded( Playlist playlist ) {

        if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( EXTRA_PLAYLIST, playlist );
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.getId() );
            sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved( String filename ) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( broadcastIntent );
    }

    /**
     * Null arguments are left out instead of stored as null extras, so receivers should check
     * whether each extra is present.
     */
    private void broadcastError( String filename, String playlist_id ) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        if ( playlist_id != null )
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist_id );

        sendBroadcast( broadcastIntent );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // The serializer is cancelled only when status is not SAVING, so a save in progress is
        // left to finish. The builder is cancelled whatever the status.
        if ( status != PlaylistStatus.SAVING  &&  serializer != null  &&  (serializer.isPending()  ||  serializer.isRunning()) )
        {
            serializer.state = TaskState.CANCELLED;
        }

        if ( builder != null  &&  (builder.isPending()  ||  builder.isRunning()) )
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time, so the serializer and builder
     * fields refer to the current job.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {

        if ( intent != null ) {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {

                // LOADING is recorded before the filename is validated, so a bad request briefly
                // shows as loading before ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY );

                if ( filename != null  &&  !"".equals( filename ) ) {

                    Playlist playlist = loadSavedPlaylist( filename, maxAgeMilliSecs );

                    // Cancellation is judged after loading. Any of the flag, a cancelled
                    // serializer, or a builder left cancelled by an earlier EXPAND in this
                    // instance makes the result CANCELLED_LOADING.
                    if ( !cancelled  &&  (serializer == null  ||  !serializer.isCancelled())  &&  (builder == null  ||  !builder.isCancelled()) ) {

                            if ( playlist != null ) {
                                broadcastLoaded( playlist, filename );
                            } else {
                                broadcastNotLoaded( filename );
                            }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {

                setStatus( PlaylistStatus.EXPANDING );

                // The parcelled playlist supplies the id, title, modes and activity class name,
                // while the tracks come from resources.
                Playlist playlist = intent.getParcelableExtra( EXTRA_PLAYLIST );

                if ( playlist != null ) {
                    Resources resources = null;

                    String  playlistId                  = playlist.getId();
                    int     filesResId                  = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int     titlesResId                 = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int     descriptionsResId   = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int     trackTypesResId             = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String  filename                    = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename is not equal to "", so saving can still be requested.
                    // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding  = !"".equals( filename )  &&  intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANSION, false );

                    Playlist expandedPlaylist = null;

                    // The flag is read once, so the checks before and after building agree even if
                    // CANCEL arrives in between.
                    final boolean cancelledBeforeStart = cancelled;
                    if ( cancelledBeforeStart ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.getId() );
                    }
                    else if ( playlist == null
                              ||  (resources = getResources()) == null
                              ||  (builder = new PlaylistBuilder( playlist.getId(), playlist.getActivityClassName() )) == null ) {
                        // nothing expanded; reported as an error below
                    } else {
                        // The four arrays are passed together to addTracks. The builder chain
                        // copies the title, repeat mode and playlist mode from the input playlist.
                        final String files[] = resources.getStringArray( filesResId );
                        final String titles[] = resources.getStringArray( titlesResId );
                        final String descriptions[] = resources.getStringArray( descriptionsResId );
                        final String trackTypes[] = resources.getStringArray( trackTypesResId );

                        expandedPlaylist = builder.setTitle( playlist.getTitle() ).setRepeatMode( playlist.getRepeatMode() ).setPlaylistMode( playlist.getPlaylistMode() ).addTracks( files, titles, descriptions, trackTypes ).build();
                    }

                    // The outcome is chosen in this order: cancelled before start, builder
                    // cancelled during the build, a built playlist, and otherwise ERROR_EXPANDING.
                    if ( cancelledBeforeStart ) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if ( builder != null  &&  builder.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( expandedPlaylist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        broadcastExpanded( expandedPlaylist );

                        // The save runs after the EXPANDED broadcast, so receivers get the
                        // playlist even if saving fails. The save sends its own SAVED or ERROR
                        // broadcast.
                        if ( saveAfterExpanding )
                            savePlaylist( expandedPlaylist, filename );
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {

                // SAVE sets SAVING first and then defers all checks and outcomes to savePlaylist.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlist = intent.getParcelableExtra( EXTRA_PLAYLIST );
                String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, filename );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the job it is meant to stop.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        if ( intent != null ) {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals( action ) ) {
                cancelled = true;
                if ( serializer != null )
                {
                    serializer.state = TaskState.CANCELLED;
                }
                if ( builder != null )
                {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // for any serializer or builder still pending or running.
                stopSelf();
            }
        }

        // The base class queues every intent for onHandleIntent, including CANCEL, which is
        // ignored there.
        return super.onStartCommand( intent, flags, startId );
    }
}
