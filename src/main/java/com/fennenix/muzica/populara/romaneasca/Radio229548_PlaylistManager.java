/*
 * An IntentService that runs load, expand and save requests for a playlist on its worker thread,
 * one intent at a time, and reports each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in shared preferences under PREFS_NAME, so the
 * static helpers can query it from any context. The playlist most recently loaded or expanded sits
 * in a static field, and EXPAND and SAVE act on that playlist, so it must be set before they are
 * sent. A CANCEL intent is acted on in onStartCommand on the calling thread, by flagging the
 * running loader and expander; onHandleIntent checks those flags once its work returns.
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
 * Loads a playlist from a file in a separate thread.  The receipt of a result is notified by
 * sending a broadcast.
 */
public class Radio229548_PlaylistManager extends IntentService
{

	/**
	 * Serves both as the shared preferences file name and, with a trailing dot, as the prefix of
	 * every action and broadcast name.
	 */
	static final String PREFS_NAME =
			"com.fennenix.muzica.populara.romaneasca.Radio229548.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Mirrors the last value written by updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Used to write to / read from file
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/*
	 * Used to add tracks to a playlist
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/*
	 * Info about the most recently-loaded playlist
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast below can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Prefix of the actions and broadcasts handled by this service
	 */
	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading, so callers waiting for a load also wait out an expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; stored strings come only from
	 * updateStatus as enum names, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREFS_STATUS_KEY)))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Creates an Intent for loading a Playlist from a file in a different thread.
	 * 
	 * @param filename The name of the file from which to load the Playlist.
	 * @return The newly-created Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent newIntent = new Intent(getActionPrefix() + "action.LOAD", null,
					context, Radio229548_PlaylistManager.class);
		
		newIntent.putExtra(
				"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies
		// when maxAgeMillis is above zero; without this extra, onHandleIntent would use its
		// one-day default.
		newIntent.putExtra(
				"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		return newIntent;
	}
	
	public Radio229548_PlaylistManager()
	{
		super("Radio229548_PlaylistManager");
	}
	
	/**
	 * The STATUS extra carries the current status so receivers can tell which failure occurred;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(
					"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			errorIntent.putExtra(
					"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only a successful save reaches SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			updateStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile == null)
			{
				return;
			}
			
			try
			{
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(
						getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(
						"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning here skips the error handling that follows the if block.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is stale, not found or
	 * unreadable. After a cancel the status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// The age is measured from the moment reading began, not from when it finished.
				long startReading = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if (playlistFile.hasFailed())
					{
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
				// startReading, fileAge is 90000000, which exceeds the limit, so the status
				// becomes STALE and null is returned; a negative age, a timestamp later than the
				// start, is treated as stale too.
				long fileAge = startReading - playlistFile.timestamp;
				
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
				{
					updateStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = playlistFile.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader's state is left untouched, so a save being written
		// is not marked cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null)
					&& (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is written before the filename is checked, so isLoading reports true at
				// once.
				updateStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(
								"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
				
				// The default of one day (86400000 ms) applies only when the extra is absent;
				// intents from createLoadIntent carry 0 and skip the age check.
				long maxAgeInMillis =
						intent.getLongExtra(
								"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				
				if ((filename == null) || ("".equals(filename)))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillis);
				
				// Any cancel signal seen after the load replaces whatever status loadPlaylist set
				// with CANCELLED_LOADING, and no loaded or not-loaded broadcast is sent.
				if (cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(newPlaylist);
						loadedIntent.putExtra(
								"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra(
								"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent notloadedIntent = new Intent();
					notloadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
					notloadedIntent.putExtra(
							"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
					notloadedIntent.putExtra(
							"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notloadedIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// EXPAND works on the playlist from getCurrentPlaylist; when none is set, the else
				// branch reports ERROR_EXPANDING with neither filename nor id.
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = getCurrentPlaylist();
				
				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;
					boolean success = false;
					// The four array resource ids are read from the intent and their arrays are
					// passed together to expand, so the caller must supply all four.
					final int filesResId =
							intent.getIntExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = 
							intent.getIntExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId =
							intent.getIntExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
							intent.getStringExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
					
					// Despite its name, success here means "save after expanding": it is true only
					// when SAVE_AFTER_EXPANDING is set and the filename is not empty; a null
					// filename still passes and is then rejected by savePlaylist with
					// ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false))
					{
						success = true;
					}
					else
					{
						success = false;
					}
					
					Playlist updatedPlaylist = null;
					
					// A cancel that arrived before the expansion started stops it before any
					// resources are read.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);

							if (playlistExpander != null)
							{
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] types = resources.getStringArray(typesResId);
								
								// Copying these fields carries the source playlist's metadata into
								// the rebuilt playlist.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.url = sourcePlaylist.url;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;

								updatedPlaylist = 
										playlistExpander.expand(
												fileNames, titles, descrs, types).build();
							}
						}
					}
					
					// Checked after build, so a cancel during expand wins over a finished
					// result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (updatedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist, before the current playlist
						// is replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (updatedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(updatedPlaylist);
							expandedIntent.putExtra(
									"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID",
									updatedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving runs after the PLAYLIST_EXPANDED broadcast, and the status then
						// moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						if (success)
						{
							savePlaylist(updatedPlaylist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again itself, and falls to ERROR_SAVING when no current
				// playlist is set or the filename is missing.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename =
						intent.getStringExtra(
								"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread as soon as an intent is delivered, before it joins the worker
	 * queue, so a CANCEL can reach a load or expansion already running in onHandleIntent; the
	 * CANCEL intent is still passed on and reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					// The loader's state is set directly; loadPlaylist and onHandleIntent see it
					// through isCancelled after load returns.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which repeats the loader and
				// expander cancellation.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
