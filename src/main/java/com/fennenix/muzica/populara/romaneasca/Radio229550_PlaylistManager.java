/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and checks
 * how old it is, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each job records its progress through setStatus, which also stores
 * it in SharedPreferences so the static getStatus helpers can read it from other components.
 * Results reach the rest of the app as local broadcasts and as the static currentPlaylist. CANCEL
 * is handled in onStartCommand on the main thread; it marks the running loader or expander as
 * cancelled, and onHandleIntent checks for that after the work returns.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fennenix.muzica.populara.romaneasca.Playlist.PlaylistExpander;
import com.fennenix.muzica.populara.romaneasca.Playlist.PlaylistLoader;
import com.fennenix.muzica.populara.romaneasca.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio229550_PlaylistManager extends IntentService {
	
	/**
	 * Action strings share the prefix returned by getActionPrefix; the extra keys below use a
	 * prefix without "Radio229550".
	 */
	private static final String ACTION_LOAD = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcasts are sent with LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// one day
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Static, so a loaded or expanded playlist outlives each service instance; EXPAND and SAVE
	 * read it, and getCurrentPlaylist exposes it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * Set by CANCEL and never cleared in this class, so afterwards every LOAD on this instance,
	 * and every EXPAND that has a current playlist, ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio229550_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Radio229550_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp; DEFAULT_MAX_AGE applies only to LOAD intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio229550_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}

	/**
	 * Returns the playlist only if it loaded and is fresh enough. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING; onHandleIntent turns a cancelled load into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		
		// Kept in a field so that CANCEL in onStartCommand and onDestroy can mark it cancelled
		// while it runs on the worker thread.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long diff = now - lastModified;
					// With maxAgeMillis 86400000 and a timestamp 3600000 ms before now, diff is
					// 3600000, which gives FRESH. A timestamp in the future makes diff negative
					// and gives STALE, unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) { // age <= MAX_AGE && now >= lastModified
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					// Covers both a cancelled and a failed load; for a cancelled load
					// onHandleIntent then replaces this with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored value is the enum name
	 * written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(
			"com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	public static String getActionPrefix() {
		return "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.";
	}

	/**
	 * Installs the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false;
		// A null playlist, or a null or empty file name, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					// The exception leaves saved false, so the code below reports ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns the static getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
			
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipping the loader while saving keeps an in-progress save from being marked cancelled;
		// a running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // LOAD action
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, Radio229550_PlaylistManager.DEFAULT_MAX_AGE);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked after loadPlaylist returns, because the load may already
				// have set FRESH; this replaces that status and sends no LOADED broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) { // EXPAND action
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the whole expansion working on one playlist even if the
				// static field changes.
				Playlist current = currentPlaylist;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					// A missing resource id comes back as 0.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off the save; a null file name passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (current != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] fileValues = res.getStringArray(files);
								String[] titleValues = res.getStringArray(titles);
								String[] descriptionValues = res.getStringArray(descriptions);
								String[] trackTypesValues = res.getStringArray(trackTypes);
								// Metadata is copied from the current playlist so the expanded one
								// keeps it.
								expander.description = current.description;
								expander.source = current.source;
								expander.tags = current.tags;
								expander.extras = current.extras;
								playlist = expander.expand(fileValues, titleValues, descriptionValues, trackTypesValues).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion;
						// currentPlaylist is switched to the expanded one just below.
						AudioService.onPlaylistExpanded(current);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else { // current == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) { // SAVE action
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static field holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) { // CANCEL action
				// handled at onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because IntentService handles queued intents one at a time;
			// left to onHandleIntent, it would only run after the current load or expansion had
			// finished.
			if (ACTION_CANCEL.equals(action)) { // CANCEL action
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Super still queues every intent, CANCEL included, for onHandleIntent, which does nothing
		// with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
