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

/**
 * IntentService that loads, expands and saves the current playlist and reports
 * the results through local broadcasts.
 */
public class Radio244303_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio244303.PlaylistManager.";
    /**
     * Extra keys use this prefix, not ACTION_PREFIX, so receivers must read extras with these
     * exact keys.
     */
    private static final String EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.";
    private static final String PREFS_NAME = "com.fennenix.muzica.populara.romaneasca.Radio244303.PlaylistManager";

    private static final String EXTRA_INT__FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_INT__TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_INT__DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_INT__TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_BOOL__SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STRING__FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_LONG__MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STRING__PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STRING__STATUS = EXTRA_PREFIX + "extra.STATUS";


    /**
     * Receivers build the broadcast actions from this, for example the prefix plus
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String PREF_STATE_KEY = "STATUS";

    // *************** Actions start here ***************

    /**
     * Actions to be handled by this class
     * Intent with one of these values can only be handled by this class
     **/
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    // We start in an unknown state.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * so writes must be visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;         // volatile due to cancel method
    private volatile Playlist.PlaylistExpander expander;     // volatile due to cancel method
    private volatile boolean cancelled;

    /**
     * Only the currently loaded or expanded playlist is kept in memory for reception
     * by clients' calls to getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio244303_PlaylistManager() {
        super("Radio244303_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file
     * without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit 0 replaces the one-day default read in onHandleIntent, and loadPlaylist
        // treats it as no age limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio244303_PlaylistManager.class);
        intent.putExtra(EXTRA_STRING__FILENAME, filename);
        intent.putExtra(EXTRA_LONG__MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an ongoing load or expand when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // if we are loading the playlist, also cancel
        // that process - except while saving
        if (status != PlaylistStatus.SAVING) {
            // A save is not interrupted, so the file is never left half written by shutting down.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if we are expanding the playlist, also cancel that
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_STRING__FILENAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_LONG__MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast without
                // a load attempt.
                if (filename != null && !"".equals(filename)) {
                    // load the playlist here...
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // notice that we check both cancelled and loader/expander.cancelled
                    // because we can be cancelled before the loader/expander has been
                    // created
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // status still holds the reason set by loadPlaylist, such as NOT_FOUND or
                    // STALE, and is sent as the status extra.
                    if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //broadcast extras
                        localIntent.putExtra(EXTRA_STRING__STATUS, status.name());
                        localIntent.putExtra(EXTRA_STRING__FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);

                    }
                     else { // playlist loaded

                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // broadcast extras
                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_STRING__FILENAME, filename);
                        localIntent.putExtra(EXTRA_STRING__PLAYLIST_ID, playlist.id);
                        // Sent after currentPlaylist is updated, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else { // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // ids of the string-array resources holding the tracks to add
                int filesResId = intent.getIntExtra(EXTRA_INT__FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_INT__TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_INT__DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_INT__TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_STRING__FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_BOOL__SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // Covers a cancel that arrived before the expander was created, when there is no
                // expander to mark.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            // All four resource-id extras must be given; a missing one defaults to
                            // 0, which is no valid resource, so getStringArray throws
                            // Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // start from the tracks of the current playlist
                            expander.trackUrls = current.trackUrls;
                            expander.trackDescriptions = current.trackDescriptions;
                            expander.trackTitles = current.trackTitles;
                            expander.trackTypes = current.trackTypes;
                            playlist = expander.expand(files,titles,descriptions,trackTypes).build();
                        } else { // expander null
                            playlist = null;
                        }
                    } else { // resources null
                        playlist = null;
                    }
                }
                // onStartCommand may cancel the expander while expand runs; the result is then
                // dropped and currentPlaylist keeps the old playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // broadcast extras
                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_STRING__PLAYLIST_ID, playlist.id);
                        // currentPlaylist is updated before this broadcast so receivers read the
                        // expanded playlist.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else { // playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename this ends with ERROR_SAVING and an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_STRING__FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling has already been handled in onStartCommand
            }
        } // if intent null
    }   // onHandleIntent

    /**
     * Cancel requests are acted on as soon as they arrive instead of being queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel reaches a load or expand already running on the worker thread.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())){
            // mark current action as cancelled and stop this service
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            this.stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * The currently loaded playlist is kept in memory so that clients
     * of this service can query it when needed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first so broadcasts sent next carry the new status; the preference lets
     * other components read it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATE_KEY, status.name());
                // commit writes the preference file synchronously
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant, so renaming a constant breaks values already
     * saved.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs != null && prefs.contains(PREF_STATE_KEY) ?
                PlaylistStatus.valueOf(prefs.getString(PREF_STATE_KEY,
                        PlaylistStatus.UNKNOWN.name())) : defStatus;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The stored status persists across restarts, so this can still report LOADING when a process
     * ended during a load.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra tells receivers which step failed; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STRING__STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_STRING__FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_STRING__PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Loads the playlist from the file given by filename. A positive maxAgeMillis
     * rejects files older than that.
     *
     * @param filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on cancel, stale or missing file, or an I/O error; the status set here
        // tells the caller which one.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        // initialise loader from filename
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from just before the
                // file is opened.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read is skipped, so null is returned with ERROR_LOADING;
                // onHandleIntent then turns a cancel into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less loads any file. With the one-day default of 86400000
                    // ms, a file changed 2 hours ago (age 7200000) loads, one changed 25 hours ago
                    // is STALE, and a modification time in the future (negative age) is also
                    // STALE.
                    if (maxAgeMillis <= 0L    // not positive - no age limit
                            || age >= 0L && age <= maxAgeMillis) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // the file is older than allowed
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // loader != null
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays true unless the save succeeds, so a null playlist, a null or empty filename, or an
        // IOException all end with ERROR_SAVING.
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    errorSaving = false;

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // broadcast extras
                    localIntent.putExtra(EXTRA_STRING__FILENAME, filename);

                    broadcastManager.sendBroadcast(localIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
