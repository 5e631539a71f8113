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
 * An {@link IntentService} subclass for handling asynchronous requests (provided as
 * intents) in a background thread. Receives as intents requests to load, expand and save 
 * {@link Playlist} instances asynchronously. Notifies a broadcast receiver of the status 
 * of the operation (when the work is finished).
 */
public class Radio229538_PlaylistManager extends IntentService {
	
	public Radio229538_PlaylistManager() {
		// TAG is a compile-time constant, so it already has its value here even though it is
		// declared below the constructor. It names the worker thread.
		super(TAG);
	}
	
	/** Name of the service's worker thread. */
	private static final String TAG = "Radio229538_PlaylistManager";
		
	/**
	 * This is static, so the playlist outlives a single service instance. LOAD and EXPAND replace
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. It is never reset, so once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Create an intent for loading the playlist stored in the indicated file.
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio229538_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Loads a playlist. Handles exceptions and status updates.
	 * @param filename
	 * @param maxAge
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// handle cancelled or error states
				if (loader.isCancelled() ||
						loader.hasFailed()) {
					// a failure sets ERROR_LOADING; cancellation is handled by onHandleIntent method
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// make sure that the file is not too old, if a max age was supplied
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 (one day), a file modified 25 hours before now
				// has age 90,000,000 and is STALE. A negative age means a modification time later
				// than now, which is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
		
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		String key = STATUS;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(key)) {
			key = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name. setStatus only ever writes name(), which keeps the stored value valid.
			status = PlaylistStatus.valueOf(key);
		}
		return status;
	}
		
	public static String getPreferencesName() {
		// The result ends with a dot, so it differs from the name this class passes to
		// getSharedPreferences.
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a running save is not marked cancelled. The
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Save a playlist, with status and error broadcasts. Sets the status to {@code ERROR_SAVING}
	 * if the save fails.
	 * @param playlist Playlist to save
	 * @param filename Name of the file under which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all fail before any file is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy and onStartCommand can reach it. This replaces any
		// loader from an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The status is kept both in memory and in preferences so getStatus and the is... helpers can
	 * read it from any Context. commit writes synchronously, so a read right after sees the new
	 * value. It blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Broadcast an error message, with the current status.
	 * @param filename
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Tell if the playlist is expanding.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tell if the playlist is loading or expanding.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Called on a worker thread and therefore does not block the UI thread. The {@code loader} and
	 * {@code expander} objects allow querying the status of the operations that they perform.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and the status is left unchanged.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		// load a playlist from a file
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename check so a rejected request still moves the status off its
			// previous value.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is 24*3600*1000 = 86,400,000 ms, one day. The
			// product fits in an int before it is widened to long.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked before the null result. A cancelled load therefore reports
			// CANCELLED_LOADING through ACTION_ERROR rather than PLAYLIST_NOT_LOADED.
			Playlist playlist = loadPlaylist(filename, maxAge);
			// make sure the operation was not cancelled
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// status holds the reason set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING).
			// When the loader reported failure without throwing, it is ERROR_LOADING.
			if (playlist == null) {
				Intent failureIntent = new Intent();
				failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
				failureIntent.putExtra(EXTRA_STATUS, status.name());
				failureIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(failureIntent);
				return;
			}
			
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// expand an existing playlist
			Playlist playlist = null;
			// Read once into a local so the whole expansion works on one playlist even if the
			// static field changes.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = originalPlaylist.id;

			// All four extras must name existing string-array resources. The default 0 is never a
			// valid resource ID, and getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Assigned to the field before expand runs so onStartCommand and onDestroy can
					// cancel it mid-expansion.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(trackTypesResId);
						// copy the original playlist's properties to the expander
						expander.mode = originalPlaylist.mode;
						expander.format = originalPlaylist.format;
						expander.source = originalPlaylist.source;
						expander.options = originalPlaylist.options;
						playlist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// make sure the expansion was not cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Receives the playlist as it was before expansion, not the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);
				
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers see the expanded playlist through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// save the expanded playlist if requested
				if (saveAfterExpanding) {
					// Runs after PLAYLIST_EXPANDED is sent, so receivers get that first and then
					// PLAYLIST_SAVED or ERROR. The status moves from EXPANDED to SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an
			// ACTION_ERROR broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(Radio229538_PlaylistManager.EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * work is still running instead of waiting its turn. The cancel intent is still passed to
	 * super and reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// effect cancellation
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Prefix of the action and extra names. */
	private static final String PACKAGE_NAME = "com.fennenix.muzica.populara.romaneasca";

	/**
	 * File name (shared preferences storage).
	 */
	private static final String PREFERENCES_NAME = "com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager";

	/**
	 * Has the value {@code com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.action.LOAD}.
	 * Load playlist from a file.
	 */
	private static final String ACTION_LOAD = PACKAGE_NAME 
			+ ".Radio229538.PlaylistManager.action.LOAD";
	
	/**
	 * Has the value {@code com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.action.EXPAND}.
	 * Expand the current playlist.
	 */
	private static final String ACTION_EXPAND = PACKAGE_NAME 
			+ ".Radio229538.PlaylistManager.action.EXPAND";	
	
	/**
	 * Request to save the current playlist.
	 */
	private static final String ACTION_SAVE = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.action.SAVE";
	
	/**
	 * Request to cancel the currently executing playlist activity
	 */
	private static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.action.CANCEL";
	
	/** Sent to the local broadcast receiver when a playlist is loaded.
	 * Asynchronous.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when loading ends without a playlist and was not cancelled. EXTRA_STATUS gives the
	 * status at that point.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent to the local broadcast receiver when a playlist is expanded. Asynchronous.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent to the local broadcast receiver when a playlist is saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent to the local broadcast receiver when an error occurs in one of the 
	 * background operations; an indication is passed in the extra fields of the intent.
	 * Asynchronous.
	 */
	public static final String ACTION_ERROR = PACKAGE_NAME
			+ ".Radio229538.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Has the value {@code com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME}.
	 * Name of the playlist file. 
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILENAME";

	/**
	 * Zero or a negative value disables the age check. When the extra is absent, loading uses one
	 * day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** 
	 * Status of an asynchronous playlist operation.
	 */
	public static final String EXTRA_STATUS = PACKAGE_NAME
			+ ".PlaylistManager.extra.STATUS";
	
	/**
	 * Id of the playlist concerned by a broadcast.
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ID of the string array of track files.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the string array of track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the string array of track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Resource ID of the string array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** 
	 * Key under which the status is stored in the preferences.
	 */
	private static final String STATUS = "STATUS";
}
