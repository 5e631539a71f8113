/*
 * Background worker that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, or saves it, and reports each outcome through local broadcasts. The
 * IntentService worker thread handles work intents one at a time. Cancel intents are caught
 * earlier, in onStartCommand on the main thread, and flag the loader and expander. Each step
 * records a PlaylistStatus both on the instance and in private shared preferences, so static
 * helpers such as readStatus can check progress without a reference to the service. The static
 * currentPlaylist links the actions: a successful load or expand publishes it, and EXPAND and SAVE
 * read it.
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

public class Radio229547_PlaylistManager extends IntentService {
	
	private static final String PREFIX=
			"com.fennenix.muzica.populara.romaneasca.Radio229547.PlaylistManager.";
	
	public static final String ACTION_LOAD=PREFIX+"action.LOAD";
	
	public static final String ACTION_EXPAND=PREFIX+"action.EXPAND";
	
	public static final String ACTION_SAVE=PREFIX+"action.SAVE";
	
	public static final String ACTION_CANCEL=PREFIX+"action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED=PREFIX+"broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED=PREFIX+"broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED=PREFIX+"broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR=PREFIX+"broadcast.ERROR";
	
	private static final String EXTRA_PREFIX=
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.";
	
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID=
			EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID=
			EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING=
			EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Last status passed to setStatus; the same value is kept in shared preferences for the static
	 * readers.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives any one service instance; it is written by broadcastPlaylist and
	 * setCurrentPlaylist and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	public Radio229547_PlaylistManager() {
		super("Radio229547_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is the one savePlaylist built around the playlist
		// being written, so it is left to finish; load and expand work is cancelled.
		if (this.status!=PlaylistStatus.SAVING &&
				this.loader!=null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander!=null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy with an earlier intent; the cancel intent
		// itself is still queued and later ignored.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled=true;
			if (this.loader!=null)
				this.loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander!=null)
				this.expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent==null)
			return;
		final String action=workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename=workIntent
					.getStringExtra(EXTRA_FILENAME);
			// With no max age given, the default is 86400000 ms, that is 24 hours; a value of 0
			// disables the age check in loadPlaylist.
			final long maxAge=workIntent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			final Playlist newPlaylist=this.loadPlaylist(filename,maxAge);
			// Checked after loading because a cancel can arrive at any point during loadPlaylist;
			// a cancelled load is sent as an error broadcast, not as PLAYLIST_NOT_LOADED.
			if (this.cancelled ||
					(this.loader!=null && this.loader.isCancelled()) ||
					(this.expander!=null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			if (newPlaylist!=null)
				this.broadcastPlaylist(BROADCAST_PLAYLIST_LOADED,
						newPlaylist,filename);
			else {
				// A null result without a cancel means NOT_FOUND, STALE or ERROR_LOADING, which
				// receivers tell apart by EXTRA_STATUS.
				final Intent broadcastIntent=new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS,status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME,filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands the playlist last published by broadcastPlaylist or setCurrentPlaylist; with
			// none there is nothing to expand.
			final Playlist toExpand=currentPlaylist;
			if (toExpand==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			final String playlistId=toExpand.id;
			// All four ids must name string-array resources; the default 0 is not a valid id, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId=workIntent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			final int titlesResId=workIntent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			final int descriptionsResId=workIntent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			final int trackTypesResId=workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			final String filename=workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding="".equals(filename)?false:
					workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
			Playlist expandedPlaylist=null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,toExpand.id);
				return;
			} else {
				final Resources resources=this.getResources();
				if (resources!=null) {
					this.expander=new Playlist.PlaylistExpander(
							toExpand.id,toExpand.name);
					if (this.expander!=null) {
						final String[] files=resources.getStringArray(filesResId);
						final String[] titles=
								resources.getStringArray(titlesResId);
						final String[] descriptions=
								resources.getStringArray(descriptionsResId);
						final String[] trackTypes=
								resources.getStringArray(trackTypesResId);
						// Copies the descriptive fields so the expanded playlist keeps the source
						// playlist's metadata.
						this.expander.description=toExpand.description;
						this.expander.genre=toExpand.genre;
						this.expander.author=toExpand.author;
						this.expander.language=toExpand.language;
						expandedPlaylist=this.expander.expand(files,
								titles,descriptions,trackTypes).build();
					}
				}
			}
			// A cancel takes precedence: an expander cancelled mid-run gives CANCELLED_EXPANDING
			// even if expand still returned a playlist.
			if (this.expander!=null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
			} else if (expandedPlaylist!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the source playlist, while the broadcast publishes the
				// expanded one, which becomes currentPlaylist before it is saved.
				AudioService.onPlaylistExpanded(toExpand);
				this.broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED,
						expandedPlaylist,null);
				if (saveAfterExpanding)
					this.savePlaylist(expandedPlaylist,filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; savePlaylist turns a null playlist or filename
			// into ERROR_SAVING.
			final Playlist toSave=currentPlaylist;
			final String filename=workIntent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(toSave,filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//handled in onStartCommand()
		}
	}
	
//============================================================= getCurrentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
//============================================================= getActionPrefix
	public static String getActionPrefix() {
		// Keeps the trailing dot, so callers can append action or broadcast names directly.
		return PREFIX;
	}
	
//============================================================= isLoadingOrExpanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING
				|| status==PlaylistStatus.EXPANDING;
	}
	
//============================================================= isExpanding
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
//============================================================= isSavingOrExpanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING
				|| status==PlaylistStatus.EXPANDING;
	}
	
//============================================================= readStatus
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the value setStatus stored, from the preferences file named by PREFIX without its
		// trailing dot; with no stored value the result is UNKNOWN. A stored name that is not an
		// enum constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs=context.getSharedPreferences(PREFIX.substring(0,
				PREFIX.length()-1),MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS"))
			result=PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
//============================================================= setStatus
	private void setStatus(PlaylistStatus newStatus) {
		this.status=newStatus;
		final SharedPreferences prefs=this.getSharedPreferences(PREFIX.substring(0,
				PREFIX.length()-1),MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS",newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
//============================================================= loadPlaylist
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result=null;
		PlaylistStatus tempStatus;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				final long startTime=System.currentTimeMillis();
				loader.load(this,filename);
				// Returns null with the status set to CANCELLED_LOADING or ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {//cancelled or failed
					this.setStatus(loader.isCancelled()?PlaylistStatus.CANCELLED_LOADING:
							PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Age of the stored playlist when loading began. Example: with maxAge 86400000 and
				// a timestamp 30 hours before startTime, the age is 108000000, over the limit, so
				// STALE; a timestamp later than startTime gives a negative age, which is treated
				// as stale too.
				final long elapsedTime=startTime-loader.timestamp;//can be in reverse!
				// A maxAge of 0 or less skips the age test, as createLoadIntent requests.
				if (maxAge>0 && (elapsedTime<0 || elapsedTime>maxAge)) {//too old
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a completed, fresh load reaches here and notifies AudioService.
				result=loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				tempStatus=PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				tempStatus=PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(tempStatus);
		}
		return result;
	}
	
//============================================================= broadcastPlaylist
	private void broadcastPlaylist(final String broadcastType, Playlist playlist,
				String filename) {
		if (playlist==null)
			return;
		final Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(broadcastType);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishing a playlist also makes it current, so later EXPAND and SAVE intents act on it.
		currentPlaylist=playlist;
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
//============================================================= savePlaylist
	private void savePlaylist(Playlist toSave, String filename) {
		boolean saved=false;
		if (toSave!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see a SAVING loader and leave it running.
			loader=new Playlist.PlaylistLoader(toSave);
			if (loader==null)
				return;
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				saved=true;
				final Intent broadcastIntent=new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Any path that did not finish the save, from bad arguments to an IOException, ends in
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
//============================================================= broadcastError
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands now, so each caller sets the error status before calling.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		if (playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
//============================================================= createLoadIntent
	static Intent createLoadIntent(Context context, String filename) {
		final Intent result=new Intent(ACTION_LOAD,null,context,
				Radio229547_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME,filename);
		// A max age of 0 turns off the staleness check, so an explicit load accepts a saved
		// playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return result;
	}
	
//============================================================= setCurrentPlaylist
	static void setCurrentPlaylist(Playlist toLoad) {
		currentPlaylist=toLoad;
	}
	
}
