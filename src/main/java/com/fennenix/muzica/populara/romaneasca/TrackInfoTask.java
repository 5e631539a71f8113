/*
 * Subclasses supply doInBackground and onPostExecute. The static helpers give the shared retriever
 * sequence: set a data source, read with readTags, then call release in a finally block. Because
 * AsyncTask skips onPostExecute after cancel, a cancelled lookup never reaches its listener.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track-info lookups ({@link Downloader}, {@link AssetInfoTask},
 * {@link RemoteMetadataTask}): each runs in the background and reports to its listener on the
 * main thread. A station keeps the running one so that it can {@code cancel(true)} it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The title, artist, album and year tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing key, which is where TrackInfo's null fields
        // come from.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        // Every failure is swallowed, so a finally block calling this can't replace the task's
        // result or its exception.
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares IOException from API 29 on.
        }
    }
}
