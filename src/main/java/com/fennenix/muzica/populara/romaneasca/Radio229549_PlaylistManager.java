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
 * IntentService runs queued intents one at a time on one worker thread. The status is also written
 * to shared preferences, so other components can read it through getStatus() without holding this
 * instance.
 */
public class Radio229549_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229549.PlaylistManager.";

	// the extras use a prefix without the "Radio229549" part
	private static final String EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.";
	
	/**
	 * Load a playlist from a file onto memory in background.
	 * Intent extras:
	 * 		String EXTRA_FILENAME	internal storage filename to load playlist from
	 * 		long EXTRA_MAX_AGE_MILLISECS optional max age in milliseconds (default one day); <= 0 means "any age"
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Broadcast after loading the playlist from a file
     * Intent extras:
     *      String EXTRA_FILENAME   filename for which the playlist was loaded
     *      String EXTRA_PLAYLIST_ID    playlist (generic) ID
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast after failing to load a playlist
     * Intent extras:
     *      String EXTRA_STATUS     the ending status of the action
     *      String EXTRA_FILENAME   filename for which the load failed
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Expand currently loaded playlist from custom arrays in background
	 * Intent extras:
	 * 		int EXTRA_FILES_RES_ID		resource ID for the String[] array holding track filenames
	 * 		int EXTRA_TITLES_RES_ID		resource ID for the String[] array holding track titles
	 * 		int EXTRA_DESCRIPTIONS_RES_ID resource ID for the String[] array holding track descriptions
	 * 		int EXTRA_TRACK_TYPES_RES_ID resource ID for the String[] array holding track types
	 * 		boolean EXTRA_SAVE_AFTER_EXPANDING optional flag to save the playlist after expanding it
	 * 		String EXTRA_FILENAME		filename to save the expanded list to (if required)
	 */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Broadcast after expanding the playlist into the arrays
     * Intent extras:
     *      String EXTRA_PLAYLIST_ID    playlist (generic) ID
     */
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
	 * Stop loading or expanding a playlist
	 * Intent extras: none
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Save the currently loaded playlist to a file
	 * Intent extras:
	 * 		String EXTRA_FILENAME		filename to save the list to
	 */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Broadcast after saving the playlist
	 * Intent extras:
	 * 		String EXTRA_FILENAME		filename the playlist was saved to
	 */
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast on error or cancellation.
     * The extras depend on the failed action; some are
     * optional.
	 * Intent extras:
	 * 		String EXTRA_STATUS			the ending status of the failed or cancelled action
     *      String EXTRA_FILENAME       the source/dest filename (depending on the error status)
     *      String EXTRA_PLAYLIST_ID    playlist (generic) ID
	 */
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Intent extras for the PlaylistManager IntentService
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Max age 0 turns off the age check, so a playlist file of any age is accepted. When the extra
	 * is absent, the default is one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio229549_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// playlist shared with the rest of the app
	private static Playlist currentPlaylist;
	
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate(). Every result and error goes out as a local broadcast inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// for cancelling
	private volatile boolean cancelled;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// We need the constructor - the "default" won't work
    public Radio229549_PlaylistManager() {
        super("Radio229549_PlaylistManager");
    }

    public static String getPrefix() {
    	return PREFIX;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// get the BroadcastManager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() {

		// savePlaylist() reuses the loader field for the save. While SAVING, the loader is left
		// alone so an in-progress save is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// stop a running load
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
    	
    	if (intent == null) {
    		return;
    	}

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
        	
			// load from filename
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			
			if (filename != null && !"".equals(filename)) {
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// If a cancel condition holds, the result is dropped and reported as
				// CANCELLED_LOADING. In that case currentPlaylist is not replaced.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {

					if (newPlaylist != null) {
						if (newPlaylist != null) {
							// broadcast the new playlist
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(Radio229549_PlaylistManager.ACTION_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_FILENAME, filename);
							bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else { // loading failed
						// broadcast the failed load
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(Radio229549_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist() left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_STATUS, status.name());
						bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else { // cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
				}
			} else {
				// A null or empty filename never reaches the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			boolean wantsToSave = false;
        	// Read the shared field once, so every step below uses the same source playlist even
        	// if setCurrentPlaylist() runs meanwhile.
        	Playlist playlist = currentPlaylist;
			String playlistId = null;
			
        	if (playlist != null) {
	        	playlistId = playlist.id;
	        	
	    		// 0 is not a valid resource ID, so all four array IDs must be supplied.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// An empty filename turns off saving. A null filename still passes here, and
	    		// savePlaylist() then broadcasts ERROR_SAVING.
	    		wantsToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	            // The cancel flag is checked only once, before expanding. A later cancel acts
	            // through expander.cancel().
	            if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
	        		// expand the playlist
	        		Resources res = getResources();
	        		if (res != null) {
	        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	        			if (expander != null) {
		        			String[] files = res.getStringArray(filesResId);
		        			String[] titles = res.getStringArray(titlesResId);
		        			String[] descriptions = res.getStringArray(descriptionsResId);
		        			String[] trackTypes = res.getStringArray(trackTypesResId);
                			// copy playlist info
                			expander.sourceUrl = playlist.sourceUrl;
                			expander.sourceTag = playlist.sourceTag;
                			expander.sourceKind = playlist.sourceKind;
                			expander.sourceFormat = playlist.sourceFormat;
		        			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
	        	}

	        	if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, playlistId);
	        	} else {
		            if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the playlist the expansion started from.
						AudioService.onPlaylistExpanded(playlist);
			            
			            if (expandedPlaylist != null) {
							// broadcast the expanded playlist
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(Radio229549_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so receivers calling
							// getCurrentPlaylist() get the expanded list.
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
			            }
			            
			            if (wantsToSave) {
			            	// The save runs inside this same intent. Status moves from EXPANDED to
			            	// SAVING, then to SAVED or ERROR_SAVING.
			            	savePlaylist(expandedPlaylist, filename);
			            }
		            } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
		            }
	        	}
        	} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	}
        } else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever playlist is current when this intent runs. If it is null,
        	// ERROR_SAVING is broadcast.
        	savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand()
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so it reaches a job
			// already running. The flag is never cleared, so this instance treats later loads and
			// expands as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					// stop now
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns null on any failure, with the reason left in status. Example: with maxAge
     * 86,400,000, a file stamped 25 h before loadTime has age 90,000,000 and is STALE. A stamp
     * later than loadTime gives a negative age, which is also STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
        if (loader != null) {
    		try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// too old playlist?
					// maxAgeMillisecs <= 0 means no age check
					long age = loadTime - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else { // expired
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    
        return newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    	
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio229549_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (Radio229549_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio229549_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }

    /**
     * The value is read from preferences, so it outlives this instance and the process. A process
     * killed mid-load leaves LOADING stored. valueOf() throws on a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// preferences
    	SharedPreferences preferences = context.getSharedPreferences(PREFIX,
    			Context.MODE_PRIVATE);	

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
    	return status;
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
		// preferences
    	SharedPreferences preferences = getSharedPreferences(PREFIX,
    			Context.MODE_PRIVATE);	

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus() right after sees the new value.
				editor.commit();
			}
		}
    }

    private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus() before
		// broadcastError().
		bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(Radio229549_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
}
