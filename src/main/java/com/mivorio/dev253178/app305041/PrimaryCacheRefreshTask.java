package com.mivorio.dev253178.app305041;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs off the UI thread, reconciling each playlist item's cache entry with storage and playback;
 * returns true when any entry changed.
 */
final class PrimaryCacheRefreshTask extends AsyncTask {
   Radio44638 radio;

   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      // Without a playlist or a cache service nothing is checked and false is returned.
      if(this.radio.playlist != null && this.radio.audioCacheService != null) {
         boolean storageReadable = StorageState.isReadable();
         boolean storageWritable = StorageState.isWritable();
         if(this.radio.audioService != null) {
            boolean servicePlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
            AudioItem currentItem = servicePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.radio.playlist.size();
            changed = false;
            // Stops early once cancelled; changes made so far stay applied.
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUrl();
                  boolean isCurrent = item.isSameAs(currentItem);
                  if(this.radio.audioCacheService.contains(url)) {
                     CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                     // Clear the cached flag when the cached copy can't be confirmed
                     if(cacheItem.isCached() && !(storageReadable && Radio44638.access$3100(this.radio, url))) {
                        this.radio.audioCacheService.setCached(url, false);
                        changed = true;
                     }

                     CacheStatus status = cacheItem.getStatus();
                     // Queued downloads start only with writable storage, for cacheable items
                     // whose source isn't local.
                     if(storageWritable && status == CacheStatus.QUEUED) {
                        if(item.isCacheable() && !item.getSource().isLocal()) {
                           this.radio.audioCacheService.startDownload(item.getUrl(), false, false);
                        }
                     } else if((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!servicePlaylist || !isCurrent)) {
                        this.radio.audioCacheService.setStatus(url, CacheStatus.STOPPED);
                        changed = true;
                     }
                  }

                  // The current item's status is set after the reset above, so it wins; a stopped
                  // service leaves it unchanged.
                  if(servicePlaylist && isCurrent) {
                     if(this.radio.audioService.isPlaying()) {
                        if(this.radio.audioService.isStreaming()) {
                           this.radio.audioCacheService.setStatus(url, CacheStatus.STREAMING);
                           changed = true;
                        } else {
                           this.radio.audioCacheService.setStatus(url, CacheStatus.PLAYING);
                           changed = true;
                        }
                     } else if(this.radio.audioService.isPaused()) {
                        this.radio.audioCacheService.setStatus(url, CacheStatus.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no playback service only the cached flags are checked; statuses are left alone.
            int count = this.radio.playlist.size();
            changed = false;
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUrl();
                  if(this.radio.audioCacheService.contains(url) && this.radio.audioCacheService.getItem(url).isCached() && !(storageReadable && Radio44638.access$3100(this.radio, url))) {
                     this.radio.audioCacheService.setCached(url, false);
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
      // A cancelled task never touches the adapter, even if entries changed.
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
