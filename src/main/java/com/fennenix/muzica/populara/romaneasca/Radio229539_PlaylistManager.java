/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, while cancel requests are acted on at once in onStartCommand. Each outcome is stored as
 * a PlaylistStatus under the "STATUS" key in SharedPreferences, where the static helpers let other
 * components poll it, and is also announced through LocalBroadcastManager. The working playlist
 * lives in a static field shared by the actions: LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it to a file. The loader and expander fields are volatile so the main thread can
 * cancel work that the worker thread is running.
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

public class Radio229539_PlaylistManager extends IntentService {
  
  /**
   * Each action string is this prefix plus a suffix, and getActionPrefix returns the prefix to
   * callers.
   */
  static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  public static final String EXTRA_FILENAME = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  static final String EXTRA_FILES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  private static final String BROADCAST_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  public static final String EXTRA_PLAYLIST_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS";
  
  /**
   * Static, so the playlist outlives this service instance, which is destroyed once its queue
   * drains. Other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Mirrors the value last passed to writeStatus. onDestroy reads it, and the not-loaded and error
   * broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the worker thread and cancelled from the main thread, hence volatile. During a save
   * it holds the saving loader, not a loading one.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent. It is checked after a load finishes and before an expansion
   * starts.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Radio229539_PlaylistManager() {
    super("Radio229539_PlaylistManager");
  }
  
  // Builds an intent that loads the given playlist file regardless of its age.
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio229539_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 sends loadPlaylist down its milliseconds <= 0 branch, so a file of any age is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Reads the same preferences file that writeStatus writes. It returns UNKNOWN when no status has
   * been stored, and valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager", 0);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * These predicates let callers check for busy states without binding to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so the broadcast helpers always find this set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader field holds the save loader, so it is left running. Otherwise a
    // running or pending load is marked cancelled directly through its state.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here on the main thread because onHandleIntent runs intents one after
    // another. A cancel queued there would only be seen after the current load or expansion had
    // finished.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent still reaches the queue through super, and onHandleIntent then does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so pollers see the service as busy
        // from the start.
        writeStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, the max age defaults to 86,400,000 ms, which is 24 hours.
        long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || "".equals(filename)) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, milliseconds);
          // Cancellation is checked after the load returns and overrides any result. The expander
          // check also catches an expansion cancelled earlier in this instance.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            broadcastPlaylistNotLoaded(filename);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        // The local copy keeps the source fixed even if setLoadedPlaylist replaces the static
        // field mid-expansion.
        Playlist expandMe = loadedPlaylist;
        if (expandMe != null) {
          String playlistId = expandMe.id;
          Playlist expandedPlaylist = null;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then stores ERROR_SAVING. An empty
          // filename disables the save outright.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandMe.id);
            return;
          } else {
            Resources rsrcs = getResources();
            if (rsrcs != null) {
              // The expander copies the source playlist's description, image URL, genre and
              // creation time, so the expanded playlist keeps its metadata.
              expander = new Playlist.PlaylistExpander(expandMe.id, expandMe.name);
              if (expander != null) {
                String[] files = rsrcs.getStringArray(filesResId);
                String[] titles = rsrcs.getStringArray(titlesResId);
                String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                String[] types = rsrcs.getStringArray(typesResId);
                expander.description = expandMe.description;
                expander.imageUrl = expandMe.imageUrl;
                expander.genre = expandMe.genre;
                expander.creationTime = expandMe.creationTime;
                // The four resource arrays are passed together to expand, and build returns the
                // resulting playlist.
                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // A cancelled expander takes precedence over any playlist it produced.
          if ((expander != null) && expander.isCancelled()) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            writeStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the pre-expansion playlist, while the static field gets the
            // expanded one below.
            AudioService.onPlaylistExpanded(expandMe);
            if (expandedPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(Radio229539_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is replaced before sending, so receivers that call
              // getLoadedPlaylist see the expanded playlist.
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs on the same worker thread after the broadcast. Status then moves from
            // EXPANDED to SAVING, and ends as SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        writeStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // SAVE writes whatever the static field holds at this moment, so a null field ends in
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Accepts a file whose age (now minus loader.timestamp) is at most the given max age, or any age
   * when the max is zero or less. For example, with a max of 86,400,000, a file saved 3,600,000 ms
   * ago gives n2 = 3,600,000 and is FRESH; one from two days ago gives 172,800,000 and is STALE; a
   * timestamp in the future gives a negative n2 and is STALE.
   */
  private Playlist loadPlaylist(String filename, long milliseconds) {
    Playlist playlist = null;
    PlaylistStatus endStatus = null;
    // The loader is stored in the field before load starts, so onStartCommand or onDestroy can
    // cancel it mid-load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long n = System.currentTimeMillis();
        loader.load(this, filename);
        final long n2 = n - loader.timestamp;
        // A cancelled load returns null and writes no status here. A failed load stores ERROR_LOADING.
        if (loader.isCancelled()) {
          // No playlist and no status change when loading was cancelled.
        } else if (loader.hasFailed()) {
          endStatus = PlaylistStatus.ERROR_LOADING;
        } else if ((milliseconds <= 0L) || ((n2 >= 0L) && (n2 <= milliseconds))) {
          playlist = loader.getPlaylist(this);
          // FRESH is written here directly, while every other outcome goes through endStatus
          // below.
          writeStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          endStatus = PlaylistStatus.STALE;
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException and must be caught first, so a
        // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
        endStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        endStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (endStatus != null) {
        writeStatus(endStatus);
      }
    }
    return playlist;
  }
  
  /**
   * A null playlist or a missing filename fails at once. Otherwise a loader wrapping the playlist
   * is stored in the field, and onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(Playlist expandedPlaylist, String filename) {
    if ((expandedPlaylist == null) || (filename == null) || "".equals(filename)) {
      writeStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      writeStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(expandedPlaylist);
      if (loader != null) {
        try {
          loader.save(this, filename);
        } catch (IOException e) {
          e.printStackTrace();
          writeStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
        }
      }
      // Reached only when save did not throw, because the catch block returns.
      writeStatus(PlaylistStatus.SAVED);
      final Intent broadcast = new Intent();
      broadcast.setAction(Radio229539_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    }
  }
  
  /**
   * The field is set first for in-process readers. commit writes the preferences synchronously, so
   * readStatus sees the new value once this returns.
   */
  private void writeStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }
  
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      final Intent broadcast = new Intent();
      broadcast.setAction(Radio229539_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The static field is set before sending, so receivers find the playlist already available.
      loadedPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(Radio229539_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Sends the current status name, plus the filename and playlist id when they are non-null.
   * Receivers must expect either extra to be missing.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(Radio229539_PlaylistManager.BROADCAST_ERROR);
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
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
}
