/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. A static current playlist links the
 * steps: a successful load sets it, expand reads it and replaces it with the expanded result, and
 * save writes it to a file. Every state change goes through setStatus, which keeps the instance
 * field and a shared preference in step, so other classes can poll the status through getStatus. A
 * cancel intent is caught on the main thread in onStartCommand, so it can stop a job that is
 * already running on the worker.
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

public class Radio229540_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.action.";
	// Load rejects a saved playlist older than EXTRA_MAX_AGE_MILLISECS,
	// unless that value is 0
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	// information on the playlist to be loaded or saved:
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// maximum age of the saved playlist; if set to 0, its age is not checked:
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// information on the playlist to be expanded:
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// whether the expanded playlist should be saved to EXTRA_FILENAME:
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// the current playlist, also set and read by other classes:
	private static Playlist currentPlaylist; 
	// preferences holding the latest status:
	private static final String PREFS_NAME = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager";
	private static final String PREF_STATUS = "STATUS"; // type of PlaylistStatus
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onCancel writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String BROADCAST_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // value should be one of PlaylistStatus names
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Read by onDestroy on the main thread while the worker changes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Radio229540_PlaylistManager() {
		super("Radio229540_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader's state is left alone, so only a load in progress
		// gets marked CANCELLED here; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// cancel loader or saver
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because onStartCommand runs on the main
			// thread before the intent is queued; otherwise the cancel would wait behind the job
			// it is meant to stop. The intent is still passed to super and reaches onHandleIntent,
			// where it matches no action.
			if (ACTION_CANCEL.equals(action)) {
				onCancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void onCancel() {
		cancelled = true;
		
		if (loader != null) {
			// cancel loader or saver
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			// cancel expansion
			expander.cancel();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 24 * 3600 * 1000 = 86,400,000 ms is one day, which still fits in
            	// an int before widening to long.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(fileName, maxAge);
            	// After loadPlaylist returns, a cancellation can show up either as the flag set by
            	// onCancel or as a loader or expander marked cancelled; each case ends as
            	// CANCELLED_LOADING.
            	if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	if (playlist != null) {
            		if (playlist != null) {
            			// send playlist-loaded broadcast event
	    				Intent rIntent = new Intent();
	    				rIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				rIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				// The static playlist is replaced before the broadcast is sent, so
	    				// receivers that call getCurrentPlaylist see the new one.
	    				currentPlaylist = playlist;
	    				
	    				rIntent.putExtra(EXTRA_FILENAME, fileName);
	    				rIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				
    	            	broadcastManager.sendBroadcast(rIntent);
            		}
            	} else {
            		// send playlist-not-loaded broadcast event
            		Intent rIntent = new Intent();
	    			rIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			rIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
	    			rIntent.putExtra(EXTRA_STATUS, status.name());
		    		rIntent.putExtra(EXTRA_FILENAME, fileName);
		            	
	            	broadcastManager.sendBroadcast(rIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy, so a setCurrentPlaylist call from another class cannot swap the
            	// playlist while it is being expanded.
            	final Playlist currentPlaylist = Radio229540_PlaylistManager.currentPlaylist;
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String PLAYLIST_ID = currentPlaylist.id;
    			Playlist expandedPlaylist = null;
    			// All four ids are passed to getStringArray, so each must name a string-array
    			// resource; a missing extra gives 0.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// An empty name turns saving off here, but a null name passes this check;
    			// savePlaylist then rejects it and reports ERROR_SAVING.
    			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, currentPlaylist.id);
	    			return;
    			} else if (currentPlaylist != null) {
	    			Resources res = getResources();
	    			if (res != null) {
	        			// expand playlist
	    				expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
	    						currentPlaylist.name);
	    				if (expander != null) {
	    					final String[] files = res.getStringArray(filesResId);
	    					final String[] titles = res.getStringArray(titlesResId);
	    					final String[] descriptions = res.getStringArray(descriptionsResId);
	    					final String[] trackTypes = res.getStringArray(trackTypesResId);
	    					
	    					expander.description = currentPlaylist.description;
	    					expander.category = currentPlaylist.category;
	    					expander.homepage = currentPlaylist.homepage;
	    					expander.language = currentPlaylist.language;
	    					
	    					expandedPlaylist = expander
	    							.expand(files, titles, descriptions, trackTypes)
	    							.build();
	    				}
	    			}
    			}
    			// Cancellation during expand() shows only in the expander's state, so it is
    			// checked before the result is used.
    			if (expander != null && expander.isCancelled()) {
    				// actually, we canceled; send cancel broadcast event
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, PLAYLIST_ID);
    				return;
    			}
    			if (expandedPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// send information to audio service about recently expanded playlist
    				AudioService.onPlaylistExpanded(currentPlaylist);
    				// make the expanded playlist the current one:
    				if (expandedPlaylist != null) {
    					// send playlist-expanded broadcast event
	    				Intent rIntent = new Intent();
	    				rIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				rIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				Radio229540_PlaylistManager.currentPlaylist = expandedPlaylist;
	    				
	    				rIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				
    	            	broadcastManager.sendBroadcast(rIntent);
	            		
	            		// Saving comes after the EXPANDED broadcast, so the status goes on from
	            		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) {
		                	savePlaylist(expandedPlaylist, fileName);
	            		}
    				}
            	} else {
            		// broadcast error
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, PLAYLIST_ID);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever the static playlist holds at this moment; if it is null,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, fileName);
            }
		}
	}

	/**
	 * Puts the current status name on the broadcast, so callers must call setStatus first for
	 * receivers to learn which failure or cancellation occurred.
	 */
	private void broadcastError(String fileName, final String PLAYLIST_ID) {
		Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (PLAYLIST_ID != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		}
    	broadcastManager.sendBroadcast(errIntent);
	}

	/**
	 * commit() writes the preference synchronously, so a getStatus call from another component
	 * sees the new value as soon as this returns. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, 0);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The loader is kept in the field so that onCancel or onDestroy can mark it cancelled during
	 * the save. Success returns early after the SAVED broadcast. Invalid arguments and an
	 * IOException both fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, fileName);
				// send play-list-saved broadcast event
				setStatus(PlaylistStatus.SAVED);
				Intent sIntent = new Intent();
				sIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				sIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				sIntent.putExtra(EXTRA_FILENAME, fileName);
				
            	broadcastManager.sendBroadcast(sIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// did not save; send error broadcast event
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}

	/**
	 * Returns null on every failure and leaves the reason in the status. A cancelled load returns
	 * null without changing the status, which stays LOADING until the caller's cancellation check
	 * sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The time is taken before loading, so the age is measured from the start of the
	    		// load.
	    		final long currentMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAge 86,400,000 and a timestamp saved 90,000,000 ms ago, the age
				// exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE. A maxAge of 0 or less skips the check.
				final long age = currentMillisecs - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// send information to audio service about recently loaded playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance, and
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.fennenix.muzica.populara.romaneasca.Radio229540.PlaylistManager.";
	}

	/**
	 * Lets other classes install a playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio229540_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, since the playlist is still being built.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Uses an explicit component so the intent goes to this service. The max age of 0L turns the
	 * staleness check off, so any saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(Radio229540_PlaylistManager.ACTION_LOAD,
				null, context, Radio229540_PlaylistManager.class);
		intent.putExtra(Radio229540_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio229540_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L); // no age limit
		return intent;
	}
}
