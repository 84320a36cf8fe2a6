/*
 * AsyncTask that reads an asset file's tags on a background thread with MediaMetadataRetriever and
 * builds a TrackInfo through MetadataBuilder. The result is passed to the TrackInfoListener on the
 * main thread unless the task was cancelled. Any failure ends in TrackInfo.empty() rather than an
 * exception.
 */
package com.mivorio.dev253178.app305041;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask
        implements TrackInfoTask {
    private TrackInfoListener listener;

    public MetadataLoader(TrackInfoListener listener){
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read, so execute must be given at least one argument; a null
     * first descriptor skips straight to the empty result.
     */
    private static TrackInfo doInBackground(AssetFileDescriptor... descriptor) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (descriptor[0] != null) {
            try {
                AssetFileDescriptor asset = descriptor[0];
                mediaMetadataRetriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

                MetadataBuilder metadataBuilder = new MetadataBuilder();
                // Artist falls back to the album artist tag when the artist tag is null; any other
                // missing tag is passed to the builder as null.
                return metadataBuilder.setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e1) {
                // Errors from setDataSource or from reading tags are printed, and control falls
                // through to the empty TrackInfo.
                e1.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    // The finally block runs after the built TrackInfo is computed and also on
                    // failure, so the retriever is released on every path; an error while
                    // releasing is only printed.
                    mediaMetadataRetriever.release();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The untyped AsyncTask entry point casts its first parameter to AssetFileDescriptor and
        // delegates to the typed helper above.
        return doInBackground((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means the task holds no reference to it after cancellation.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackInfo metadata = (TrackInfo)result;
        // Runs on the main thread; the result is delivered only if the task was not cancelled and
        // a listener is still set.
        if (!isCancelled() && this.listener != null)
            this.listener.onTrackInfo(metadata);
    }

}
