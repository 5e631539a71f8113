package com.fennenix.muzica.populara.romaneasca;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio229534_PlaylistManager extends IntentService {

    /**
     * Action, broadcast and extra names are derived from fixed prefixes. Senders and receivers
     * must use these constants, because the extras use a different prefix than the actions.
     */
    private static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229534.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "com.fennenix.muzica.populara.romaneasca.Radio229534.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOAD_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand() and onDestroy() read it on the main thread while
     * onHandleIntent() writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once set by ACTION_CANCEL this flag is never cleared, so every later LOAD or EXPAND handled
     * by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and stays reachable between separate
     * intents in the same process.
     */
    private static Playlist currentPlaylist = null;



    /**
     * Returns the prefix used to prepend all action names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current playlist, or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist or clears it (if argument given is null).
     * @param newPlaylist the playlist to make current, or null
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns the last known playlist status, as stored in the shared preferences.
     * @param context a Context which is used to create a SharedPreferences handle
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, so renaming a constant breaks values already saved.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
        }
        return status;
    }

    /**
     * Returns true only if the current playlist is in EXPANDING state.
     * @param context a Context as required by {@link #readStatus(ContextWrapper)}
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true only if the current playlist is in LOADING or EXPANDING state.
     * @param context a Context as required by {@link #readStatus(ContextWrapper)}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true only if the current playlist is in SAVING or EXPANDING state.
     * @param context a Context as required by {@link #readStatus(ContextWrapper)}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that, once delivered to a PlaylistManager service, will cause a playlist file to be loaded.
     * @param context the Context to create the intent for
     * @param filename the name of the file containing playlist data to load
     * @return an Intent initialized for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                Radio229534_PlaylistManager.ACTION_LOAD, null,
                context, Radio229534_PlaylistManager.class);
        loadIntent.putExtra(
                Radio229534_PlaylistManager.EXTRA_FILENAME,
                filename);
        // A max age of 0 turns off the age check in loadPlaylist(), so a file of any age is
        // accepted.
        loadIntent.putExtra(
                Radio229534_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return loadIntent;
    }

    public Radio229534_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio229534_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes through LocalBroadcastManager, so only receivers registered in this
        // process get it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so stopping the service does not
        // abandon a half-written file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Broadcasts an error status to registered receivers.
     * <p/>Current status, file name and playlist identification string
     * are broadcast in case a receiver wants to specify alternate actions.
     * @param filename name of the file being processed when the error occurred, or null
     * @param playlistId the playlist identifier, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // The broadcast carries the status field as it is at call time, so callers set the error
        // status before calling this.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_LOAD_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the current playlist status and writes it to the shared preferences file.
     * @param status one of the PlaylistStatus values
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so the status is persisted before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Loads a new Playlist from a file.
     * @param filename name of the file to load the playlist from
     * @param maxAgeMillisecs maximum age in milliseconds for which to consider loaded data valid
     * @return the loaded playlist or null if not found or too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A failure sets ERROR_LOADING; the caller
                // reports a cancel.
                if (loader.isCancelled() || loader.hasFailed()) {
                    loadedPlaylist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long loaderAge = (now - loader.timestamp);
                    // Example: with a max age of one day, a timestamp 2 hours old is FRESH and one
                    // 25 hours old is STALE. A timestamp in the future gives a negative age and is
                    // also treated as STALE.
                    if (maxAgeMillisecs <= 0
                            || (loaderAge >= 0 && loaderAge <= maxAgeMillisecs)) {
                        // The status becomes FRESH only after getPlaylist() returns, and
                        // AudioService is notified only after that.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                // A missing file is not an IO error. It becomes NOT_FOUND, which the caller
                // reports through ACTION_PLAYLIST_NOT_LOADED.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Writes a Playlist to a file slated for loading later.
     * @param playlist the playlist to save
     * @param filename name of the file to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and goes straight to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or on an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent() runs queued
            // intents one at a time and would only see it after the current task finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles tasks for this service.
     * @param intent the Intent that initiated the operation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return; // nothing to do
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // STEP 1: load the playlist from the file identified by the filename extra
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, data older than one day is treated as stale.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The cancellation check comes after loading, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist was returned.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // STEP 2: broadcast the loaded playlist if we have one, or broadcast a negative result otherwise
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before broadcasting, so receivers calling
                    // getCurrentPlaylist() see it.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // STEP 1: expand the current playlist from the resource arrays identified by the extras provided
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = "";
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing resource id defaults to 0. getStringArray(0) throws
            // Resources.NotFoundException, so all four array ids must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int types2ResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // A null filename passes this test. savePlaylist() then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Resources resources;
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null && (resources = getResources()) != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descsResId);
                    String[] trackTypes = resources.getStringArray(types2ResId);
                    {
                        // The expander takes its sources from the current playlist, so the
                        // expanded playlist keeps the same page URL and source settings.
                        expander.sourceUrl = playlist.radioPageUrl;
                        expander.descSource = playlist.descSource;
                        expander.titleSource = playlist.titleSource;
                        expander.trackTypeSource = playlist.trackTypeSource;
                    }
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            // STEP 2: broadcast the expanded playlist if we have one, or broadcast a negative result otherwise
            if (expander != null && expander.isCancelled()) {
                // Cancellation is checked before the result, so a cancelled expansion reports an
                // error even if a playlist was built.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before broadcasting, so receivers read the
                    // expanded version.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast. It sets its own status and sends
                    // its own SAVED or error broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // STEP 1: save the current (loaded and/or expanded) playlist to the filename provided
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is current, savePlaylist() reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // STEP 0: handled in onStartCommand() method instead
        }
    }
}
