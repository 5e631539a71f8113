/*
 * Loads a saved playlist from a file, expands the current playlist from string-array resources,
 * and saves it back, each as an intent handled one at a time on this service's worker thread.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved, or error) carrying the
 * status name. The static currentPlaylist passes data between requests: a successful load or
 * expansion sets it, and expand and save read it, so a load or setCurrentPlaylist must come first.
 * Every status change is also written to private shared preferences so other components can poll
 * it through readStatus. Cancel intents are handled in onStartCommand on the main thread by
 * setting volatile fields the worker checks.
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

public class Radio229546_PlaylistManager extends IntentService {

	public Radio229546_PlaylistManager() {
		super(Radio229546_PlaylistManager.class.getSimpleName());
	}

	private final static String ACTION_LOAD = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.LOAD"; 
	private final static String ACTION_SAVE = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.ERROR";

	private final static String EXTRA_FILENAME = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String PREFS_NAME = 
			"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager";

	private final static long ONE_DAY_MILLIS = 86400000L;
	
	/**
	 * Static, so it outlives a single service instance for as long as the process lives, and
	 * package code can read or replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static  Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running load or save job, so onStartCommand and onDestroy can mark it cancelled
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 	
	private volatile com.fennenix.muzica.populara.romaneasca.PlaylistStatus status =
			com.fennenix.muzica.populara.romaneasca.PlaylistStatus.UNKNOWN;
	
	/**
	 * Cuts ACTION_LOAD just before "action", giving the prefix ending in "PlaylistManager." that
	 * all four action strings share.
	 */
	public static String getActionPrefix() {
		return ACTION_LOAD.substring(0,ACTION_LOAD.indexOf("action"));
	}
	
	/**
	 * Builds an explicit intent for this service; an intent sent without the max-age extra falls
	 * back to ONE_DAY_MILLIS in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio229546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private final static String REQUEST_STATUS = "STATUS";
	
	private static SharedPreferences getSavedPreferences(final ContextWrapper context) {
		final SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The field is set first so broadcasts sent next report it; commit writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final com.fennenix.muzica.populara.romaneasca.PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSavedPreferences(this);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REQUEST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Assigned in onCreate, which the framework runs before any onHandleIntent, so the broadcast
	 * calls below can use it.
	 */
	private LocalBroadcastManager mgr;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mgr = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A load in flight is marked cancelled, but not while status is SAVING, because savePlaylist
	 * reuses the loader field and an unfinished save is left to complete; a running expansion is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != com.fennenix.muzica.populara.romaneasca.PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Requests made through createLoadIntent pass 0 here, so only hand-built intents
				// get the one-day default.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked even when the load returned a playlist, so a cancel arriving during
					// loading yields an ERROR broadcast with CANCELLED_LOADING instead of LOADED.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set only on success, so a later EXPAND or SAVE request works on this
							// playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.mgr.sendBroadcast(loaded);
						}
					} else {
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
						// failed without throwing.
						notLoaded.putExtra(EXTRA_STATUS, this.status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						this.mgr.sendBroadcast(notLoaded);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.EXPANDING);
				// Reads the static once, so a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				Playlist unexpanded = currentPlaylist;
				Playlist playlist = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				if (unexpanded != null) {
					final String playlistId = unexpanded.id;
					// All four resource ids must be supplied, because 0 is never a valid resource
					// id and getStringArray below would fail on it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped only for an empty filename; a null filename still reads
					// the flag, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id and name here and the remaining metadata is
							// copied onto it next, so the built playlist keeps the original's
							// description, category, author and image.
							this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = unexpanded.description;
								this.expander.category = unexpanded.category;
								this.expander.author = unexpanded.author;
								this.expander.image = unexpanded.image;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel from onStartCommand that arrived while expand was running.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.EXPANDED);
						// AudioService is told with the unexpanded playlist, before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpanded);
						if (playlist != null) {
							final Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.mgr.sendBroadcast(expanded);
						}
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED followed by
						// SAVED or ERROR, and status moves EXPANDED, SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing was loaded or set yet, so the error carries neither a filename nor
					// an id.
					setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A loader wrapping the playlist does the writing; success returns early, while a null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				this.mgr.sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The stored string is only ever written from status.name() by setStatus, so valueOf maps it
	 * back; with no stored value the result is UNKNOWN.
	 */
	static com.fennenix.muzica.populara.romaneasca.PlaylistStatus readStatus(final ContextWrapper context) {
		com.fennenix.muzica.populara.romaneasca.PlaylistStatus status = com.fennenix.muzica.populara.romaneasca.PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = getSavedPreferences(context);
		if (prefs != null) {
			if (prefs.contains(REQUEST_STATUS)) {
				status = com.fennenix.muzica.populara.romaneasca.PlaylistStatus.valueOf(
						prefs.getString(REQUEST_STATUS, com.fennenix.muzica.populara.romaneasca.PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it reports the last value written even after the service
	 * instance has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final com.fennenix.muzica.populara.romaneasca.PlaylistStatus status = readStatus(context);
		final boolean result = status == com.fennenix.muzica.populara.romaneasca.PlaylistStatus.LOADING || status == com.fennenix.muzica.populara.romaneasca.PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final com.fennenix.muzica.populara.romaneasca.PlaylistStatus status = readStatus(context);
		return status == com.fennenix.muzica.populara.romaneasca.PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final com.fennenix.muzica.populara.romaneasca.PlaylistStatus status = readStatus(context);
		final boolean result = status == com.fennenix.muzica.populara.romaneasca.PlaylistStatus.SAVING || status == com.fennenix.muzica.populara.romaneasca.PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh; in every other case
	 * it returns null, and the status it set (STALE, NOT_FOUND or ERROR_LOADING) tells why.
	 */
	private com.fennenix.muzica.populara.romaneasca.Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		com.fennenix.muzica.populara.romaneasca.Playlist playlist = null;
		long current = -1L;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				current = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long fileLastModified = this.loader.timestamp;
					final long diff = current - fileLastModified;
					// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms ago, diff
					// exceeds maxAge and the result is STALE; a timestamp in the future gives a
					// negative diff and is STALE too, and maxAge 0 skips this check.
					if (maxAgeMillis > 0 && (diff < 0L || diff > maxAgeMillis)) {
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(com.fennenix.muzica.populara.romaneasca.PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private final static String EXTRA_STATUS = 
			"com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS";
	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * known, so receivers must allow for either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.mgr.sendBroadcast(error);
	}
	
	/**
	 * Runs on the main thread while the worker may be inside onHandleIntent, which is why
	 * cancellation sets the shared volatile fields here. The cancel intent is still queued by the
	 * super call and reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation of
				// any pending or running job.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
