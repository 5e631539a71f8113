package com.fennenix.muzica.populara.romaneasca;

/**
 * Receives the tags that {@link AssetInfoTask} or {@link RemoteMetadataTask} read, on the main
 * thread.
 */
interface TrackInfoListener {

    /** @param trackInfo the file's tags, or null if the file could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
