/*
 * For each SET_DOWNLOADED request, finds the target map and records KEY's file path, pinned flag
 * and DOWNLOADED state. It then writes the map to disk and replies. Using the registered map when
 * there is one keeps the saved file in step with the in-memory map.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Intent;

import com.fennenix.muzica.populara.romaneasca.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the active one: in the map of
 * AUDIO_CACHE_FILENAME (the one registered under that name, else the file read, else a new map)
 * KEY gets PATH and is marked downloaded, and the map is saved to that file. Answers SAVED,
 * ERROR or CANCELLED, echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 * Started with startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends QueuedService {
    private static final String BROADCAST = "com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.";
    /**
     * The only action handle accepts; any other action is answered with ERROR.
     */
    static final String ACTION_SET_DOWNLOADED = "com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.action.SET_DOWNLOADED";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(R.id.audio_cache_updater_notification, R.string.status_saving_cache);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String cancelledAction() {
        return BROADCAST + "CANCELLED";
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(FileDownloader.EXTRA + "KEY");
        String path = request.getStringExtra(FileDownloader.EXTRA + "PATH");
        try {
            // A wrong action or a missing extra throws here, and the catch below turns it into an
            // ERROR reply whose message names the request.
            if (!ACTION_SET_DOWNLOADED.equals(request.getAction()) || filename == null || key == null || path == null)
                throw new IllegalArgumentException("Incomplete request " + request);
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Only a missing file starts a new empty map. A file that exists but is unreadable
                // aborts with ERROR rather than being overwritten.
                try {
                    map = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Three separate setter calls, each notifying the map's status listener if one is set;
            // a map just read or created has none.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            map.writeTo(file);
            send(reply(BROADCAST + "SAVED", request));
        } catch (IOException | RuntimeException e) {
            send(reply(BROADCAST + "ERROR", request).putExtra(FileDownloader.EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }
}
