/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a new playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes a playlist through a loader. The static lastPlaylist
 * carries results between these actions, so EXPAND and SAVE act on what the latest successful
 * LOAD, EXPAND or setLastPlaylist left there. Each LOAD, EXPAND and SAVE request records a
 * PlaylistStatus in a field and in shared preferences, where the static readStatus helpers query
 * it, and reports its outcome by local broadcast. CANCEL is handled in onStartCommand, which flags
 * the running loader or expander.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio229691_PlaylistManager extends IntentService {
    /**
     * Assigned on the worker thread by loadPlaylist and savePlaylist but read by onStartCommand
     * and onDestroy, hence volatile; it keeps the last loader created after its work ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned only by EXPAND and kept afterwards, so the cancellation check in a later LOAD
     * request also consults it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND store their result here,
     * and EXPAND and SAVE read it as input.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only ever set to true, by CANCEL in onStartCommand, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its current name, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio229691_PlaylistManager() {
        super("Radio229691_PlaylistManager");
    }

    /**
     * Common prefix of the action strings used for the request intents and the broadcasts.
     */
    public static String getActionPrefix() {
        return "com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.";
    }

    /**
     * Lets other components supply the input for EXPAND or SAVE without a prior LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every outcome is reported through it and onHandleIntent only runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running so the write can finish; otherwise
        // only flags are set, and the worker thread sees them through the isCancelled checks in
        // onHandleIntent.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // ask loader to cancel
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // ask expander to cancel
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a LOAD request with the staleness check disabled, unlike a LOAD intent lacking the
     * extra, which onHandleIntent treats as a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.LOAD", null, context, Radio229691_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
        // 0 means load the file without checking if its too old
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist found in file {@code filename}.
     *
     * @return the loaded playlist; {@code null} if there was an error
     * loading the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The result is non-null only on the FRESH path; every other path leaves a status for
        // onHandleIntent to report.
        Playlist playlist = null;
        PlaylistStatus errStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so age runs from the loader's timestamp to the start of
                // this request.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null; a failed loader sets ERROR_LOADING, a cancelled one leaves the
                // status to onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // the loader was stopped/canceled, don't continue
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    long age = currentMillis - loader.timestamp;
                    // A positive limit rejects timestamps in the future (age < 0) or older than
                    // the limit: with the 24-hour default of 86,400,000 ms, a timestamp 25 hours
                    // back gives age 90,000,000, so the status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // file is older than we want to accept, exit without loading
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in lastPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND with no stack trace; other I/O errors become
                // ERROR_LOADING.
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errStatus != null) {
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the request runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
                // default of 24 hours
                long maxAgeMillis = intent.getLongExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null or empty name fails before any loader is created; when it is null the
                // ERROR broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null-result branch, so a cancelled load goes out as an
                    // ERROR broadcast with CANCELLED_LOADING, replacing whatever status
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Other failures go out as PLAYLIST_NOT_LOADED with the status loadPlaylist
                    // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    } else {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch the playlist
                            // through getLastPlaylist; only its id travels in the intent.
                            Radio229691_PlaylistManager.lastPlaylist = playlist;
                            intent2.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                // EXPANDING is persisted before the input check, so even the missing-playlist
                // failure passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setLastPlaylist cannot swap the input
                // during expansion.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after expansion name the input playlist rather than the
                // expanded one.
                String originalPlaylistId = currentPlaylist.id;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
                        trackTypesResId = 0;
                // Callers must supply all four ids, each naming a string-array resource, because
                // getStringArray is called on every one of them.
                filesResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // Saving is considered only when the filename is not empty; a null filename still
                // reads the flag, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A CANCEL that arrived earlier stops the request here, before any expander
                // exists.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The input's id and name go to the constructor, and its source, category,
                        // description and genre are copied in below.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] fs = res.getStringArray(filesResId);
                            String[] ts = res.getStringArray(titlesResId);
                            String[] ds = res.getStringArray(descriptionsResId);
                            String[] tts = res.getStringArray(trackTypesResId);
                            expander.source = currentPlaylist.source;
                            expander.category = currentPlaylist.category;
                            expander.description = currentPlaylist.description;
                            expander.genre = currentPlaylist.genre;
                            // The four arrays are handed to expand as-is, with no length check
                            // here, and build produces the new playlist.
                            playlist = expander.expand(fs, ts, ds, tts).build();
                        }
                    }
                }
                // A CANCEL that lands during expand is detected only after build returns, and is
                // reported with the original id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the input, so a later SAVE or EXPAND works on the expanded
                        // playlist.
                        Radio229691_PlaylistManager.lastPlaylist = playlist;
                        // the new playlist's id
                        intent2.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get that first and
                    // then PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                return;
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
                Playlist playlist = lastPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.CANCEL".equals(action)) {
                // we don't do anything here, we rely on
                // onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * A null playlist or a null or empty filename falls through to the ERROR_SAVING tail, which an
     * IOException from save also reaches.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can flag it, while onDestroy leaves it alone
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast, and the return skips the error
                    // tail.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets both the in-memory playlist manager status
     * and the status kept in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Mode 0 is Context.MODE_PRIVATE; readStatus opens the same preferences file by name.
        SharedPreferences sp = getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                e.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status field, adding filename and playlist id
     * only when they are non-null; callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives UNKNOWN until a status has been stored; a stored value is turned back into the enum by
     * name, which works for the names setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultState = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager", 0);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                return PlaylistStatus.valueOf(sp.getString("STATUS", defaultState.name()));
            }
        }
        return defaultState;
    }

    /**
     * Reads the persisted status, so callers need no reference to a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s;
        s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s;
        s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs for each start request before the intent is queued for onHandleIntent, so CANCEL takes
     * effect at once instead of waiting behind the request in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229691.PlaylistManager.action.CANCEL".equals(action)) {
                // The volatile flag makes this visible to onHandleIntent on the worker thread.
                cancelled = true;
                if (loader != null) {
                    // tell loader to stop
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // tell expander to stop
                    expander.cancel();
                }
                // After both workers are flagged, stopSelf asks the system to stop the service;
                // onHandleIntent does nothing for CANCEL itself.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
