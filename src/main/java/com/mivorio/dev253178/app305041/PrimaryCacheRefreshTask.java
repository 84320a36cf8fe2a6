/*
 * Reconciles the cache service's records with the activity's playlist on a background thread, and
 * refreshes the list when any record changed. Tracked items have unconfirmed cached flags cleared,
 * queued downloads started, and PLAYING or STREAMING states reset when the service isn't on them;
 * when the service holds the same playlist, its current item gets its live state. doInBackground
 * returns a Boolean change flag that onPostExecute reads on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PrimaryCacheRefreshTask extends AsyncTask {
   /**
    * Owning activity; it must be set before execute, since doInBackground reads its fields at
    * once.
    */
   Radio44638 radio;

   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.radio.playlist != null && this.radio.audioCacheService != null) {
         boolean storageReadable = ConnectivityUtil.isCachingEnabled(this.radio);
         boolean storageWritable = ConnectivityUtil.isCachingEnabled(this.radio);
         if(this.radio.audioService != null) {
            boolean servicePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
            // The empty placeholder is used only when servicePlaylist is false, and every later
            // use of isCurrent is paired with that flag.
            AudioItem currentItem = servicePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.radio.playlist.size();
            changed = false;
            // isCancelled is checked on each pass, so a cancel stops the scan between items.
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  boolean isCurrent = AudioItem.isSame(item, currentItem);
                  // Only items the cache service tracks have their record checked here; the
                  // live-state block below runs for tracked and untracked items alike.
                  if(this.radio.audioCacheService.isTracked(url)) {
                     CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                     // Clear the cached flag when the cached copy can't be confirmed
                     if(cacheItem.isCached() && !(storageReadable && this.radio.isCached(url))) {
                        this.radio.audioCacheService.setFlag(url, false);
                        changed = true;
                     }

                     CacheState status = cacheItem.getState();
                     // A queued item is downloaded only when caching is enabled and the item is
                     // cacheable and not an asset.
                     if(storageWritable && status == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.isAsset()) {
                           this.radio.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!servicePlaylist || !isCurrent)) {
                        this.radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // If the service is neither playing nor paused, the current item's state is left
                  // as it is.
                  if(servicePlaylist && isCurrent) {
                     if(this.radio.audioService.isPlaying()) {
                        if(this.radio.audioService.isStreaming()) {
                           this.radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.radio.audioService.isPaused()) {
                        this.radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no playback service no item can be current, so only the cached-flag check runs.
            int count = this.radio.playlist.size();
            changed = false;
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  if(this.radio.audioCacheService.isTracked(url) && this.radio.audioCacheService.getItem(url).isCached() && !(storageReadable && this.radio.isCached(url))) {
                     this.radio.audioCacheService.setFlag(url, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         if(this.radio.playlist != null) {
            AudioCacheService cacheService = this.radio.audioCacheService;
         }
         changed = false;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task skips the refresh, and the adapter is notified only when at least one
      // record changed.
      if(!this.isCancelled()) {
         if(changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
      }
   }
}
