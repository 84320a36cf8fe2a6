/*
 * Service that owns the audio cache map (a PlaylistTask keyed by source URI) and runs downloads,
 * saves and loads by starting the FileDownloader, AudioCacheSaver and AudioCacheLoader services.
 * Their results arrive at three receivers, which update the package-private fields
 * saving/savingFile, loading/loadingFile, queuedSave/queuedLoad and cache, and then re-announce
 * the results as AudioCache broadcasts. The PlaylistTask methods forward to cache and return
 * defaults when it is null. onCreate registers the receivers and resets the in-flight state.
 * onDestroy unregisters them, saves the loaded file and then drops the cache, after which every
 * request becomes a no-op or returns a default.
 */
package com.mivorio.dev253178.app305041;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistTask {
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The saving and loading pairs describe the single save and the single load in flight, with ""
	 * meaning none. startSave and loadCache use them to ignore a repeat request for the same file,
	 * and the receivers use them to ignore results for other files.
	 */
	boolean saving;
	String savingFile;
	boolean loading;
	String loadingFile;
	/**
	 * queuedSave is the file the current map was loaded from and is to be written back to.
	 * queuedLoad is a load deferred until that save finishes.
	 */
	String queuedSave = "";
	String queuedLoad = "";
	/**
	 * Replaced by the map a LOADED broadcast carries and set to null in onDestroy. startSave casts
	 * it to AudioCacheMap, so it must stay that type.
	 */
	PlaylistTask cache = new AudioCacheMap();
	CacheListener listener;
	private final Handler handler = new Handler();

    /**
     * Every AudioCache broadcast adds CATEGORY_DEFAULT. A broadcast only matches a filter that
     * lists all of its categories, and this service's own filters list this one.
     */
    void broadcastDownloading(String path, String filepath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", path);
        i.putExtra("com.mivorio.dev253178.app305041.extra.TO_PATH", filepath);
        sendBroadcast(i);
    }
    
    void broadcastCancelled(String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILENAME", path);
        sendBroadcast(i);
    }
    
    void broadcastDeleted(String oldFilepath, String filepath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", oldFilepath);
        i.putExtra("com.mivorio.dev253178.app305041.extra.TO_PATH", filepath);
        sendBroadcast(i);
    }

    void broadcastSaved(String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILENAME", path);
        sendBroadcast(i);
    }

    void broadcastLoaded(String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILENAME", path);
        sendBroadcast(i);
    }

    /**
     * Sends an empty FILE extra, for failures where no file or message is known.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILE", "");
        sendBroadcast(i);
    }
    
    void broadcastError(String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILE", path);
        sendBroadcast(i);
    }
    
    void broadcastError(String path, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILE", path);
        sendBroadcast(i);
    }
    
    void sendDownloaded(String oldFilename, String filepath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", oldFilename);
        i.putExtra("com.mivorio.dev253178.app305041.extra.TO_PATH", filepath);
        i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", autoplay);
        sendBroadcast(i);
    }
    
    /**
     * Returns early when the path is empty, when cache is null, or when that file is already being
     * saved. For example, two SAVE_CACHE requests for "a.dat" before SAVED arrives start one save.
     * savingFile is set before startService so the saver receiver can match the result.
     */
    private void startSave(String path) {
    	if (path == null || path.length() == 0 || cache == null || 
    		path.equals(savingFile)) {
    		return;
    	}
    	
    	Intent i = new Intent(this, AudioCacheSaver.class);
    	// The map itself travels as a Parcelable extra; the saver service receives this map, not a
    	// file path to the service's state.
    	i.putExtra("com.mivorio.dev253178.app305041.extra.AUDIO_CACHE", (AudioCacheMap) cache);
    	i.putExtra("com.mivorio.dev253178.app305041.extra.FILENAME", path);
    	saving = true;
    	savingFile = path;
    	startService(i);
    }
    
    /**
     * Ignores empty paths and a file already loading. The cache null check means no load starts
     * after onDestroy. No check of saving is made here; requestLoad is the route that orders a
     * save before a load.
     */
    void loadCache(String path) {
    	if (path == null || path.length() == 0 || cache == null || 
        	path.equals(loadingFile)) {
				return;
		}

		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mivorio.dev253178.app305041.extra.FILENAME", path);
    	loading = true;
    	loadingFile = path;
		startService(i);
		// A load started directly may still be sitting in queuedLoad; clearing it stops the saver
		// receiver from starting it a second time.
		if (path.equals(queuedLoad)) {
			queuedLoad = "";
		}
    }
    
    void broadcastStatus(String file, CacheState status) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, not its ordinal.
        i.putExtra("com.mivorio.dev253178.app305041.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev253178.app305041.extra.FILE", file);
        sendBroadcast(i);
    }

	/**
	 * Context.RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU), so older versions use the
	 * two-argument form. With the flag, other apps cannot deliver broadcasts to these receivers.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
        return new ServiceBinder(this);
    }

	@Override
	public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }
	
	@Override
	public void onCreate() {
		// The EMPTY sentinel is treated like null, so the service always starts with a real map
		// that can take a listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
		}
		cache.setListener(new CacheChangeListener(this));
		
		IntentFilter f;
    	// Each receiver is created and registered only while its field is null; onDestroy nulls
    	// the fields after unregistering, so registration and unregistration stay paired.
    	if (downloaderReceiver == null) {
		    f = new IntentFilter("com.mivorio.dev253178.app305041.FileDownloader.broadcast.DOWNLOADED");
		    f.addAction("com.mivorio.dev253178.app305041.FileDownloader.broadcast.DOWNLOADING");
		    f.addAction("com.mivorio.dev253178.app305041.FileDownloader.broadcast.CANCELLED");
		    f.addAction("com.mivorio.dev253178.app305041.FileDownloader.broadcast.ERROR");
		    f.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
        	if (downloaderReceiver != null) {
        		registerAppReceiver(downloaderReceiver, f);
        	}
    	}
    	
    	if (saverReceiver == null) {
		    f = new IntentFilter("com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.SAVED");
		    f.addAction("com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.CANCELLED");
		    f.addAction("com.mivorio.dev253178.app305041.AudioCacheSaver.broadcast.ERROR");
		    f.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
        	if (saverReceiver != null) {
        		registerAppReceiver(saverReceiver, f);
        		// The in-flight state is reset when the receiver is registered, so no earlier save
        		// or load can block a new one.
        		saving = false;
        		savingFile = "";
        	}
    	}
    	    	
    	if (loaderReceiver == null) {
		    f = new IntentFilter("com.mivorio.dev253178.app305041.AudioCacheLoader.broadcast.LOADED");
		    f.addAction("com.mivorio.dev253178.app305041.AudioCacheLoader.broadcast.CANCELLED");
		    f.addAction("com.mivorio.dev253178.app305041.AudioCacheLoader.broadcast.ERROR");
		    f.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
        	if (loaderReceiver != null) {
        		registerAppReceiver(loaderReceiver, f);
        		loading = false;
        		loadingFile = "";
        	}
    	}
	}

	@Override
	public void onDestroy() {
        // The receivers are unregistered first, so results arriving during teardown no longer
        // touch fields that are being reset.
        if (downloaderReceiver != null) {
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	saving = false;
        	savingFile = "";
        }
		
        if (loaderReceiver != null) {
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
        	loadingFile = "";
        }
				
        // This must run before cache is nulled, because startSave returns early when cache is
        // null. savingFile was reset just above, so the same-file check cannot block this final
        // save of the loaded file. Nothing runs when queuedSave is "".
        startSave(queuedSave);
		if (cache != null) {
			cache.setListener(null);
		}
        cache = null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// The action decides what the start intent does. SAVE_CACHE and LOAD_CACHE fall back to
		// the default cache file name when FILENAME is missing or empty.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev253178.app305041.AudioCache.action.START")) {
			// Nothing to do beyond starting the service.
		}
		else if (action.equals("com.mivorio.dev253178.app305041.AudioCache.action.SAVE_CACHE")) {
	        String path = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
	        if (path == null || path.length() == 0) {
	        	path = "com.mivorio.dev253178.app305041_cache.dat";
	        }
	        startSave(path);
	    }
		else if (action.equals("com.mivorio.dev253178.app305041.AudioCache.action.LOAD_CACHE")) {
	        String path = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FILENAME");
	        if (path == null || path.length() == 0) {
	        	path = "com.mivorio.dev253178.app305041_cache.dat";
	        }
	        loadCache(path);
	    }
		else if (action.equals("com.mivorio.dev253178.app305041.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.mivorio.dev253178.app305041.AudioCache.action.DOWNLOAD")) {
			String path = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FROM_URI");
	        // Both flags default to false when the extras are absent.
	        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev253178.app305041.extra.OVERWRITE", false);
	        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", false);
			download(path, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev253178.app305041.AudioCache.action.DELETE")) {
			String path = intent.getStringExtra("com.mivorio.dev253178.app305041.extra.FROM_URI");
			deleteItem(path);
		}
		
    	// START_NOT_STICKY: if the system kills the service, it is not recreated unless start
    	// intents are pending.
    	return START_NOT_STICKY;
	}

	/**
	 * Each PlaylistTask override forwards to cache when it exists. After onDestroy, setters do
	 * nothing and getters return false, CacheItem.empty(), "" or CacheState.NONE.
	 */
	@Override
	public void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public void setProgressState(String key, int progress, CacheState state) {
		if (cache != null) {
			cache.setProgressState(key, progress, state);
		}
	}

	@Override
	public void setFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	@Override
	public void setPath(String key, String filepath) {
		if (cache != null) {
			cache.setPath(key, filepath);
		}
	}

	@Override
	public void setStatus(String key, CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public boolean isTracked(String key) {
		return (cache != null ? cache.isTracked(key) : false);
	}

	@Override
	public boolean isDownloaded(String key) {
		return (cache != null ? cache.isDownloaded(key) : false);
	}

	@Override
	public CacheItem getItem(String key) {
		return (cache != null ? cache.getItem(key) : CacheItem.empty());
	}

	@Override
	public String getCachePath() {
		return (cache != null ? cache.getCachePath() : "");
	}

	@Override
	public CacheState getStatus(String key) {
		return (cache != null ? cache.getStatus(key) : CacheState.NONE);
	}

	@Override
	public String getFilePath(String key) {
		return (cache != null ? cache.getFilePath(key) : "");
	}

	@Override
	public String getTempPath(String key) {
		return (cache != null ? cache.getTempPath(key) : "");
	}

	@Override
	public String getNewPath(String key) {
		return (cache != null ? cache.getNewPath(key) : "");
	}

	/**
	 * The do/while(false) is a block that break can leave. It returns true when the file is
	 * already cached or a download was handed to FileDownloader. It returns false for an empty
	 * path, a null cache or no connectivity.
	 */
	public boolean download(String path, boolean overwrite, boolean autoplay) {
		boolean downloading = false;
		do {
			// Path and cache must be provided.
			if (path == null || path.length() <= 0 || cache == null) {
				break;
			}
			// The shortcut needs both the downloaded state and the file on disk. If isDownloaded
			// is true but the file is gone, execution falls through and downloads again. With
			// overwrite true, the shortcut is skipped, so the request needs connectivity.
			if (!overwrite && cache.isDownloaded(path)) {
				// If file is already downloaded and we are not overwriting, return true.
				File f;
				String newPath = cache.getFilePath(path);
				f = new File(newPath);
				if (f.exists()) {
					cache.setStatus(path, CacheState.READY);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev253178.app305041.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", path);
					i.putExtra("com.mivorio.dev253178.app305041.extra.TO_PATH", newPath);
					i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
					downloading = true;
					break;
				}
			}
			
            if (!ConnectivityUtil.isConnected(this)) {
            	break;
            }
            
            // Queue download.
            cache.setStatus(path, CacheState.QUEUED);
			// The cache directory and its parents are created so the downloader has somewhere to
			// write.
			File d = new File(cache.getCachePath());
			d.mkdirs();
			// setPath must come before the getFilePath call below, which reads back the path
			// stored here as the download target.
			String newPath = cache.getNewPath(path);
			cache.setPath(path, newPath);
	        // Add in queue.
    		Intent i = new Intent(this, FileDownloader.class);
    		i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", path);
	        i.putExtra("com.mivorio.dev253178.app305041.extra.TO_PATH", cache.getFilePath(path));
	        i.putExtra("com.mivorio.dev253178.app305041.extra.ACCEPT_HEADER", "audio/*");
	        i.putExtra("com.mivorio.dev253178.app305041.extra.AUTOPLAY", autoplay);
	        // The overwrite argument only decides whether the shortcut above is skipped; the
	        // downloader always receives false.
	        i.putExtra("com.mivorio.dev253178.app305041.extra.OVERWRITE", false);
	        // The downloader is told to accept audio and to reject text/html responses.
	        ArrayList<String> list = new ArrayList<String>();
	        list.add("text/html");
	        i.putStringArrayListExtra("com.mivorio.dev253178.app305041.extra.UNACCEPTABLE_MIME_TYPES", list);
	        startService(i);
	        
	        downloading = true;
		} while (false);
	 
		return downloading;
	}

	@Override
	public void setListener(CacheListener l) {
		listener = l;
	}
	
	/**
	 * If no file is loaded (queuedSave empty), it loads at once. If a different file is loaded,
	 * that file is saved first and this path waits in queuedLoad until the saver receiver starts
	 * it. If the path is the file already loaded, nothing loads and any deferred load is dropped.
	 */
	public void requestLoad(String path) {
    	if (path == null || path.length() == 0) {
    		return;
    	}
    	if (queuedSave == null || queuedSave.length() == 0) {
    		loadCache(path);
    		return;
    	}
    	if (!path.equals(queuedSave)) {
    		queuedLoad = path;
    		startSave(queuedSave);
    	}
    	else {
    		// No Op
    		queuedLoad = "";
    	}
	}

	
    /**
     * Only a DOWNLOADING item gets a CANCEL intent; QUEUED and every other status send nothing. A
     * CANCELLED broadcast back from FileDownloader is what sets the status CANCELLED, through the
     * downloader receiver.
     */
    public void cancelDownload(String path) {
    	if (cache == null || path == null || path.length() <= 0) {
    		return;
    	}
    	
    	CacheState item = cache.getStatus(path);
    	if (item == CacheState.QUEUED) {
    		
    	}
    	else if (item == CacheState.DOWNLOADING) {
            Intent i = new Intent("com.mivorio.dev253178.app305041.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            i.putExtra("com.mivorio.dev253178.app305041.extra.FROM_URI", path);
		    startService(i);
    	}
    }
    
    /**
     * Returns false for a null cache, an empty path, no connectivity or an item that is not
     * downloaded. It returns true when there is no stored file path, when deletion is handed to
     * DeleteTask, or when the file is already gone.
     */
    public boolean deleteItem(String path) {
		boolean deleting = false;
		
		do {
			if (cache == null || path == null || path.length() <= 0) {
            	break;
            }
            
            if (!ConnectivityUtil.isConnected(this)) {
            	break;
            }
            
            if (!cache.isDownloaded(path)) {
            	break;
            }
            
            String newPath = cache.getFilePath(path);
            if (newPath == null || newPath.length() <= 0) {
            	deleting = true;
            	break;
            }
            
            File f = new File(newPath);
            if (f.exists()) {
            	// In this branch the cache entry is left unchanged; DeleteTask is given the file
            	// path, and DeleteCallback is given the service, key and file path.
            	DeleteTask t = new DeleteTask(new DeleteCallback(this, path, newPath));
            	t.execute(newPath);
            	deleting = true;
            }
            else {
            	// The file is already missing, so the entry is reset at once to not downloaded and
            	// READY.
            	cache.setFlag(path, false);
				cache.setStatus(path, CacheState.READY);
            	deleting = true;
            }
		} while (false);
		
		return deleting;
    }
}
