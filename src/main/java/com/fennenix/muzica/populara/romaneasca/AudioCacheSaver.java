/*
 * Serves save requests through the queued base: it looks up the live map by file name and writes
 * it to the private file of the same name, then replies with the outcome.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * app-private storage and answers SAVED, or ERROR (with ERROR_MESSAGE). When no map is
 * registered under the name any more, there is nothing to save: CANCELLED. Started with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends QueuedService {
    private static final String BROADCAST = "com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the request is queued. A service started with
        // startForegroundService must promptly enter the foreground.
        enterForeground(R.id.audio_cache_saver_notification, R.string.status_saving_cache);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String cancelledAction() {
        return BROADCAST + "CANCELLED";
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Reuses cancelledAction, so callers receive the same CANCELLED reply a cancelled request
        // gets.
        if (map == null) {
            send(reply(cancelledAction(), request));
            return;
        }
        try {
            map.writeTo(getFileStreamPath(filename));
            send(reply(BROADCAST + "SAVED", request));
        } catch (IOException | RuntimeException e) {
            send(reply(BROADCAST + "ERROR", request).putExtra(FileDownloader.EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }
}
