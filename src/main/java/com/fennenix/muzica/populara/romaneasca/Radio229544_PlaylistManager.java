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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Status is persisted to SharedPreferences so the static queries below can read it from any
 * context.
 */
public class Radio229544_PlaylistManager extends IntentService {

	/** Returns an Intent that can be used to load the playlist stored in the specified file. */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.LOAD", null, context, Radio229544_PlaylistManager.class);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
		// Without this extra, onHandleIntent falls back to 86400000 ms (one day).
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // consider all files 'fresh'
		return intent;
	}
	
	/**
	 * Loads the playlist stored in the specified file, unless loading fails or the file
	 * is too old as denoted by the specified max age.
	 * @param filename the file where the playlist is stored
	 * @param maxAgeMillis the maximum age that the file is allowed to have before being considered
	 * too old (denoted in milliseconds); zero or less accepts any age
	 * @return the loaded Playlist object, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = null;

			try {
				// The clock is read before loading, so a slow read doesn't add to the file's
				// measured age.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// loaded with success
	    			// check if it's at least as recent as the max age passed in
					long ageMillis = nowMillis - loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as stale
					// whenever a positive limit is set. E.g. with the 86400000 default and a file
					// saved 90000000 ms ago, the result is STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						// get the playlist from the loader
						playlist = loader.getPlaylist(this);
						// FRESH is written here and the local status stays null, so the check
						// below doesn't overwrite it.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
					}
				} else {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}

		return playlist;
	}

/** Returns the last known status of playlist loading or saving by this ContextWrapper. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever written. A stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Action and broadcast names use this prefix. Extra keys use the shorter prefix without
	 * Radio229544, so they can't be built from it.
	 */
	public static String getActionPrefix() {
		return "com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.";
	}
	
	/** Sets the current playlist */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static, so it outlives the service instance, which IntentService stops once its queue is
		// empty.
		Radio229544_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the specified playlist to the specified file.  A PLAYLIST_SAVED broadcast is sent
	 * if the playlist is saved successfully.  If the specified file name is null or empty,
	 * if the playlist is null or if saving fails, an error is broadcast instead.
	 * @param playlist the playlist to be saved
	 * @param filename the name of the file to save the playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// The status must be set before broadcastError, which puts the status field into the
			// intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// With SAVING stored, isSavingOrExpanding reports true and onDestroy leaves the loader
		// alone during the write.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// SAVED is written only if save returned without throwing.
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast PLAYLIST_SAVED
				Intent intent = new Intent();
				intent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}				
		}
	}

	/**
	 * Sets the last known status of playlist loading or saving by this ContextWrapper.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so broadcastError and onDestroy see the new value. commit()
		// writes synchronously, so getStatus sees it once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}	
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first. FILENAME and
	 * PLAYLIST_ID are left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// static accessors
	
	/** Returns the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Indicates if the playlist is being expanded by the specified ContextWrapper. */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Indicates if the playlist is undergoing loading or expanding by the specified ContextWrapper. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Indicates if the playlist is possibly undergoing saving or expanding by the specified ContextWrapper. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for this instance, so every later queued intent is treated as
	 * cancelled. A new instance starts false.
	 */
	private volatile boolean cancelled;


	public Radio229544_PlaylistManager() {
		super("Radio229544_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		// initialize the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While SAVING, the loader holds the playlist being written and is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// if still loading, implicitly cancel
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	
					// A cancel still wins after a successful load. The FRESH status is overwritten
					// and currentPlaylist is not replaced.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// cancelled by user
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast that the new playlist has loaded
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						    broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// load failed or no data to load
						final Intent localIntent = new Intent();
						localIntent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", filename);
					    broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				int trackFilesResId = 0;
				int trackTitlesResId = 0;
				int trackDescriptionsResId = 0;
				int trackTypesResId = 0;
				Playlist playlist = null;
				// expand current playlist
				final Playlist ori_playlist = currentPlaylist;
				if (ori_playlist != null) {
					playlistId = ori_playlist.id;
					// A missing resource extra leaves id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					trackFilesResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", 0);
					trackTitlesResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", 0);
					trackDescriptionsResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveToFilename = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes this test. savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(saveToFilename) &&
						intent.getBooleanExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// cancelled by user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ori_playlist.id);
						return;
					} else {
						if (ori_playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// A new expander copies metadata from the original. ori_playlist
								// itself is not modified.
								expander = new Playlist.PlaylistExpander(ori_playlist.id, ori_playlist.name);
								if (expander != null) {
									final String[] trackFilenames = resources.getStringArray(trackFilesResId);
									final String[] trackTitles = resources.getStringArray(trackTitlesResId);
									final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// make expander remember values of ori_playlist
									expander.description = ori_playlist.description;
									expander.url = ori_playlist.url;
									expander.author = ori_playlist.author;
									expander.version = ori_playlist.version;

									playlist = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
	
					if (expander != null && expander.isCancelled()) {
						// cancelled by user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ori_playlist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the original playlist, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(ori_playlist);
						// broadcast that the new playlist has been expanded
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						    broadcastManager.sendBroadcast(localIntent);
						}
	
						// The save runs after the EXPANDED broadcast, so the stored status ends as
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ori_playlist.id);
					}
				} else {
					// playlistId is still null here, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored even when savePlaylist then rejects a null playlist or file
				// name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME"));
			} else if ("com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before queuing. onHandleIntent would only see CANCEL after the
	 * current job, so the flags are set here. CANCEL is still queued and then ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// while we want our job handling to be serialized, we also want to be able
		// to react immediately to the CANCEL command
		if (intent != null && "com.fennenix.muzica.populara.romaneasca.Radio229544.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId); 
	}
}
