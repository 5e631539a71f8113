/*
 * Handles each queued load request in handle and turns every outcome into a reply broadcast built
 * from the request by reply. No outcome is left without an answer.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app-private storage, registers the map with
 * AudioCacheService.putCacheMap under that name and then answers LOADED; or FILE_NOT_FOUND,
 * ERROR (with ERROR_MESSAGE) or CANCELLED. Replies echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends QueuedService {
    /**
     * Prefix of every reply action; the outcome name is appended to it.
     */
    private static final String BROADCAST = "com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.";

    @Override
    String cancelledAction() {
        return BROADCAST + "CANCELLED";
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        try {
            // getFileStreamPath resolves the name inside the app's private files folder.
            AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename));
            AudioCacheService.putCacheMap(filename, map);
            send(reply(BROADCAST + "LOADED", request));
        } catch (FileNotFoundException e) {
            send(reply(BROADCAST + "FILE_NOT_FOUND", request));
        } catch (IOException | RuntimeException e) {
            send(reply(BROADCAST + "ERROR", request).putExtra(FileDownloader.EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }
}
