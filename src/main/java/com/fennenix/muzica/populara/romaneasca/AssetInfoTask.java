/*
 * Runs metadata extraction for one asset off the main thread, then hands the result to the
 * listener given at construction. The asset's offset and length inside the package file are passed
 * to the retriever, so only that slice is read.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset file with {@link MediaMetadataRetriever} and reports them to a
 * {@link TrackInfoListener} on the main thread: null if the file could not be read. The task
 * closes the descriptor it is given. A cancelled task reports nothing.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private static final String TAG = "AssetInfoTask";

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and it must be non-null.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the tags of an asset", e);
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the descriptor are released
            // exactly once per task.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
