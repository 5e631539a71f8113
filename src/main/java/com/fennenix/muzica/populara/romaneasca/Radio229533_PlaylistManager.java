/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step also writes a status name into shared preferences,
 * which other components read through readStatus and the isExpanding, isLoading and isSaving
 * helpers. A load keeps its result in the static lastPlaylist, and expand and save work on that
 * field, so a load or setLastPlaylist must come first. onStartCommand sees cancel requests on the
 * main thread before they are queued, and flags the running loader or expander so the worker can
 * stop early.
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

public class Radio229533_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and the preferences file name are built on this prefix, so they differ
     * from the extra keys built on EXTRA_PREFIX.
     */
    final private static String  PACKAGE_PREFIX 		= "com.fennenix.muzica.populara.romaneasca.Radio229533" + ".";
    // intent extras use the package name without the "Radio229533" part
    final private static String  EXTRA_PREFIX 		= "com.fennenix.muzica.populara.romaneasca.";
    final public static  String  SHARED_PREF_NAME 		= PACKAGE_PREFIX + "PlaylistManager";
    final private static String  KEY_STATUS        		= "STATUS";

	final public static String   ACTION_CANCEL     		= PACKAGE_PREFIX + "PlaylistManager" + ".action.CANCEL";
	final public static String   ACTION_LOAD       		= PACKAGE_PREFIX + "PlaylistManager" + ".action.LOAD";
	final public static String   ACTION_EXPAND     		= PACKAGE_PREFIX + "PlaylistManager" + ".action.EXPAND";
	final public static String   ACTION_SAVE     		= PACKAGE_PREFIX + "PlaylistManager" + ".action.SAVE";
	
	final public static String   ERROR_BROADCAST 		= PACKAGE_PREFIX + "PlaylistManager" + ".broadcast.ERROR";
    final public static String   LOADED_BROADCAST 		= PACKAGE_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
    final public static String   NOT_LOADED_BROADCAST 	= PACKAGE_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
    final public static String   EXPANDED_BROADCAST 	= PACKAGE_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
    final public static String   SAVED_BROADCAST 		= PACKAGE_PREFIX + "PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
    
    final public static String   EXTRA_STATUS          = EXTRA_PREFIX + "PlaylistManager" + ".extra.STATUS";
    final public static String   EXTRA_FILENAME        = EXTRA_PREFIX + "PlaylistManager" + ".extra.FILENAME";
    final public static String   EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "PlaylistManager" + ".extra.PLAYLIST_ID";
    /**
     * A missing extra means one day, and zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    final public static String   EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    final public static String   EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "PlaylistManager" + ".extra.FILES_RES_ID";
    final public static String   EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "PlaylistManager" + ".extra.TITLES_RES_ID";
    final public static String   EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    final public static String   EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    final public static String   EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the multiplication does not
     * overflow before widening to long.
     */
    final private static long    MILLISECS_PER_DAY     = 24 * 60 * 60 * 1000;
    
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by a cancel request; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	public Radio229533_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio229533_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();

		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// During a save the loader is left alone, so a save in progress is not marked cancelled; a
		// running or pending expander is cancelled in every status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
	            
				// A null or empty filename skips loading and sends ERROR_LOADING instead.
				if(filename != null && ! "".equals(filename)) {
					
				    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				    
				    // Cancellation can show up through the flag, the loader or an expander left
				    // from an earlier expand; any of them turns the result into CANCELLED_LOADING.
				    if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
	                if(playlist != null) {
    	                playlistLoaded(playlist, filename);
    	            } else {
    	                // The status extra tells receivers why nothing loaded (STALE, NOT_FOUND
    	                // or ERROR_LOADING).
    	                final Intent notLoadedIntent = new Intent();
    	                notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
    	                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    	                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

    	                broadcastManager.sendBroadcast(notLoadedIntent);
    	            }

	            } else {
					// bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}            	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a later setLastPlaylist cannot swap the
				// playlist partway through this expand.
				final Playlist playlist = lastPlaylist;
			    if (playlist != null) {
                	final String listId = playlist.id;
                	final String filename;
                	final String[] filenames;
            	    final String[] titles;
            	    final String[] descriptions;
            	    final String[] trackTypes;
			    	final boolean saveAfterExpanding;
                	Playlist expandedList = null;

                	// Missing ids default to 0, and getStringArray(0) throws
                	// Resources.NotFoundException, which nothing here catches.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	filename = intent.getStringExtra(EXTRA_FILENAME);
		            // "".equals(null) is false, so a null filename still allows saving;
		            // savePlaylist then turns that request into ERROR_SAVING.
		            saveAfterExpanding = (! "".equals(filename))
			    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
                    if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {

					    final Resources res = getResources();
						if(res != null) {
		            	    // Kept in the field so a cancel request can reach it; the local copy
		            	    // below keeps using the same expander even if the field changes.
		            	    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                    	    if(expander != null) {
		            	    	    filenames = res.getStringArray(filesResId);
		            	    	    titles = res.getStringArray(titlesResId);
		            	    	    descriptions = res.getStringArray(descriptionsResId);
		            	    	    trackTypes = res.getStringArray(trackTypesResId);

		            	    	    final Playlist.PlaylistExpander currentExpander = expander;
		            	    	    // The display fields are copied from the source playlist, with
		            	    	    // its color going into titleColor.
		            	    	    currentExpander.folder = playlist.folder;
		            	    	    currentExpander.subtitle = playlist.subtitle;
		            	    	    currentExpander.icon = playlist.icon;
		            	    	    currentExpander.titleColor = playlist.color;
		            	    	    expandedList = currentExpander.expand(filenames, titles, descriptions, trackTypes).build();
	                    	    }
	                    	}
                    }

            	    // A cancel that arrived during expand is seen here and reported with the
            	    // source list id.
            	    if(expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, listId);
            			return;
            		}

	                if(expandedList != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService gets the unexpanded playlist, and playlistExpanded then
	            		// replaces lastPlaylist with the expanded one.
	            		AudioService.onPlaylistExpanded(playlist);
                    	playlistExpanded(expandedList);
                    	// Saving happens after the expanded broadcast, so receivers get
                    	// EXPANDED_BROADCAST before SAVED_BROADCAST.
                    	if (saveAfterExpanding) {
                    		savePlaylist(expandedList, filename);
                    	}
				    } else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, listId);
			    	}
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}            	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds at this moment; null ends in ERROR_SAVING.
				final Playlist playlistToSave = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename, otherwise saves through a loader stored
	 * in playlistFile; success sets SAVED and sends SAVED_BROADCAST, and an IOException sets
	 * ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {

		if(playlistToSave == null || filename == null || "".equals(filename)) {
			// bad save request
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
	           	setStatus(PlaylistStatus.SAVING);
	           	playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            	if(playlistFile != null) {
            		try {
            			playlistFile.save(Radio229533_PlaylistManager.this, filename);
            			
            			setStatus(PlaylistStatus.SAVED);
		    			final Intent savedIntent = new Intent();
		    			savedIntent.setAction(SAVED_BROADCAST);
		    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			savedIntent.putExtra(EXTRA_FILENAME, filename);

	    				broadcastManager.sendBroadcast(savedIntent);
            			
            		} catch (IOException e) {
            			e.printStackTrace();
            			setStatus(PlaylistStatus.ERROR_SAVING);
            			broadcastError(filename, null);
            		}
            	}
            }
	}

   	/**
   	 * Returns null when the load is cancelled, fails, is stale, is not found, or hits an
   	 * IOException. Only a cancel leaves the status at LOADING.
   	 */
   	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if(playlistFile != null) {
		    try {

		        // The time is taken before the load. With a one-day limit, a file stamped
		        // 90,000,000 ms earlier has an age above 86,400,000 and is STALE, and a timestamp
		        // in the future gives a negative age and is also STALE.
		        long now = System.currentTimeMillis();
		        playlistFile.load(Radio229533_PlaylistManager.this, filename);

		    	// A cancelled loader leaves the status as it was, while a failed one becomes
		    	// ERROR_LOADING.
		    	if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
		        	if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		        	return null;
		        }

			    if (maxAgeMillisecs > 0) {
		            long age = now - playlistFile.timestamp;
		            if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
		            	return null;
		            }
			    }

            	playlist = playlistFile.getPlaylist(Radio229533_PlaylistManager.this);
            	setStatus(PlaylistStatus.FRESH);
		    	// AudioService hears about the playlist before the caller sends LOADED_BROADCAST.
		    	AudioService.onPlaylistLoaded(playlist);
	           	return playlist;

		    } catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	    return playlist;
	}

    /**
     * lastPlaylist is set before the broadcast, so a receiver calling getLastPlaylist sees the new
     * playlist.
     */
    private void playlistLoaded(Playlist playlist, final String filename) {
   	    if (playlist != null) {
   	    	final Intent loadedIntent = new Intent();
   	    	loadedIntent.setAction(LOADED_BROADCAST);
   	    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

   	    	lastPlaylist = playlist;
   	    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
   	    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

   	    	broadcastManager.sendBroadcast(loadedIntent);
        }
    }

	/**
	 * The same order as playlistLoaded: store the expanded list, then broadcast only its id.
	 */
	private void playlistExpanded(Playlist playlist) {
   	    if (playlist != null) {
   	    	final Intent expandedIntent = new Intent();
   	    	expandedIntent.setAction(EXPANDED_BROADCAST);
   	    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

   	    	lastPlaylist = playlist;
   	    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

   	    	broadcastManager.sendBroadcast(expandedIntent);
        }
    }

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
	 * right away instead of waiting behind the current job. The intent is still passed on, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// check if this is a cancel request
		if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes at once, so a readStatus call from another component right after this sees the
	 * new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(preferences == null) return;

		final SharedPreferences.Editor editor = preferences.edit();
		if(editor == null) return;

		editor.putString(KEY_STATUS, newStatus.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences =  cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(preferences == null) return newStatus;

		if(preferences.contains(KEY_STATUS)) {
			newStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return newStatus;
	}

	/**
	 * The current status name is always attached, and the filename and list id only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String listId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(listId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, listId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist newLastPlaylist) {
		lastPlaylist = newLastPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus newStatus = readStatus(cw);
		return newStatus == PlaylistStatus.LOADING
				|| newStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus newStatus = readStatus(cw);
		return newStatus == PlaylistStatus.SAVING
				|| newStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives the "Radio229533.PlaylistManager." prefix that the actions and broadcasts start with.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + "PlaylistManager" + ".";
	}
	
	/**
	 * Sets the maximum age to 0, which skips the staleness check, so any playlist file that is
	 * found loads no matter how old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio229533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
}
