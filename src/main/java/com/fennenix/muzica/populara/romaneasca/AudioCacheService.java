/*
 * Keeps an in-memory map of audio items, keyed by source URI and tied to one named cache file, and
 * drives downloading, saving and loading of that map as an Android service. Work goes out as
 * intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their
 * local broadcasts come back to four inner receivers. Those receivers update item states, a
 * running count of active downloads and the foreground progress notification, then re-broadcast
 * the outcome as AudioCache events. A static registry hands maps to the saver and loader by
 * filename. The fields savingFile and loadingFile suppress a repeat request for a name already in
 * flight, and comparing lastUpdateTime with lastSaveTime decides whether a save is due.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fennenix.muzica.populara.romaneasca.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this service either by binding, which returns a ServiceBinder wrapping this
 * instance and exposing the AudioCacheApi methods below, or through the intent actions handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * A process-wide registry from cache filename to map, shared by every instance. It stays null
     * until the first putCacheMap, so every reader must check for null. It is a ConcurrentHashMap
     * because the saver and loader services reach it as well as this one.
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The count of downloads this service is waiting on. startDownload raises it, and each
     * DOWNLOADED, CANCELLED or ERROR that belongs to a tracked key lowers it. When it reaches zero
     * or below it is clamped to 0, the map is saved if it changed, and the foreground notification
     * is removed.
     */
    private int activeDownloads;
    /**
     * Set only when the saver reports SAVED for the name in savingFile. A cancelled or failed save
     * leaves it unchanged, so hasUnsavedChanges stays true and the next save attempt still runs.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on every completed load. Both stamps start at 0, so no
     * save is due until the first status change.
     */
    private long lastUpdateTime;
    /**
     * Holds the name of the file whose save is in flight, or "" when no save is running. The saver
     * receiver acts only on replies whose name matches this field.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * When this is non-empty, the named file is loaded as soon as the running save ends, whether
     * the save succeeds, is cancelled or fails.
     */
    private String pendingFile = "";
    /**
     * The name of the cache file that the active map belongs to. It starts as "" and only
     * switchCache changes it. Downloads are tagged with this name, and that tag is how a finished
     * download is routed to the right file.
     */
    private String currentFile = "";
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The keys whose end events should lower activeDownloads. The set is created on first use and
     * reset to null when its last key is removed, so every reader has to cope with null;
     * isDownloading already does.
     */
    private Set<String> downloadingFiles;

    /**
     * This listener is installed on every map the service adopts. A successful delete becomes a
     * DELETED broadcast, and a failed one becomes an ERROR broadcast carrying a message that names
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted)
                sendDeletedBroadcast(key, path);
            else sendErrorMessageBroadcast(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The active map. switchCache and merge-mode loads replace it, and onDestroy sets it to null,
     * which is why every API method below tests it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Fed by the active map on each state change. It broadcasts STATUS_CHANGE, which carries the
     * state as its enum name and the key under FILE, and then forwards the change to the external
     * listener if one is set.
     */
    private StatusListener internalListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            // This stamp comes first so that any change, including one arriving while a save is
            // still running, makes hasUnsavedChanges true again.
            lastUpdateTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.STATUS", state.name());
            broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * A null or empty filename is ignored. A null map removes that name's entry, so the same call
     * both registers and unregisters. The registry is created here on first use.
     */
    public static void putCacheMap(String currentFile, AudioCacheMap map) {
        if (currentFile != null && currentFile.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (map != null) caches.put(currentFile, map);
                else caches.remove(currentFile);
            }
        }
    }

    /**
     * Returns null when the name is empty, when the registry has not been created yet, or when no
     * map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String currentFile) {
        if (currentFile != null && currentFile.length() > 0 && caches != null)
            return caches.get(currentFile);
        else return null;
    }

    /**
     * Saves under currentFile only if something changed since the last successful save. For
     * example, with lastUpdateTime at 5000 and lastSaveTime at 4000, a save starts; with the two
     * equal, nothing happens. If currentFile is still "", startSaver ignores the request.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records a "notfound_<name>" flag in the service's private preferences. loadAndMerge reads
     * this flag and skips files that have already been merged or were missing. The edit is applied
     * asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An event is accepted only when it belongs to the active map: either its AUDIO_CACHE_FILENAME
     * equals currentFile, or its key is already in the map. Events that fail this test are
     * dropped, except a DOWNLOADED tagged with another file, which is passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.AUDIO_CACHE_FILENAME");
            // The filename tag comes from startDownload or cancelDownload. A download started
            // before setCurrentFile switched files therefore arrives with current false.
            boolean current = (filename != null && filename.equals(currentFile));

            // Adding the key to downloadingFiles makes sure its later end event lowers the
            // counter, even if by then the file tag no longer matches currentFile.
            if ("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current ||
                        cache.contains(key))) {
                    String path = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH");

                    cache.setState(key, CacheState.DOWNLOADING);

                    addDownloading(key);

                    sendDownloadingBroadcast(key, path);
                }
            }

            // A single DOWNLOADED can take both branches below. If the key is in the active map
            // but the tag names another file, the active map is updated here and the updater is
            // also asked to record the download in that other file.
            if ("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (current || cache.contains(key)) {

                        String path = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheState.DOWNLOADED);

                        // The PendingIntent comes from the requester through startDownload. If it
                        // has been cancelled it is skipped silently, and the rest of the
                        // bookkeeping still runs.
                        boolean autoplay = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }

                        // This has to be worked out before the key is removed from
                        // downloadingFiles, because once it is removed isDownloading returns false
                        // and the counter would never be lowered.
                        boolean decreaseDownloads = current || isDownloading(key);

                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }

                        sendDownloadedBroadcast(key, path);

                        // Example: with 2 active downloads, one finishing leaves 1 and nothing
                        // else happens. When the last one finishes, the count reaches 0, the map
                        // is saved if it changed, and stopForeground(true) removes the progress
                        // notification.
                        if (decreaseDownloads) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // download belongs to another cache file: let the updater record it there
                    if (!current) {
                        String path = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH");
                        // The updater needs all three values to record the item, so an event
                        // missing any of them is dropped without a broadcast.
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            // The action and the explicit component together target
                            // AudioCacheUpdater. All of the downloader's extras, AUTOPLAY and
                            // AUTOPLAY_INTENT among them, are copied before the filename, key and
                            // path are added under the updater's own extra names.
                            Intent saveIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.KEY", key);
                            saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PATH", path);
                            // On API 26 and higher a service started this way has to call
                            // startForeground soon after it starts, or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }

            // Progress is shown only in the notification. The displayed text is the last path
            // segment. For example, "/files/audio/song.mp3" becomes "song.mp3"; a path with only
            // backslashes, such as "a\\b.mp3", is split at the backslash; and a path with no
            // separator is shown whole.
            if ("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current ||
                        cache.contains(key))) {
                    long bytes = intent.getLongExtra("com.fennenix.muzica.populara.romaneasca.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fennenix.muzica.populara.romaneasca.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH");
                    String filenamePart = "";
                    if (path != null) {
                        filenamePart = path;
                        int lastIndex = filenamePart.lastIndexOf('/');
                        if (lastIndex < 0) lastIndex = filenamePart.lastIndexOf('\\');
                        if (lastIndex >= 0) filenamePart = filenamePart.substring(lastIndex + 1);

                    }

                    // Both byte counts default to 0 when the extra is missing, and they are cast
                    // to int. Sizes above 2,147,483,647 bytes keep only their low 32 bits after
                    // the cast.
                    Notification note = getNotificationBuilder().setContentText(filenamePart)
                            .setProgress((int) total, (int) bytes, false).build();

                    // This uses the same id as startForeground in startDownload, so the foreground
                    // notification is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }

            // A cancelled download gets its state set and the counter lowered, but no AudioCache
            // broadcast is sent. Listeners learn of it only through STATUS_CHANGE.
            if ("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (current || cache.contains(key))) {

                    cache.setState(key, CacheState.CANCELLED);

                    boolean decreaseDownloads = (current || isDownloading(key));

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }

                    if (decreaseDownloads) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The state is set to ERROR before the error broadcast goes out, so STATUS_CHANGE
            // reaches listeners ahead of ERROR.
            if ("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current ||
                        cache.contains(key))) {

                    cache.setState(key, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message goes into ERROR_MESSAGE and the key into FILE, as in
                        // sendErrorMessageBroadcast. An empty message falls back to a broadcast
                        // with an empty FILE.
                        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILE", key);
                        broadcastManager.sendBroadcast(broadcast);
                    } else sendErrorBroadcast();

                    // As in the DOWNLOADED branch, this is read before the key is removed, so a
                    // key still tracked in downloadingFiles lowers the counter.
                    boolean decreaseDownloads = (current || isDownloading(key));

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }

                    if (decreaseDownloads) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for the name in savingFile count; a reply for an older save is ignored.
     * Clearing savingFile lets startSaver accept the same name again, and each outcome then starts
     * any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // This is the only place lastSaveTime moves, and it is what makes
                    // hasUnsavedChanges false again.
                    lastSaveTime = System.currentTimeMillis();

                    sendSavedBroadcast(filename);

                    savingFile = "";

                    // loadFile clears pendingFile itself when it starts the load. The extra clear
                    // afterwards also covers the case where loadFile skipped because that name was
                    // already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelledBroadcast(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendErrorBroadcast();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * LOADED has two modes, chosen by MERGE_AND_DELETE. Merge mode answers loadAndMerge: it folds
     * another file's map into the active one and deletes that file. Normal mode answers loadFile
     * and adopts the loaded map for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // Merge mode only applies to a file other than the current one, since
                        // loadAndMerge never asks to merge currentFile.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is read from the static registry under its filename.
                            // If nothing is stored there, the reply does nothing and no LOADED is
                            // sent.
                            AudioCacheMap loadMap = AudioCacheService.getCacheMap(filename);
                            if (loadMap != null) {
                                // Re-pointing both listeners makes the adopted map report through
                                // this service, the same as a map created here.
                                loadMap.deleteListener = deleteListener;
                                loadMap.statusListener = internalListener;

                                if (loadMap != cache && cache != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // and the loaded map then becomes the active one. The check
                                    // above stops a map from merging into itself.
                                    loadMap.merge(cache);

                                }

                                cache = loadMap;

                                // The merged map is registered under currentFile, not under the
                                // merged file's name. That name's registry entry is removed a few
                                // lines later.
                                AudioCacheService.putCacheMap(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background, and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // The flag stops loadAndMerge from asking for this file again,
                                // whether or not its disk copy was present.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) caches.remove(filename);

                                loaded = true;
                            }

                        }
                        if (loaded) {
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }

                    } else {
                        // A LOADED for a file that is no longer current is ignored. Only the
                        // current file's load replaces the map and ends the load.
                        if (filename.equals(currentFile)) {
                            // The loader has put the loaded map in the registry, so switchCache
                            // adopts it and merges the interim map into it. If no map is found
                            // there, switchCache creates a new one and calls loadFile, but that
                            // call does nothing, because loadingFile still equals this name until
                            // it is cleared below.
                            switchCache(filename, true);

                            if (filename.equals(pendingFile)) pendingFile = "";

                            lastUpdateTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Only a load that is still running under this name is reported as cancelled.
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelledBroadcast(filename);
                    loadingFile = "";
                }
            }

            // In merge mode a missing file is just flagged, so it is not requested again. In
            // normal mode it is reported as an error, but only for the load in flight.
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendErrorBroadcast();
                        loadingFile = "";
                    }
                }
            }

            // Merge-mode errors are dropped without setting the flag, so a later loadAndMerge will
            // try that file again.
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendErrorBroadcast();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * These are replies to the SET_DOWNLOADED hand-off above. They finish the counter bookkeeping
     * for keys the service is still tracking.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a tracked key also lowers the
                    // counter and can trigger the save and the stop of the foreground
                    // notification.
                    if (isDownloading(key)) {

                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) downloadingFiles = null;
                        }

                        sendDownloadedBroadcast(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast of its own; it only releases the
            // tracked key.
            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) downloadingFiles = null;
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The network checks and the download folder are static and read them from this context.
        NetworkState.setContext(this);
        AudioCacheMap.setContext(this);

        // The "audio_cache" channel is created only on API 26 and higher. The notification builder
        // uses that channel id on every version, and older versions ignore it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download progress is hidden on the lock screen, and the channel is quiet: low
            // importance, with no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced, so the listener assignment below never
        // touches a shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        cache.statusListener = internalListener;

        // Each receiver is created and registered at most once, guarded by its null check.
        // onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter fd_bi = new IntentFilter("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.DOWNLOADED");
            fd_bi.addAction("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.DOWNLOADING");
            fd_bi.addAction("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.PROGRESS");
            fd_bi.addAction("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.CANCELLED");
            fd_bi.addAction("com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.ERROR");
            fd_bi.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fd_bi);
            }
        }

        if (saverReceiver == null) {
            IntentFilter cs_bi = new IntentFilter("com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.SAVED");
            cs_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.CANCELLED");
            cs_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheSaver.broadcast.ERROR");
            cs_bi.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cs_bi);
                // The in-flight markers are reset to "" at the same point the receiver that clears
                // them is registered.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter cl_bi = new IntentFilter("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.LOADED");
            cl_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cl_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.CANCELLED");
            cl_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheLoader.broadcast.ERROR");
            cl_bi.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cl_bi);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter cu_bi = new IntentFilter("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.SAVED");
            cu_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.CANCELLED");
            cu_bi.addAction("com.fennenix.muzica.populara.romaneasca.AudioCacheUpdater.broadcast.ERROR");
            cu_bi.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, cu_bi);
            }

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the intent-based commands. START and SET_ITEM only start the service. The other
     * actions map onto the same methods the binder exposes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.fennenix.muzica.populara.romaneasca.AudioCache.action.START")) {

        } else if (action.equals("com.fennenix.muzica.populara.romaneasca.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
            // With no FILENAME extra, the save uses currentFile. If both are empty, startSaver
            // drops the request.
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and nothing changed since the last successful save, no
            // saver is started. Without the flag, the save always starts, unless that name is
            // already being saved.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCacheFile(filename);

        } else if (action.equals("com.fennenix.muzica.populara.romaneasca.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

            // The name defaults to currentFile in the same way as a save. Loading a name that is
            // already loading is skipped in loadFile.
            loadFile(filename);
        } else if (action.equals("com.fennenix.muzica.populara.romaneasca.AudioCache.action.SET_ITEM")) {


        } else if (action.equals("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT");

            // startDownload's boolean result is dropped on this path, so callers learn the outcome
            // only from the broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }


        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // it still has start intents to deliver.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are removed before the final save. Any SAVED reply from that save therefore
     * never reaches this instance, and lastSaveTime is not updated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // The map may stay in the static registry after the service is gone, so its listeners are
        // detached to keep it from calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A save for the same name is never started twice. A save for a different name replaces
     * savingFile, after which the earlier save's reply is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map has to be in the registry
                // under that name before the saver starts.
                putCacheMap(filename, map);
                saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * A name that is already loading is skipped. Unlike the saver, the loader is started with
     * plain startService.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadIntent);

                if (filename.equals(pendingFile)) pendingFile = "";
            }
        }
    }

    /**
     * Makes newFilename current. A map already in the registry is adopted. Otherwise a fresh map
     * is registered and its load from disk is started, and the loaded contents arrive later
     * through LOADED, which calls this again with activate set.
     */
    private void switchCache(String newFilename, boolean activate) {
        AudioCacheMap newCache = getCacheMap(newFilename);
        if (newCache == null) {
            newCache = new AudioCacheMap(deleteListener);
            // With activate true, the outgoing map's entries are carried into the new one. With
            // activate false, as used by setCurrentFile when switching from another file, the new
            // map starts empty and the old one stays registered under its own name.
            if (activate && cache != null) newCache.merge(cache);
            cache = newCache;
            cache.statusListener = internalListener;
            AudioCacheService.putCacheMap(newFilename, cache);
            loadFile(newFilename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalListener;

            if (activate && cache != null)
                if (newCache != cache) {

                    newCache.merge(cache);

                }

            cache = newCache;
        }
        currentFile = newFilename;
    }

    /**
     * Both values are wall-clock milliseconds. For example, an update at 1000 and a save at 900
     * give true; a SAVED at 1200 then gives false. Equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * One builder is created lazily and reused for every progress update. Setting it ongoing and
     * alert-once keeps repeated updates from making sound or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    @Override
    public boolean download(String key) {
        // Equivalent to starting a download without overwrite or autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, already cached with its file on disk, or
     * queued now. Returns false when there is no cache, the key is empty or the network is
     * unavailable. On every path after the first check, the counter is raised and the service
     * enters the foreground; paths that queue no download lower it again.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already in flight returns before the counter changes, so a repeated
        // request is never counted twice.
        if (isDownloading(key)) return true;

        // The content text is reset because the builder is shared, and it still holds the filename
        // from the last progress update.
        Notification note = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, note);

        if (cache != null && key != null && key.length() > 0) {

            // Cached with its file on disk counts as success. If the file is gone, the item falls
            // through and is downloaded again.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                if (new File(path).exists()) {
                    cache.setState(key, CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", key);
                    broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);

                    endUnqueuedDownload();
                    return true;
                }

            }

            // When the network is unavailable, no state changes and the method returns false.
            if (NetworkState.isAvailable()) {
                cache.setState(key, CacheState.QUEUED);

                // The result of mkdirs is ignored, so a directory that already exists is not
                // treated as an error.
                File dirPath = new File(cache.getDirectory());
                dirPath.mkdirs();

                String path = cache.createPath(key);
                cache.setPath(key, path);
                Intent diSend = new Intent(this, FileDownloader.class);
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", key);
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH", cache.getPath(key));
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.ACCEPT_HEADER", "audio/*");
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", autoplay);
                // The download is tagged with the current cache file. If the user switches files
                // before it finishes, the DOWNLOADED event is routed to the updater instead of
                // changing the new map.
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUDIO_CACHE_FILENAME", currentFile);
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader always receives OVERWRITE false. Here the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                diSend.putExtra("com.fennenix.muzica.populara.romaneasca.extra.OVERWRITE", false);
                ArrayList<String> forbiddenList = new ArrayList<>();
                forbiddenList.add("text/html");
                diSend.putStringArrayListExtra("com.fennenix.muzica.populara.romaneasca.extra.UNACCEPTABLE_MIME_TYPES", forbiddenList);
                startService(diSend);

                addDownloading(key);

                return true;
            }
        }

        endUnqueuedDownload();
        return false;
    }

    /**
     * Undoes the counter raise for a request that queued nothing. Unlike the end-of-download
     * paths, it never saves the map.
     */
    private void endUnqueuedDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    @Override
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {

            CacheState state = cache.getState(key);

            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent broadcast = new Intent("com.fennenix.muzica.populara.romaneasca.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", key);
                broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TIMESTAMP", System.currentTimeMillis());
                broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(broadcast);
            }

        }
    }

    @Override
    public boolean deleteCachedFile(String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkState.isAvailable()) {
                boolean isCached = cache.isCached(key);
                if (isCached) {
                    // The callback works on the map captured here, so a later switch of the active
                    // map does not redirect the update.
                    final AudioCacheMap map = cache;
                    final String filename = cache.getPath(key),
                            sendFilename = key;

                    if (filename != null && filename.length() > 0) {
                        if (new File(filename).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        map.setDownloaded(sendFilename, false);
                                        map.setState(sendFilename, CacheState.READY);

                                        sendDeletedBroadcast(sendFilename, filename);
                                    } else {
                                        sendErrorMessageBroadcast(sendFilename, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                            task.execute(filename);
                        } else {
                            // When the file is already missing, the item is just reset, with no
                            // DELETED broadcast.
                            cache.setDownloaded(key, false);
                            cache.setState(key, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setItemState(String key, CacheState state) {
        // When the service has been destroyed, this setter and the next two do nothing.
        if (cache != null) cache.setState(key, state);
    }

    @Override
    public void setItemFlag(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }

    @Override
    public void setProgress2(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    @Override
    public void loadAndMerge(String key) {
        if (key.length() > 0) {
            boolean notfound = false;

            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) notfound = prefs.getBoolean("notfound_" + key, false);
            }

            if (!notfound && !key.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME", key);
                loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public void setCurrentFile(String currentFile) {
        if (currentFile.length() > 0) {
            if (cache != null) {
                if (currentFile.equals(this.currentFile)) return;

                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(currentFile, true);
                    return;
                }
                putCacheMap(this.currentFile, cache);
                saveCacheFile(this.currentFile);
            }
            switchCache(currentFile, false);
        }
    }

    @Override
    public CacheItem getItem(String key) {
        // When there is no map, this and the next three lookups fall back to an empty item, false,
        // or "".
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        return (cache != null) && cache.contains(key);
    }

    @Override
    public boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    @Override
    public String getCachedPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    private void addDownloading(String key) {
        // The set is created only when the first key is tracked, matching the null-when-empty rule
        // the end-of-download paths keep.
        if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
        downloadingFiles.add(key);
    }

    boolean isDownloading(String key) {
        // A null set or a null key both count as not downloading.
        return downloadingFiles != null && key != null && downloadingFiles.contains(key);
    }

    /**
     * The deleteListener and the deleteCachedFile callback both send this, with the key under
     * FROM_URI and the path under TO_PATH.
     */
    void sendDeletedBroadcast(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", key);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save and load cancellations share this action. The filename extra tells them apart.
     */
    void sendCancelledBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void sendDownloadedBroadcast(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", key);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void sendLoadedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when there is no message to report. FILE is set to "" instead of being left out.
     */
    void sendErrorBroadcast() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries a message together with the item key, and uses the same action as the message-less
     * form above.
     */
    void sendErrorMessageBroadcast(String key, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after the saver confirms the name in savingFile.
     */
    void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for keys in the active map, when the downloader reports that transfer has begun.
     */
    void sendDownloadingBroadcast(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennenix.muzica.populara.romaneasca.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", key);
        broadcast.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
}
