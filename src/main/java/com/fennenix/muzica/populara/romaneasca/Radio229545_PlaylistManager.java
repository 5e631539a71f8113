/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, driven
 * by intents with the LOAD, EXPAND, SAVE and CANCEL actions. A LOAD reads a playlist file, checks
 * its age and keeps the result in a static slot. EXPAND builds a new playlist from that slot plus
 * string-array resources and can then save it, while SAVE writes the slot to a file. Each step
 * records a status both in a field and in private shared preferences, and the static query methods
 * read those preferences from other components. Outcomes go out as local broadcasts, and error
 * broadcasts carry the current status name.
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

public class Radio229545_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below starts with this prefix, so a receiver can match them
	 * all by it; the extra keys use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.";
	private static final String ACTION_LOAD = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It is used only when a LOAD intent lacks the max-age extra, which
	 * createLoadIntent always supplies.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the static accessors and every request share it; it holds the last loaded or
	 * expanded playlist and is the input for EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand on the main thread and read by the worker between
	 * steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	public Radio229545_PlaylistManager() {
		super("Radio229545_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio229545_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist applies it only when
		// maxAge is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or reports an error.
	 * A cancel or loader error stores ERROR_LOADING; onHandleIntent then turns a cancel into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// These locals shadow the static slot and the field: the result reaches the slot only
		// through onHandleIntent, and the status is stored only by the setStatus call at the end.
		Playlist lastPlaylist = null;
		PlaylistStatus status = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Now is taken before the load, so time spent reading the file doesn't count
				// toward its age.
				long now = System.currentTimeMillis(), timestamp;
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					timestamp = loader.timestamp;
					long timediff = now - timestamp;
					// With maxAge 86400000 and a file stamped 25 hours ago, timediff is 90000000,
					// which exceeds maxAge, so the result is STALE and null; a timestamp later
					// than now gives a negative diff and is stale too.
					if ((maxAge > 0) && ((timediff < 0) || (timediff > maxAge))) {
						status = PlaylistStatus.STALE;
					}
					else {
						lastPlaylist = loader.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						AudioService.onPlaylistLoaded(lastPlaylist);
					}
				}
				else {
					status = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return lastPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text isn't a PlaylistStatus
        // constant name.
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
        }
        return status;
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path below, as
		// does an IOException from save.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is committed before the broadcast, so a receiver that queries the
					// status sees it.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the static query methods see the new status as soon as
		// this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(KEY_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field, so each caller sets the status before broadcasting the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager; onCreate runs before any onHandleIntent, so
		// it is set when needed.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only while pending or running, and the expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// don't cancel while saving
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist lastPlaylist = null;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					lastPlaylist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel that lands after loadPlaylist
					// produced a playlist still discards it and sends an error instead.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (lastPlaylist != null) {
						if (lastPlaylist != null) {
							Intent theIntent = new Intent();
							theIntent.setAction(ACTION_PLAYLIST_LOADED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static slot changes only on a fresh, uncancelled load; STALE,
							// NOT_FOUND and errors leave the earlier playlist in place.
							setLastPlaylist(lastPlaylist);
							theIntent.putExtra(EXTRA_FILENAME, filename);
							theIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
							broadcaster.sendBroadcast(theIntent);
						}
					}
					else {
						Intent theIntent = new Intent();
						theIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, also after a loader error without an exception.
						theIntent.putExtra(EXTRA_STATUS, status.name());
						theIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(theIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a playlist already in the static slot from an earlier load or
				// setLastPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist lastPlaylist = getLastPlaylist();
				Playlist expandedPlaylist = null;
				final String playlistId; 
				if (lastPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = lastPlaylist.id;
					// Each ID must name a string-array resource; a missing extra yields 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					}
					else if (lastPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Folder, format, category and artwork are carried over from the
								// source playlist; expand builds only from the four arrays.
								expander.folder = lastPlaylist.folder;
								expander.format = lastPlaylist.format;
								expander.category = lastPlaylist.category;
								expander.artwork = lastPlaylist.artwork;
								expandedPlaylist = expander.expand(
									files,
									titles,
									descriptions,
									trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancel during expand or
					// build discards the output.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the pre-expansion playlist, before the
						// static slot is replaced by the expanded one.
						AudioService.onPlaylistExpanded(lastPlaylist);
						
						if (expandedPlaylist != null) {
							Intent theIntent = new Intent();
							theIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(expandedPlaylist);
							theIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(theIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static slot holds; an empty slot or missing filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again unless the loader is saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
