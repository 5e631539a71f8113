/*
 * Runs on AsyncTask's worker thread with the uri as the first execute() parameter, then hands the
 * result to the listener from onPostExecute. The retriever lives only inside doInBackground:
 * opened, read through the shared readTags helper, and always released before the result leaves
 * the worker thread.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file, given by its uri, with
 * {@link MediaMetadataRetriever} and reports them to a {@link TrackInfoListener} on the main
 * thread: null if the file could not be read. A cancelled task reports nothing.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private static final String TAG = "RemoteMetadataTask";

    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The (uri, headers) form is the one that opens http uris as well as paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the tags of " + params[0], e);
            return null;
        } finally {
            // This runs after readTags has already built the TrackInfo, on both the success and
            // the failure path, so the native retriever is never left open.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
