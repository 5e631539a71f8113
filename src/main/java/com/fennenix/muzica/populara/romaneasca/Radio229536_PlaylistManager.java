/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time, and reports each outcome as a LocalBroadcastManager broadcast. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE intents. A successfully loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE intents read. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can check progress from any ContextWrapper. CANCEL intents are caught in onStartCommand on the
 * main thread, where they flag the running loader and expander.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio229536_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX.
	 * PREFS_NAME is ACTION_PREFIX without its trailing dot. Senders and receivers must use these
	 * exact strings.
	 */
	public static final String 
	ACTION_PREFIX = "com.fennenix.muzica.populara.romaneasca.Radio229536.PlaylistManager.",
	EXTRA_PREFIX = "com.fennenix.muzica.populara.romaneasca.PlaylistManager.",
	PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
	EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
	EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
	KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance. It is replaced only by a successful load or
	 * expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Worker-thread copy of the last status written by setStatus. It is volatile because onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
	 * operation running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance. Once set, any LOAD or EXPAND
	 * this instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio229536_PlaylistManager()
	{
		super("Radio229536_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio229536_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) 
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pm = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( pm != null ) {
			if ( pm.contains(KEY_STATUS) ) {
				// Turns the name written by setStatus back into the enum constant.
				ps = PlaylistStatus.valueOf(pm.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return ps;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING.equals(readStatus(wrapper));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus ps = readStatus(wrapper);
		return PlaylistStatus.LOADING.equals(ps) || 
				PlaylistStatus.EXPANDING.equals(ps);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus ps = readStatus(wrapper);
		return PlaylistStatus.SAVING.equals(ps) || 
				PlaylistStatus.EXPANDING.equals(ps);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers replace the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio229536_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Needed before any intent is handled, because every broadcast path uses broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// do not cancel the loader if saving
		if (!PlaylistStatus.SAVING.equals(status)) {
			if (loader != null && 
					(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Puts the current status in the extras so receivers can tell which step failed. Filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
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
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null and leaves a status saying why. A cancelled or failed load sets ERROR_LOADING;
	 * onHandleIntent then reports a cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{		
		Playlist df_result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored playlist. Example: with maxAge 86,400,000 (one day) and a
					// timestamp two days old, delta is 172,800,000, so the status is STALE and
					// null is returned.
					long delta = then - loader.timestamp;
					// A maxAge of 0 or less skips the check. A negative delta means the stored
					// timestamp is later than the current time.
					if (maxAge > 0 && (delta < 0L || delta > maxAge )) {
						setStatus(PlaylistStatus.STALE);
					} else {
						df_result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(df_result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return df_result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast. The loader is replaced by one wrapping
	 * the playlist, and onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
		boolean success = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
				} catch (IOException e) {	
					success = false;
					e.printStackTrace();
				}
			} else {
				return;
			}
		} else {
			success = false;
		}
		
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcastIntent);
			
		} else {
			// error handling
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences pm = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor edit = pm.edit();
			if ( edit != null ) {
				edit.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the stored value is in place before setStatus
				// returns.
				edit.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// turns the age check off.
				long max_age = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {	
					Playlist playlist = loadPlaylist(filename, max_age);
					// Checks all three cancel signals because a CANCEL may arrive while
					// loadPlaylist runs.
					if (!cancelled && 
							(loader == null || !loader.isCancelled())  &&
							(expander == null || !expander.isCancelled())) {
						if ( playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Overrides whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				} else {
					// error handling
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist last loaded or set. When it is null, the
				// result is ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String id = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the extra,
					// and savePlaylist then ends with ERROR_SAVING.
					boolean save = "".equals(filename) ?  false :
												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] items = res.getStringArray(filesResId);
								String[] displayNames = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies index, shuffle, repeat and position from the current
								// playlist onto the expander before expanding.
								expander.currentIndex = playlist.currentIndex;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.position = playlist.position;
								result = expander.expand(items, 
										displayNames, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand, so a CANCEL that arrives during expansion gives
					// CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist becomes the expanded result before the broadcast
								// is sent, so receivers read the new playlist.
								currentPlaylist = result;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (save) {
								// Runs after the EXPANDED broadcast. It moves the status through
								// SAVING to SAVED or ERROR_SAVING.
								savePlaylist(result,filename);
							}
						} else {
							// error handling
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// error handling
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds. A null playlist gives ERROR_SAVING.
				savePlaylist(playlist,filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
			
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is busy. The CANCEL intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if ( loader != null )  {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
