/*
 * The URL is passed to execute, and the task is held as a TrackInfoTask so it can be cancelled.
 * Tags are read off the main thread, and the result reaches the listener on the main thread.
 * Cancelling drops the listener, so a late result is discarded.
 */
package com.mivorio.dev253178.app305041;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL in the background and hands them to the listener,
 * unless the task was cancelled; a file that can't be read gives TrackInfo.empty().
 */
public final class UrlLoadTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private TrackInfoListener listener;

    public UrlLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used. If the source can't be opened it throws a
            // RuntimeException, which the catch below turns into empty tags.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // When the artist tag is missing the album artist is used instead; other missing tags
            // stay null.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Release runs on both the success and the failure path, and any error it raises is
            // ignored.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Both checks are needed because cancel can race with the background work finishing.
        if (!isCancelled() && listener != null) listener.onTrackInfo(trackInfo);
    }
}
