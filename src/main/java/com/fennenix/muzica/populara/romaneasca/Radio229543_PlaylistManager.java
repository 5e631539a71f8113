/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status.
 * Every step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so the static readStatus helpers can answer from any component without a
 * service instance. The static currentPlaylist is shared state: a load or expand replaces it, and
 * expand and save both work on it. Cancel requests act in onStartCommand on the main thread,
 * flagging the loader or expander that the worker thread checks after its step returns.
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

public class Radio229543_PlaylistManager extends IntentService
{
	/**
	 * SharedPreferences file holding the single "STATUS" key; setStatus writes it and readStatus
	 * reads it.
	 */
	private static final String PREFS_NAME = "com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager";
	private static final String ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.";
	
	/**
	 * Every broadcast below is sent through LocalBroadcastManager with category DEFAULT added.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Honored only when the filename extra is not empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// One day
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it outlives any one service instance; set after a successful load or expansion,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request in onStartCommand; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED reply read it, so it
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio229543_PlaylistManager()
	{
		super("Radio229543_PlaylistManager");
	}

	/**
	 * The caller passes this to startService; the outcome comes back as the LOADED, NOT_LOADED or
	 * ERROR broadcast.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio229543_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Force load: Use max age value of 0
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when loading was neither cancelled nor failed and, if
	 * maxAgeMilliSecs is above 0, the file is not stale; otherwise returns null with status STALE,
	 * ERROR_LOADING or NOT_FOUND. Example: max age 86400000 and a saved timestamp 90000000 ms
	 * before now gives an age above the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		
		if (loader != null)
		{
			PlaylistStatus errorStatus;
			
			try
			{
				// Remember when "now" is
				long timestamp = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Uses the time taken before load, so time spent loading doesn't count; a
					// saved timestamp in the future gives a negative age, which is also treated as
					// stale.
					long age = timestamp - loader.timestamp;
					
					// A max age of 0 skips the staleness check
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}

					result = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
					
					return result;
				}
				
				// Reached when the loader was cancelled or failed without throwing; onHandleIntent
				// then overwrites a cancelled load with CANCELLED_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			catch (FileNotFoundException file_not_found)
			{
				// This catch has to come before the IOException one, since FileNotFoundException
				// is its subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException io_exc)
			{
				io_exc.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		
			setStatus(errorStatus);
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}
	
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save gives ERROR_SAVING
	 * plus an error broadcast; success gives SAVED and a SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error_saving = true;
		
		// Verify parameters
		if (playlist != null && filename != null && !"".equals(filename))
		{
			status = PlaylistStatus.SAVING;
			setStatus(status);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				status = PlaylistStatus.SAVED;
				setStatus(status);
				
				error_saving = false;
			}
			catch (IOException io_exc)
			{
				io_exc.printStackTrace();
			}
		}
		
		if (error_saving)
		{
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			
			broadcastError(filename, null);
		}
		else
		{
			Intent reply = new Intent();
			
			reply.setAction(BROADCAST_PLAYLIST_SAVED);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
					
			// Add metadata to intent
			reply.putExtra(EXTRA_FILENAME, filename);
			// Send the intent
			broadcaster.sendBroadcast(reply);
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is on disk when this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefs_editor = prefs.edit();
			
			if (prefs_editor != null)
			{
				prefs_editor.putString("STATUS", newStatus.name());
				prefs_editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, which callers set just before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent reply = new Intent();
		
		reply.setAction(BROADCAST_PLAYLIST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
					
		// Add metadata to intent
		reply.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send the intent
		broadcaster.sendBroadcast(reply);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status, so it reflects the worker thread's latest setStatus call.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = readStatus(contextWrapper);

		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = readStatus(contextWrapper);
		
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here so it exists before onHandleIntent, which sends every broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
				
		// Any pending or running expansion is cancelled when the service is destroyed.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, handling queued intents one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so isLoadingOrExpanding reports true while
				// the work runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			
				if (filename != null && !"".equals(filename))
				{
					// Cancellation is checked after loading returns, since a cancel changes the
					// loader's state from the main thread while it runs.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// If the loader was cancelled, report the error.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// New playlist loaded; report success
						
						if (playlist != null)
						{
							Intent reply = new Intent();
							
							reply.setAction(BROADCAST_PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember the new playlist
							currentPlaylist = playlist;
							
							// Add metadata to intent
							reply.putExtra(EXTRA_FILENAME, filename);
							// Receivers get the id of the playlist now held in currentPlaylist.
							reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							// Send the intent
							broadcaster.sendBroadcast(reply);
						}
					}
					else
					{
						// Did not load playlist; report status
						
						Intent reply = new Intent();
						
						// The status extra tells receivers whether the file was STALE, NOT_FOUND
						// or failed with ERROR_LOADING.
						reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
										
						// Add metadata to intent
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, filename);
														
						// Send the intent
						broadcaster.sendBroadcast(reply);
					}
				}
				else
				{
					// No filename specified; report error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached when the filename is null or empty.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set first so isExpanding and isLoadingOrExpanding report true during the work.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					String currentPlaylistId = playlist.id;
					
					// Each extra has to name a string-array resource; the four arrays go to expand
					// together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a non-empty filename.
					final boolean saveNewlyExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded;
					
					// A cancel that arrived before this intent skips expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] track_types = res.getStringArray(trackTypesResId);
								
								// The expander takes the current playlist's author, link,
								// description and language, so the expanded playlist keeps them.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								playlistExpander.language = playlist.language;
								
								expanded = playlistExpander.expand(files, titles, descriptions, track_types).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}

					// Checked after expand returns, because a cancel during expansion calls
					// expander.cancel from the main thread; the result is then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, currentPlaylistId );
						return;
					}
					
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
							
						if (expanded != null)
						{
							Intent reply = new Intent();
							
							reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember the new playlist
							currentPlaylist = expanded;
							
							// Add metadata to intent
							reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							// Send the intent
							broadcaster.sendBroadcast(reply);
						}
						
						// The save sends its own SAVED or ERROR broadcast, after the EXPANDED one.
						if (saveNewlyExpandedPlaylist)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, currentPlaylistId );
					}
				}
				else
				{
					// Nothing to expand; report error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error carries neither a filename nor a
					// playlist id.
					broadcastError( null, null );
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here so the stored status reads SAVING as soon as the save request begins.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once while
	 * the worker thread is still busy; the cancel intent later reaches onHandleIntent and does
	 * nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Cancel the running operation
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
