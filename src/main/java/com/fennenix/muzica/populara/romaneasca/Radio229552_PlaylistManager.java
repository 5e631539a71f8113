/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL intents, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus and isBusy helpers can query progress from any context. The static
 * currentPlaylist links the actions: LOAD stores what it read, EXPAND replaces it with the built
 * playlist, and SAVE writes it out, so EXPAND and SAVE need a prior successful LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, because queued
 * intents only reach onHandleIntent after the current work ends.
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

public class Radio229552_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio229552_PlaylistManager() {
		super("Radio229552_PlaylistManager");
	}
	
	/**
	 * Shared prefix of every action and broadcast name; receivers must register filters with
	 * exactly these strings.
	 */
	public static String getActionPrefix() {
		
		return "com.fennenix.muzica.populara.romaneasca.Radio229552.PlaylistManager.";
	}
	
	/**
	 * The extra keys use a different prefix from the actions, so senders and receivers must use
	 * these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.";
			
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	
	private static final String PLAYLIST_SAVED_BROADCAST = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String PLAYLIST_LOADED_BROADCAST = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ERROR_BROADCAST = 
			getActionPrefix() + "broadcast.ERROR";
	
	private static final String PLAYLIST_EXPANDED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String STATUS_PREF = 
			"com.fennenix.muzica.populara.romaneasca.Radio229552.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which tests maxAgeMillisecs > 0, so
	 * a saved file is accepted however old; an intent without this extra gets the one-day default
	 * in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio229552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers using the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent on the main thread; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns null when the read is cancelled or fails, when the file is too old, or on an IO
	 * error. A failed read sets ERROR_LOADING; a cancelled one leaves the status to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return p;
		}
		
        try {
        	// The clock is read before the load, so age is measured from the start of the read.
        	long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			long age = now - loader.timestamp;
			// Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms before
			// now gives age > max, so the status becomes STALE and null is returned; a timestamp
			// later than now gives a negative age and is also treated as stale.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			p = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
		
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY, status.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		
		currentPlaylist = p;
	}

	/**
	 * In-memory copy of the last status written; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus from another component right after
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist p, String filename) {
		
		// A null or empty name ends in ERROR_SAVING and an error broadcast, with no file touched.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field so onDestroy can see it; onDestroy does not cancel the loader
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
	        intent.setAction(PLAYLIST_SAVED_BROADCAST);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);    
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);  
        // The broadcast carries the current status, so each caller sets the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as busy for both loading and saving, since an expansion replaces
		// currentPlaylist and can end in savePlaylist.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so it relies on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// Leaves a save alone but cancels a load or expansion that is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Stored before the filename check so isBusyLoading reports true at once.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillisecs = 
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over whatever status loadPlaylist set and yields an error
            // broadcast instead of LOADED or NOT_LOADED; the expander checked may be left from an
            // earlier EXPAND in the same service instance.
            if (cancelled || 
            		(loader != null && loader.isCancelled()) ||
            		(expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
            else {
            	if (p != null) {
            		Intent intent1 = new Intent();
            		intent1.setAction(PLAYLIST_LOADED_BROADCAST);
            		intent1.addCategory(Intent.CATEGORY_DEFAULT);
            		// currentPlaylist is replaced only on a successful load.
            		Radio229552_PlaylistManager.currentPlaylist = p;
            		intent1.putExtra(EXTRA_FILENAME, filename);
            		intent1.putExtra(EXTRA_PLAYLIST_ID, p.id);
            		broadcastManager.sendBroadcast(intent1);
                }
                else {
                	Intent intent1 = new Intent();
                	intent1.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                	intent1.addCategory(Intent.CATEGORY_DEFAULT);
                	// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                	intent1.putExtra(EXTRA_STATUS, status.name());
                	intent1.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(intent1);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	
        	setStatus(PlaylistStatus.EXPANDING);
        	// EXPAND works on the playlist currently held, not on one passed in the intent.
        	Playlist incomplete = Radio229552_PlaylistManager.currentPlaylist;
        	if (incomplete == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	final String playlistId = incomplete.id;
        	// A missing resource id defaults to 0, for which Resources.getStringArray throws
        	// Resources.NotFoundException.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Only an empty filename disables saving; a null filename with the flag set reaches
        	// savePlaylist, which reports ERROR_SAVING.
        	boolean saveAfterExpanding = "".equals(filename) ? 
        			false : 
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist complete = null;
        	if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, incomplete.id);
            	return;
            }
        	else if (incomplete != null) {
        		Resources resources = getResources();
        		if (resources != null) {
        			expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.name);
        			if (expander != null) {
        				String[] files = resources.getStringArray(filesResId);
        	        	String[] titles = resources.getStringArray(titlesResId);
        	        	String[] descriptions = resources.getStringArray(descriptionsResId);
        	        	String[] trackTypes = resources.getStringArray(trackTypesResId);
        	        	// Playback state is copied over so the expanded playlist keeps the current
        	        	// track, position, repeat and shuffle settings.
        	        	expander.currentTrack = incomplete.currentTrack;
        	        	expander.repeatMode = incomplete.repeatMode;
        	        	expander.shuffle = incomplete.shuffle;
        	        	expander.trackPosition = incomplete.trackPosition;
        	        	complete = expander.expand(files, titles, descriptions, trackTypes).build();
        			}
        		}
        	}
        	// Checked after expand returns, so a cancel during expansion discards the built
        	// playlist.
        	if (expander != null ? expander.isCancelled() : false) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
        	}
        	else if (complete != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService receives the playlist as it was before expansion; currentPlaylist
        		// is replaced just after.
        		AudioService.onPlaylistExpanded(incomplete);
            	if (complete != null) {
            		Intent intent1 = new Intent();
            		intent1.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);   
                    Radio229552_PlaylistManager.currentPlaylist = complete;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, complete.id);
	                broadcastManager.sendBroadcast(intent1);
            	}
            	// The save runs after the EXPANDED broadcast, so receivers see that result before
            	// the status moves to SAVING.
            	if (saveAfterExpanding) {
                    savePlaylist(complete, filename);
            	}
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
        	}
        }
        else if (ACTION_SAVE.equals(action)) {
        	
        	// SAVE writes currentPlaylist; savePlaylist sets SAVING again, or ERROR_SAVING for a
        	// null playlist or filename.
        	setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Radio229552_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	//ignore extraneous CANCEL intents
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread when the intent is delivered, so CANCEL takes effect while
		// onHandleIntent is still busy with earlier work.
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
    			// super.onStartCommand is still called after stopSelf, so the CANCEL intent is
    			// also queued and later reaches onHandleIntent, which ignores it.
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
