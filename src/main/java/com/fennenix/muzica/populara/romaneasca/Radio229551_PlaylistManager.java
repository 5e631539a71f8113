/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist, EXPAND rebuilds the current playlist from four string-array resources and may then
 * save it, SAVE writes the current playlist to a file, and CANCEL takes effect at once in
 * onStartCommand. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static query methods can read progress from any ContextWrapper
 * without binding to the service. Results go out as local broadcasts whose actions share one
 * prefix. Error broadcasts carry the status just set, so a status must be stored before
 * broadcastError runs. The latest loaded or expanded playlist lives in a static field that
 * outlives service instances and can be read or replaced through the static accessors.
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

/**
 * An {@link IntentService} subclass for asynchronous loading, expanding and saving of {@link Playlist Playlists}.
 * <p>
 * The current {@link PlaylistStatus} is kept in shared preferences and results are reported through local
 * broadcasts.
 */
public class Radio229551_PlaylistManager extends IntentService
{
    /**
     * Prefix for every action this service accepts and every broadcast it sends. With its trailing
     * dot removed, it is also the name of the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229551.PlaylistManager.";

    /**
     * Creates an intent that starts this service to load the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio229551_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is. When
        // this extra is absent, onHandleIntent uses its one-day default instead.
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Static, so the playlist survives after the service is destroyed. LOAD and EXPAND replace it
     * only on success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last written to preferences. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader ran last, whether for loading or for saving, so cancel and destroy
     * can reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Radio229551_PlaylistManager()
    {
        super("Radio229551_PlaylistManager");
    }

    /**
     * Returns null when the loader is cancelled or fails, the file is missing or unreadable, or
     * the playlist is too old. The status then tells which case happened: FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING. ERROR_LOADING is also set if the loader was cancelled or failed without
     * an exception; onHandleIntent then marks a cancel as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long nowTime = System.currentTimeMillis();
                long age;

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000
                    // and the playlist is FRESH; at 25 hours old it is STALE. A timestamp in the
                    // future gives a negative age, which counts as STALE unless maxAge is zero or
                    // less.
                    age = nowTime - loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the load here, before onHandleIntent stores
                        // the playlist in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Reads preferences rather than the field, so it works from any context and still reports the
     * last status after the service has stopped. It returns UNKNOWN when nothing has been stored.
     * A stored string that is not a PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper app)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);

        if (null != prefs && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio229551_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports success only after loader.save returns without an IOException. A null playlist, a
     * null or empty filename, or a failed write all fall through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null != playlist && null != filename && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy reaches this saving loader
            // rather than an earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static status queries see the new value as soon as this
     * returns, at the cost of disk I/O on the calling thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the status currently held in the field, so every caller sets the failure status first.
     * The filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());

        if (null != filename)
        {
            broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId)
        {
            broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper app)
    {
        return PlaylistStatus.EXPANDING == getStatus(app);
    }

    /**
     * Each helper reads the persisted status once, so the answer is a snapshot that can change as
     * soon as the worker moves on.
     */
    static boolean isLoadingOrExpanding(ContextWrapper app)
    {
        PlaylistStatus status = getStatus(app);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper app)
    {
        PlaylistStatus status = getStatus(app);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in this class can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in the middle of saving is left alone so the write is not marked cancelled. A
        // pending or running load, or a pending or running expansion, is cancelled so the worker
        // can finish early.
        if (PlaylistStatus.SAVING != status && null != loader && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_PREFIX.concat("action.LOAD").equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
                // Defaults to one day in milliseconds when the extra is absent; createLoadIntent
                // always sets 0 instead.
                final long maxAge = intent.getLongExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (null == filename || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation overrides whatever status loadPlaylist stored, FRESH included, so a
                // cancelled load never replaces currentPlaylist. The expander check also catches
                // an expansion cancelled earlier in this service instance.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist)
                {
                    if (null != playlist)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before receivers are notified, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }
            }
            else if (ACTION_PREFIX.concat("action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. If no earlier load or
                // setCurrentPlaylist supplied one, the request ends with ERROR_EXPANDING and an
                // error broadcast that has no filename or id.
                final Playlist playlist = currentPlaylist;

                if (null != playlist)
                {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing. getStringArray
                    // needs all four ids to name existing string arrays, or it throws
                    // Resources.NotFoundException.
                    final int filesId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off even when the flag is set. A missing
                    // filename does not, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (null != playlist)
                    {
                        Resources resources = getResources();
                        if (null != resources)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expander takes the current playlist's id, name and other
                                // metadata, while the four arrays supply the tracks.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.category = playlist.category;
                                expander.extras = playlist.extras;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is detected here, after build has run,
                    // and the built playlist is discarded.
                    if (null != expander && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (null != newPlaylist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != newPlaylist)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // just as on the LOAD path.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving starts only after EXPANDED has been broadcast, so receivers
                            // may see EXPANDED followed by SAVED or an ERROR_SAVING error for the
                            // same request.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_PREFIX.concat("action.SAVE").equals(action))
            {
                // SAVING is stored here and again inside savePlaylist. With no current playlist,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if (ACTION_PREFIX.concat("action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, ahead of the worker's queue, so
        // the request already running sees the cancel flag and the cancelled loader or expander.
        if (null != intent && ACTION_PREFIX.concat("action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (null != loader)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander)
            {
                expander.cancel();
            }
            // stopSelf asks the system to destroy the service, which lets onDestroy cancel
            // whatever is still pending or running. A later start creates a new instance whose
            // cancelled flag is false.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
