/*
 * Shows one radio playlist in a list and drives playback through a bound AudioService, keeping the
 * list, the play and pause buttons, the track title and the elapsed-time text in step with that
 * service. onStart binds the audio service and registers three local receivers. The playlist
 * receiver takes lists loaded or expanded by Radio229538_PlaylistManager and passes them to the
 * service, and the audio receiver turns state, position and now-playing broadcasts into UI
 * updates. That receiver and refreshPlaybackUi act only while the service holds a playlist
 * matching this one. Shuffle and repeat choices persist in a shared preference file and are
 * reapplied to each loaded list, while scroll position goes to the activity's own preferences.
 * onStop saves an expandable playlist, unbinds, and unregisters what onStart registered.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio229538 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt
	 * Radio229538_PlaylistManager.getCurrentPlaylist() with the saved repeat and play order
	 * reapplied. LOADED also writes the list back and refreshes the play controls, while EXPANDED
	 * collapses the refresh spinner. NOT_LOADED falls back to expanding from the resource arrays,
	 * so a failed load still ends in a playlist through a later EXPANDED broadcast.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean replacePlaylist = false;
			String action = intent.getAction();
			if("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Evaluated before playlist is reassigned, so it asks whether the service was
					// empty or was holding the list this screen showed until now. Only in those
					// cases is the service's playlist swapped for the new one further down.
					replacePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				// Repeat and order come from preferences, not from the loaded file, so the user's
				// last choice overrides whatever the manager stored with the playlist.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder orderMode = getPlaylistMode();
				Playlist results = Radio229538_PlaylistManager.getCurrentPlaylist();
				if(results != null)
				{
					playlist = results;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = orderMode;
					// syncServicePlaylist runs before the adapter refresh, so the service's
					// current index is copied onto the new list first when the lists match. If the
					// service holds a different, non-matching list, it returns early and
					// replacePlaylist is false, so the service keeps playing its own list.
					syncServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();
					// The service is given the new object and player type 3 again even after
					// syncServicePlaylist, so both sides end up referencing the same Playlist
					// instance.
					if(replacePlaylist)
					{
						if(audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					refreshPlaybackUi();
					// A paused track is shown by blinking the elapsed-time text, so the blink is
					// started again once the new list is in place.
					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded from file, so the list is rebuilt from the resource
				// arrays; that request answers with PLAYLIST_EXPANDED or an ERROR_EXPANDING
				// status.
				expandPlaylist();
			}
			else if("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					replacePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder orderMode = getPlaylistMode();
				Playlist results = Radio229538_PlaylistManager.getCurrentPlaylist();
				if(results != null)
				{
					playlist = results;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = orderMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if(replacePlaylist)
					{
						if(audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
				}
				// The spinner started by expandPlaylist is collapsed whether or not the manager
				// returned a playlist.
				hideRefreshIcon();
			}
			else if("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status;
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; a missing extra is skipped by the null check above.
					status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
					// Only an expand failure needs UI work, stopping the spinner; load and save
					// failures change nothing on screen.
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshIcon();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Turns audio service broadcasts into UI updates. Every broadcast is dropped unless the
	 * service currently holds a playlist that matches this activity's, so playback of another list
	 * never reaches this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
				return;
			if("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
				intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch(playerState)
				{
				default:
					break;
				// Paused keeps the play button visible and blinks the elapsed time; the other
				// handled states stop the blink.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				// On stop the seek bar and time go back to zero and the title is blanked, unless
				// it already shows the no-track string, which is left in place.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// refreshPlaybackUi also schedules progressUpdater one second ahead while the
				// service is playing, which keeps the time text moving without position
				// broadcasts.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// A track is starting: its now-playing text is shown, pause replaces play, and the
				// seek bar and time read zero until positions arrive.
				case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlinking();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				}
				// The whole adapter is redrawn after each state change so rows can show the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is moved only when it has been found; the time text is updated in
				// both branches from the same SEEK_POSITION value, 0 when the extra is missing.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. While the service is
				// stopped, any other text is replaced by an empty title unless the title currently
				// shows the no-track string, matching what the Stopped case does.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without one leaves the
				// title as it was.
				String message = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action))
			{
			}
		}		
	}
	
	/**
	 * Walks the playlist off the UI thread, reconciling each item's cache record with the files on
	 * disk and with what the service is doing, and returns whether any record changed so
	 * onPostExecute can redraw the list. The activity field must be assigned before execute, since
	 * doInBackground dereferences it without a check. Cancellation is tested before each item, so
	 * a cancelled task stops partway and its result is ignored.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio229538 activity;

		@Override
		protected final Object doInBackground(Object... arg0)
		{
			boolean refresh = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				// useCache comes from NetworkState.isWifi(). When it is false, every pinned item
				// loses its pin and every DOWNLOADED item is reset to NONE, even if its file still
				// exists.
				boolean useCache = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is playing a different list, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size(), i;
					for(i=0; i<itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String itemUri = item.uri;
						boolean samePlaylistItem = item.isSameAs(currentItem);
						if(activity.cacheService.containsItem(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// A pinned item keeps its pin only if useCache holds and its file
							// exists. An unpinned DOWNLOADED item is pinned in that same case and
							// otherwise reset to NONE. Example: DOWNLOADED, useCache true, file
							// present gives setItemFlag(uri, true) and refresh = true.
							if(cacheItem.pinned)
							{
								if(!(useCache && isCachedFile(activity, cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(itemUri, false);
									refresh = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(useCache && isCachedFile(activity, cacheItem.fileName))
									activity.cacheService.setItemFlag(itemUri, true);
								else
									activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								refresh = true;
							}
							// QUEUED items are downloaded when downloads are allowed, skipping
							// live streams and items that are not downloadable. PLAYING or
							// STREAMING records for anything other than the service's current item
							// in a matching list are marked STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if(online && state == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !samePlaylistItem))
							{
								activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}
						// This runs even for items without a cache record. The service's current
						// item gets STREAMING or PLAYING while playing and PAUSED while paused; in
						// any other service state the loop moves on without marking a change.
						if(playlistsMatch && samePlaylistItem)
						{
							CacheItem.CacheState state;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if(activity.audioService.isPaused())
								state = CacheItem.CacheState.PAUSED;
							else
								continue;
							activity.cacheService.setItemState(itemUri, state);
							refresh = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the pin and DOWNLOADED reconciliation
					// runs; queued downloads and play states are left untouched.
					int itemCount = activity.playlist.size(), i;
					for(i=0; i<itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String itemUri = item.uri;
						if(!activity.cacheService.containsItem(itemUri))
							continue;
						CacheItem cacheItem = activity.cacheService.getItem(itemUri);
						if(cacheItem.pinned)
						{
							if(useCache && isCachedFile(activity, cacheItem.fileName))
								continue;
							activity.cacheService.setItemFlag(itemUri, false);
						}
						else
						{
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if(useCache && isCachedFile(activity, cacheItem.fileName))
								activity.cacheService.setItemFlag(itemUri, true);
							else
								activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
						}
						refresh = true;
					}
				}
			}
			// The task is raw-typed, so the flag travels to onPostExecute as an Object and is cast
			// back there.
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean) result;
			// A cancelled task, or one that changed no record, leaves the list as drawn.
			if(!isCancelled() && refresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
		
	}
		
	/**
	 * Shared by all instances; in this class it is only consulted by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private boolean playlistExpandable;

	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. It is consumed the
	 * first time both a playlist and the service are available, in onServiceConnected or
	 * updateTrackList, and then plays track 0 if the service is idle.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was requested before the options menu existed; onCreateOptionsMenu
	 * replays the request once refreshMenuItem is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is true only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The list shown on screen. After onServiceConnected adopts a matching service playlist, this
	 * is the same object the service holds, so index and state changes are shared.
	 */
	private Playlist playlist;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService audioService;
	private ServiceConnection audioConnection;
	/**
	 * Last text passed to setTrackTitle, kept so the title can be restored after recreation and so
	 * the receivers can compare it with the no-track string.
	 */
	private String statusText;
	private AudioServiceReceiver audioReceiver;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private AudioCacheApi cacheInfo;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private TextView currentTimeView;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
	 * over autoPlayPending, and both are cleared together.
	 */
	private int autoPlayTrack;
	private CacheSyncTask syncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int accentColor;
	/**
	 * Together with pendingItemIndex, carries a sound request across a permission prompt or the
	 * write-settings screen; -1 means none pending. Values 1, 2 and 3 are the ringtone,
	 * notification and alarm sound groups and also serve as permission request codes.
	 */
	private int pendingRingtoneType;
	private int pendingItemIndex;
	private int toolbarColor;
	private PlayerType playerType;
	private Toast toast;
	private int toolbarThemeColor;
	private int toolbarTintColor;
	private BlinkController blinkTimer;
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean canSetRingtone;
	private boolean canSetNotificationSound;
	private boolean canSetAlarmSound;
	private boolean canShare;
	private boolean showShareAction;
	/**
	 * Flipped on each blink tick; the time view is made visible when this was true before the
	 * flip.
	 */
	private boolean textBlinkVisible;
	private final Handler handler;
	// Variables related to the track info dialog
	int trackInfoScrollY;
	String trackInfoTitle
		,trackInfoArtist
		,trackInfoAlbum
		,trackInfoYear
		,trackInfoShoutcast
		,trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is saved in the instance state, and its
	 * presence in onCreate makes the playlist load ask for max age 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoLoadTask;
	/**
	 * Uri whose status page last failed, compared by isNewHtml. volatile so a write from another
	 * thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private int displayRotation;
	
	
	/**
	 * Sets -1 for the accent color, the pending sound request and the autoplay track, then builds
	 * both service connections and the blink runnable, all of which act on this instance's fields.
	 */
	public Radio229538()
	{
		super();
		this.accentColor = -1;
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.toolbarThemeColor = -536870913;
		this.toolbarTintColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.canSetRingtone = false;
		this.canSetNotificationSound = false;
		this.canSetAlarmSound = false;
		this.canShare = true;
		this.showShareAction = true;
		this.textBlinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		
		// On connect, the service either receives this playlist or has its matching list adopted,
		// and then any pending autoplay is carried out.
		this.audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.service.get();
				serviceBound = true;
				
				refreshPlaybackUi();
				if(audioService != null && isPlayingThisPlaylist())
				{
					if(audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				
				// Before the playlist exists the connection stops here; updateTrackList then
				// performs the pending autoplay when the playlist arrives.
				if(playlist == null || audioService == null)
					return;
				Playlist tempPlaylist = audioService.getPlaylist();
				// An empty service is given this playlist without autoplay. If the service already
				// holds a matching list, the activity switches to that object so both share
				// current index and state, and the adapter is pointed at it.
				if(tempPlaylist == null || tempPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if(playlist.matches(tempPlaylist))
				{
					playlist = tempPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(tempPlaylist);
					}
				}
				// Autoplay happens only when the service is idle: stopped, or paused on some other
				// list. Example: service paused on this same list gives canAutoPlay false, so
				// returning to the screen does not restart playback. The pending flags are cleared
				// in both outcomes.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if(autoPlayTrack >= 0)
				{
					if(canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					if(canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName arg)
			{
				serviceBound = false;
			}
		};
		// Keeps a direct handle on the cache service, sets audio_cache.dat as its current file,
		// and then loads and merges this screen's own cache file.
		this.cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.service.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Radio229538_cache.dat");
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheInfo = null;
			}
		};
		// Toggles currentTimeView between visible and invisible each time BlinkController runs it.
		// stopBlinking forces it back to visible.
		this.blinkTimer = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if(currentTimeView != null)
				{
					if(textBlinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					textBlinkVisible = !textBlinkVisible;
				}
			}
		});
	}
	
	/**
	 * Builds share text as title followed by the non-empty artist, album and year in parentheses,
	 * then appends the uri for URL items. Example: title T, artist A, empty album, year Y gives "T
	 * (A, Y)". Without a title the bare uri is used, and with neither the empty string is passed
	 * through the listening_to format.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";
		if(item != null && item.title != null && item.title.length() > 0)
		{
			listeningText = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasAlbum, hasArtist, hasYear;
			hasArtist = artist != null && artist.length() > 0;
			hasAlbum = album != null && album.length() > 0;
			hasYear = year != null && year.length() > 0;
			if(hasArtist || hasAlbum || hasYear)
			{
				listeningText += " (";
				if(hasArtist)
				{
					listeningText += artist;
					if(hasAlbum)
					{
						listeningText += ", " + album;
						if(hasYear)
						{
							listeningText += ", " + year;
						}
					}
					else if(hasYear)
					{
						listeningText += ", " + year;
					}
				}
				else if(hasAlbum)
				{
					listeningText += album;
					if(hasYear)
					{
						listeningText += ", " + year;
					}
				}
				else if(hasYear)
				{
					listeningText += item.year;
				}
				listeningText += ")";
			}
			if(item.isUrl())
			{
				if(listeningText.length() > 0)
					listeningText += " ";
				listeningText += item.uri;
			}
		}
		else if(item != null && item.uri != null && item.uri.length() > 0)
		{
			listeningText = item.uri;
		}
		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * Second gate for setting a sound, after write-settings. With storage permission granted it
	 * sets the sound at once and clears the pending request. Otherwise it stores type and index,
	 * asks for the permission (after a rationale dialog when the platform suggests one) and
	 * returns, leaving onRequestPermissionsResult to finish the job.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void setRingtoneWithPermission(int type, int pendingItemIndex2)
	{
		pendingRingtoneType = type;
		this.pendingItemIndex = pendingItemIndex2;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case Dialog.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							// The request code is the sound type, so the cases 1 to 3 in
							// onRequestPermissionsResult map back to the right RingtoneManager
							// type.
							ActivityCompat.requestPermissions(Radio229538.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(Radio229538.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
		switch(type)
		{
		case 1:
			setRingtoneFromItem(pendingItemIndex2, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromItem(pendingItemIndex2, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromItem(pendingItemIndex2, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The pending request is cleared once it has been carried out, so a later permission
		// result cannot replay it.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read Radio229538_playlist.json, passing maxAge in
	 * milliseconds. The callers pass 0 or 86400000, which is 24 hours. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent loadPlaylistIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.action.LOAD", null, this, Radio229538_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229538_playlist.json");
		loadPlaylistIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Completion point for the track info loaders. It clears the running task, then on the
	 * handler's thread closes progress dialog 3, fills the trackInfo fields and opens dialog 2,
	 * whose views onPrepareDialog fills. Artist, album and year are cleared in both branches.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		infoLoadTask = null;
		pendingItem = null;
		if(handler == null)
			return;
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				
				String shoutcast;
				// With metadata, the stream's song title goes under the item title, separated by a
				// blank line, followed by an online or offline status line, listener counts and
				// bitrate. Without metadata only the item title is shown.
				if(info != null && info != LoadResult.empty())
				{
					String newline = System.getProperty("line.separator");
					if(info.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + newline + newline + info.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
					shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline;
					shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline;
					shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline;
					shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
				}
				else
				{
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().show();
	}
	
	/**
	 * True when the service is bound and its playlist matches this activity's by Playlist.matches;
	 * false while either one is null.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = audioService != null && playlist != null;
		if(result)
		{
			Playlist tempPlaylist = audioService.getPlaylist();
			result = playlist.matches(tempPlaylist);
		}
		return result;
	}
	
	/**
	 * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
	 * the service holds this playlist, so playback of another list leaves play visible. The
	 * buttons are looked up lazily and cached.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * An item counts as cached only when the cache service is bound, the stored name is non-empty,
	 * and the path the service maps it to exists on disk.
	 */
	private static boolean isCachedFile(Radio229538 activity, String path)
	{
		return activity.cacheService != null && path != null && path.length() > 0
			&& new File(activity.cacheService.getCachedPath(path)).exists();
	}

	/**
	 * True for a non-null uri other than lastBadHtml, so a stream whose status page failed once is
	 * not fetched again.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * First gate for setting a sound: explains the need, then opens the system write-settings
	 * screen for this package with request code 50, where onActivityResult resumes. Cancel, or any
	 * button other than OK, drops the pending request.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestSettingsPermission(final int req, final int position)
	{
		pendingRingtoneType = req;
		this.pendingItemIndex = position;
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is sent while the service is unbound or no list was given.
		if(audioService == null || newPlaylist == null)
			return;
		Playlist tempPlaylist = audioService.getPlaylist();
		if(tempPlaylist != null)
		{
			Playlist.ensureLoaded();
			// The comparison is with the activity's current playlist. When that differs from the
			// service's list but the service's list matches the new one, the service's current
			// index is carried over. If that index is -1 or no longer points at the service's
			// current item, the item is looked up in the new list, first as an item and then by
			// uri.
			if(!tempPlaylist.isEqualTo((Object) playlist))
			{
				// A playlist with completely different tracks is left alone.
				if(!tempPlaylist.matches(newPlaylist))
					return;
				int tempPlaylistIndex = tempPlaylist.getCurrentIndex();
				if(tempPlaylistIndex == -1 || !AudioItem.areSame(tempPlaylist.getItem(tempPlaylistIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem == null)
					{
						tempPlaylistIndex = -1;
					}
					else
					{
						tempPlaylistIndex = newPlaylist.indexOf(currentItem);
						if(tempPlaylistIndex == -1)
							tempPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
				}
				// An index the new list cannot hold, including -1, leaves the new list's own
				// current index unchanged.
				if(newPlaylist.isValidIndex(tempPlaylistIndex))
					newPlaylist.setCurrentIndex(tempPlaylistIndex);
			}
			// The playback state is copied whenever the service had a playlist, so the new list
			// reports what the service is doing.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Applies the order to both the local and the service's playlist objects, then saves it as
	 * PLAYLIST_MODE so getPlaylistMode and later loads reuse it. commit writes synchronously. The
	 * toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.PlayOrder newMode, String message)
	{
		if(playlist != null)
			playlist.playOrder = newMode;
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
			servicePlaylist.playOrder = newMode;
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat mode reaches the service through setRepeatMode rather than through its playlist, then
	 * goes to the local list and the REPEAT_MODE preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the shown text instead of queueing new
	 * toasts.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 means no swatch color. In that case the text color is derived from the toolbar theme when
	 * one is set, and otherwise toolbarThemeColor keeps its earlier value. That color then tints
	 * the control buttons, the title and the time text, each only if its view exists.
	 */
	private void applyToolbarColors(int vibrantTextColor)
	{
		if(vibrantTextColor == -1)
		{
			int normalToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(normalToolbar != 0)
			{
				vibrantTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, normalToolbar));
				toolbarThemeColor = vibrantTextColor;
			}
		}
		else
		{
			toolbarThemeColor = vibrantTextColor;
		}
		
		toolbarTintColor = toolbarThemeColor;
		int normalToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(normalToolbar != 0)
		{
			toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, normalToolbar), toolbarThemeColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(toolbarThemeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(toolbarThemeColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if(stopButton != null)
		{
			stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Needs mounted external storage and a playlist, and refuses live streams. The item, playlist
	 * folder and type go to SetRingtoneService when isNonPhoneDevice() is true or the type is not
	 * TYPE_RINGTONE. A ringtone request with isNonPhoneDevice() false shows
	 * unable_to_set_ringtone_on_wifi instead. An invalid index ends in
	 * error_could_not_get_selected_item.
	 */
	private void setRingtoneFromItem(int toneIndex, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if(playlist != null)
				item = playlist.isValidIndex(toneIndex) ? (AudioItem)playlist.getItem(toneIndex) : null;
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if(isNonPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
				{
					Intent intent = new Intent(Radio229538.this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Radio229538.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can still be restored
	 * after recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Sets the local current index and resolves the item through the adapter, returning silently
	 * if there is none; recyclerView must already exist. With a bound service it installs this
	 * playlist without autoplay and sends the play action with the index.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if(adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if(item == null)
			return;
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio229538.this, audioService.getClass());
			serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping the cached view makes the next refreshPlaybackUi take the title from the
			// service, since that method only writes the title while trackTitleView is null.
			trackTitleView = null;
			// If the binding was lost, the same play intent is used to bind again, and
			// onServiceConnected restores the UI.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws, so callers must pass one
	 * of the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch(type)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving radio_event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays. The manager's current playlist is first set
	 * to an expander result with id, order and repeat OFF but no tracks added. The service then
	 * fills it from the four arrays and saves it to the same file used by loadPlaylist. The
	 * spinner starts now and stops on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio229538_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio229538/radio_playlist_790467_340820_229538";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio229538_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229538_track_files);
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229538_track_titles);
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229538_track_descriptions);
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229538_track_types);
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229538_playlist.json");
		expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshIcon();
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current playlist, then
	 * scrolls to the saved first visible row. A pending autoplay is carried out once both playlist
	 * and service exist.
	 */
	private void updateTrackList()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(Radio229538.this, this, this, playlist, R.layout.audio_list_row_radio229538);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The row comes from the activity's own preferences, where savePlaylistState writes it; 0
		// when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isMatch = playlist.matches(audioService.getPlaylist());
				// A pending autoplay starts only if the service is stopped, or is paused on a
				// different list. The flags are cleared either way.
				if(audioService.isStopped() || (audioService.isPaused() && !isMatch))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean isMatch = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isMatch))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preference file under the AudioActivity name holding REPEAT_MODE and PLAYLIST_MODE, separate
	 * from the getPreferences file used for list position.
	 */
	private SharedPreferences getPrefs()
	{
		return Radio229538.this.getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * OFF when nothing is saved. valueOf throws for a stored name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * The saved preference wins; without one the local list's order is used, then the service's,
	 * then SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlaylistMode()
	{
		Playlist.PlayOrder mode = null;
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(saved != null)
			mode = Playlist.PlayOrder.valueOf(saved);
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.playOrder;
			else if(audioService != null)
				mode = audioService.getPlayOrder();
			else
				mode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * playback state and current index. Within this class only listIndex is read back, by
	 * updateTrackList.
	 */
	private void savePlaylistState()
	{
		if(layoutManager == null)
			return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Leaves the time text visible, since the blink may have stopped on an invisible tick. It does
	 * nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so permission is treated as held.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(Radio229538.this);
		}
		return true;
	}

	/**
	 * Returns true when there is no TelephonyManager or the device reports any phone type other
	 * than PHONE_TYPE_NONE.
	 */
	private boolean isNonPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) Radio229538.this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view, or remembers the request until onCreateOptionsMenu
	 * supplies the item.
	 */
	private void updateRefreshIcon()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshIcon()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reads the current state from the service instead of waiting for broadcasts. It sets the
	 * title (only when the title view was dropped), the elapsed time (0:00 when position is -1)
	 * and the button visibility, and schedules progressUpdater while playing.
	 */
	private void refreshPlaybackUi()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				// getPosition returns -1 when there is no position, which shows as 0:00 rather
				// than being formatted.
				int position = audioService.getPosition();
				if(position != -1)
				{
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Polls the service position once a second and reschedules itself only while the service is
	 * playing, so pause or stop ends the loop. Without a seek bar it updates only the time text
	 * and posts itself on currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService == null)
				return;
			if(seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				if(seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					String text = TimeFormatter.format(seekPosition);
					setCurrentTimeText(text);
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int seekPosition = audioService.getPosition();
				if(seekPosition != -1)
				{
					String text = TimeFormatter.format(seekPosition);
					setCurrentTimeText(text);
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}; // progressUpdater

	/**
	 * The manager takes the playlist through its static current playlist because the intent
	 * carries only the file name, so it is set before the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.action.SAVE", null, this, Radio229538_PlaylistManager.class);
		serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229538_playlist.json");
		Radio229538_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * A tap on a row plays that track; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the row, which onContextItemSelected reads
	 * back. Sound entries appear only when their can-set flag is true; all three start false in
	 * the constructor. The ringtone entry also needs isNonPhoneDevice().
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int childPosition)
	{
		if(playlist == null)
			return;
		if(playlist.isValidIndex(childPosition))
		{
			AudioItem item = (AudioItem) playlist.getItem(childPosition);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, childPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(canSetRingtone && isNonPhoneDevice())
				menu.add(1, childPosition, 0, R.string.audio_context_menu_ringtone);
			if(canSetNotificationSound)
				menu.add(2, childPosition, 0, R.string.audio_context_menu_notification_sound);
			if(canSetAlarmSound)
				menu.add(3, childPosition, 0, R.string.audio_context_menu_alarm_sound);
			if(canShare)
				menu.add(4, childPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio229538_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * Request 50 returns from the write-settings screen. If the grant now holds and a request is
	 * pending, the flow moves on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
		case 50: // write settings permission
			if(canWriteSettings())
			{
				if(pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop are sent to the service as intents;
	 * previous and next only step the local list when the service holds another list.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		switch(v.getId())
		{
		case R.id.pause:
		{
			if(audioService != null)
			{
				Intent svcIntent = new Intent(audioService.getPauseAction(), null, Radio229538.this, audioService.getClass());
				startService(svcIntent);
			}
		}
		break;
		case R.id.play:
		{
			if(audioService != null)
			{
				// Play installs this playlist and starts from its current index, 0 without a
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio229538.this, audioService.getClass());
				serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		break;
		case R.id.prev:
		{
			// Previous and next go to the service only when it holds this list. Otherwise they
			// move the local current index, which the next play press uses.
			if(isPlayingThisPlaylist())
			{
				Intent svcIntent = new Intent(audioService.getPreviousAction(), null, Radio229538.this, audioService.getClass());
				startService(svcIntent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		break;
		case R.id.next:
		{
			if(isPlayingThisPlaylist())
			{
				Intent svcIntent = new Intent(audioService.getNextAction(), null, Radio229538.this, audioService.getClass());
				startService(svcIntent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		break;
		case R.id.indicator_shuffle:
		{
			String message;
			// The toggle reads the saved order, not the playlist's field, and switches between
			// SEQUENTIAL and SHUFFLE.
			if(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
			{
				message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, message);
			}
			else
			{
				message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, message);
			}
		}
		break;
		case R.id.indicator_repeat:
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// playlist's mode, or OFF without a playlist.
			Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String message;
			switch(newMode)
			{
			case OFF:
				newMode = Playlist.RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				setRepeatMode(newMode, message);
				break;
			case ONE_TRACK:
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(newMode, message);
				break;
			case ALL_TRACKS:
				newMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(newMode, message);
				break;
			default:
				break;
			}
		}
		break;
		case R.id.stop:
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio229538.this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Dispatches on the group id with the item id as row index. An item id of -1 and unknown
	 * groups go to the superclass; every handled group returns true, even when nothing was done.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int inx = item.getItemId();
		if(inx == -1)
			return super.onContextItemSelected(item);
		switch(item.getGroupId())
		{
		// Track info only records the item and opens progress dialog 3; the actual fetch starts in
		// onPrepareDialog.
		case 6: // track info
		{
			if(playlist == null)
				break;
			AudioItem audioItem = (AudioItem) playlist.getItem(inx);
			if(audioItem != null)
			{
				audioItem.type.isLiveStream();
				pendingItem = audioItem;
				showDialog(3);
			}
		}
		break;
		case 1: // ringtone
			// Each sound type passes two gates: write-settings first through
			// requestSettingsPermission, then storage through setRingtoneWithPermission.
			if(canSetRingtone)
			{
				if(canWriteSettings())
				{
					setRingtoneWithPermission(1, inx);
				}
				else
					requestSettingsPermission(1, inx);
			}
			break;
		case 2: // notification sound
			if(canSetNotificationSound)
			{
				if(canWriteSettings())
				{
					setRingtoneWithPermission(2, inx);
				}
				else
					requestSettingsPermission(2, inx);
			}
			break;
		case 3: // alarm sound
			if(canSetAlarmSound)
			{
				if(canWriteSettings())
				{
					setRingtoneWithPermission(3, inx);
				}
				else
					requestSettingsPermission(3, inx);
			}
			break;
		case 4: // share
		{
			if(!canShare)
				break;
			Intent intent = null;
			if(playlist != null)
			{
				AudioItem audioItem = (AudioItem) playlist.getItem(inx);
				if(audioItem != null)
				{
					String listeningText = buildListeningText(audioItem);
					if(listeningText.length() == 0)
					{
						// Falls back to a text naming the station, looked up with accentColor.
						listeningText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if(intent != null)
			{
				startActivity(intent);
				return true;
			}
		}
		break;
		case 11: // save offline and play
		{
			if(playlist == null)
				break;
			final AudioItem newItem = (AudioItem) playlist.getItem(inx);
			if(newItem == null || !newItem.isDownloadable() || newItem.type.isLiveStream())
				break;
			// Builds a PLAY intent for this row, wraps it and a playlist load intent in
			// PendingIntents with fresh request codes, and hands the play PendingIntent to the
			// download. That happens through the bound cache service or through a DOWNLOAD intent
			// with AUTOPLAY set. Non-downloadable items and live streams are skipped.
			final int requestCode = RequestCodes.next();
			Intent serviceIntent;
			serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null, this, AudioService.class);
			serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", inx);
			serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
			if(playlist != null)
				serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", playlist.id);
			serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX", Radio229538_PlaylistManager.getPreferencesName());
			String newTitle = newItem.title;
			if(newTitle != null && !newTitle.isEmpty())
			{
				serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", newTitle);
			}
			final Intent playlistLoadIntent = Radio229538_PlaylistManager.createLoadIntent(this, "Radio229538_playlist.json");
			serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
			final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
			if(pendingIntent != null)
			{
				if(cacheService != null)
				{
					cacheService.startDownload(newItem.uri, false, true, pendingIntent);
				}
				else
				{
					serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", newItem.uri);
					serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
					serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(serviceIntent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case 12: // add to cache
		{
			if(playlist == null)
				break;
			AudioItem newItem = (AudioItem) playlist.getItem(inx);
			if(newItem == null || !newItem.isDownloadable() || newItem.type.isLiveStream())
				break;
			Intent serviceIntent;
			if(cacheService != null)
			{
				cacheService.download(newItem.uri);
			}
			else
			{
				serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", newItem.uri);
				serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
		}
		break;
		case 13: // cancel download
		{
			if(playlist != null && cacheService != null)
			{
				AudioItem track = (AudioItem) playlist.getItem(inx);
				if(track != null)
					cacheService.cancelDownload(track.uri);
			}
		}
		break;
		case 16: // pause
		{
			if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(inx))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio229538.this,
					audioService.getClass());
				startService(serviceIntent);
			}
		}
		break;
		case 17: // stop
		{
			if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && 
				playlist.isCurrentIndex(inx))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio229538.this,
					audioService.getClass());
				startService(serviceIntent);
			}
		}
		break;
		case 18: // reset saved position
		{
			if(audioService != null && playlist != null)
			{
				boolean refresh = false;
				// For the current track of the service's list, playback is stopped before its
				// saved progress is zeroed. For any other row only the progress is zeroed, and
				// only with a bound cache service.
				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(inx))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if(cacheService != null)
						cacheService.setProgress2(playlist.getUri(inx), 0);
					refresh = true;
				}
				else if(cacheService != null)
				{
					cacheService.setProgress2(playlist.getUri(inx), 0);
					refresh = true;
				}
				if(refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		break;
		// Groups 14 and 15 both start the row's track.
		case 14:
		case 15: // play
			playTrack(inx);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 19: // remove offline copy
		{
			if(playlist != null)
			{
				AudioItem track = (AudioItem) playlist.getItem(inx);
				if(track != null)
				{
					if(cacheService != null)
					{
						cacheService.deleteCachedFile(track.uri);
					}
					else
					{
						Intent serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", track.uri);
						startService(serviceIntent);
					}
				}
			}
		}
		break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, and restores
	 * dialog and title state. It then decides how to get a playlist. An expandable one is loaded
	 * from file with the refresh action enabled, and a fixed one is built from the resource arrays
	 * at once. If the manager is already busy, nothing new starts and the broadcast delivers the
	 * list.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		View view;
		boolean done;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio229538_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			view = controlsStub.inflate();
			if(view == null)
				controlsStub.setVisibility(View.GONE);
		}
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1)
		{
			accentColor = StationNames.getNameResId(this);
		}
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch interrupted by recreation is noted here, and that note changes the max age
			// passed to loadPlaylist below.
			done = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			done = false;
		}
		boolean autoplay = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoplay = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplaying the first track is wanted only on a fresh launch that did not come from a
		// notification; an AutoPlayTrack extra takes priority.
		autoPlayPending = savedInstanceState == null && !autoplay;  
		if(!Radio229538_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio229538_track_types, R.array.Radio229538_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is 0 when the track info dialog or its fetch is being restored,
				// otherwise 86400000 ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || done ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio229538/radio_playlist_790467_340820_229538";
				expander = expander.addTracks(this, R.array.Radio229538_track_files, R.array.Radio229538_track_titles, R.array.Radio229538_track_descriptions, R.array.Radio229538_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				updateTrackList();
			}
		}
		else
		{
			// Without saved state the flags are worked out again; after recreation they were
			// already restored above.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio229538_track_types, R.array.Radio229538_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio229538_PlaylistManager.isExpanding(this))
				updateRefreshIcon();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Cancelling dialog 3 aborts the running info task. Dialog 2 is inflated here and filled in
	 * onPrepareDialog, and OK or cancel clears showingTrackInfo so it is not reopened after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case 3: // progress dialog
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if(infoLoadTask != null)
					{
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		case 2: // track info dialog
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			Dialog result = new AlertDialog.Builder(Radio229538.this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			return result;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share stays as an action icon when showShareAction is set and is removed otherwise. Refresh
	 * stays only for expandable playlists, and a spinner request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		if(showShareAction)
		{
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				updateRefreshIcon();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info task and drops the service reference; unbinding and receiver removal
	 * happen in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if(infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled return true; the rest, including both shuffle choices, also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch(id)
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.share:
		{
			String listeningText = "";
			// Sharing prefers the service's now-playing text when it has a track, appending the
			// uri for URL items. Without one it uses the playlist's current item, and as a last
			// resort the station name.
			if(audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					listeningText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isUrl())
				{
					if(listeningText.length() > 0)
						listeningText += " ";
					listeningText += audioItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				listeningText = buildListeningText(playlist.getCurrentItem());
			}
			if(listeningText.length() == 0)
			{
				listeningText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			handled = true;
		}
		break;
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
		}
		break;
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
		}
		break;
		case R.id.repeat_mode_off:
		{
			Playlist.RepeatMode mode;
			if(playlist != null)
			{
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_single:
		{
			Playlist.RepeatMode mode;
			if(playlist != null)
			{
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_all:
		{
			Playlist.RepeatMode mode;
			if(playlist != null)
			{
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		break;
		case R.id.refresh:
		{
			// The list position is saved before re-expanding, so updateTrackList can scroll back
			// to it when EXPANDED arrives.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		break;
		case R.id.stop:
		{
			if(audioService != null)
			{
				Intent svcIntent = new Intent(audioService.getStopAction(), null, Radio229538.this, audioService.getClass());
				startService(svcIntent);
			}
			handled = true;
			break;
		}
		default:
			break;
		}
		if(handled)
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so it survives both rotation and leaving the screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows the heading, line and text for artist, album, year, the status block and the
	 * description only when that value is non-empty. Dialog 3 starts the loader for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView view;
		View row;
		switch(id)
		{
		case 2: // track info dialog
			if(showingTrackInfo && trackInfoView != null)
			{
				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(view != null)
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumLabel != null)
						albumLabel.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearLabel != null) 
						yearLabel.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				row = trackInfoView.findViewById(R.id.shoutcast_line);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(row != null)
						row.setVisibility(View.VISIBLE);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(view != null)
					{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(row != null)
						row.setVisibility(View.GONE);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(view != null)
						view.setVisibility(View.GONE);
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					if(heading != null)
						heading.setVisibility(View.GONE);
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted, so it runs after the call returns instead
						// of while the dialog is being prepared.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // progress dialog
			// Non-live assets are read with AssetInfoTask and other non-live items with
			// RemoteMetadataTask. Live streams use Downloader unless their uri already failed, in
			// which case the dialog opens with empty metadata.
			if(pendingItem != null)
			{
				final AudioItem newItem = pendingItem;
				boolean live = newItem.type.isLiveStream();
				if(!live)
				{
					pendingItem = newItem;
					TrackInfoListener callback = new TrackInfoCallback(this, newItem);
					if(newItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoLoadTask = assetTask;
						try
						{
							String fileName = newItem.uri;
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder when it is set.
							// Example: folder radio and uri a.mp3 open radio/a.mp3.
							if(folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch(IOException e)
						{
							e.printStackTrace();
							infoLoadTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new ResetTrackRunnable(this, newItem));
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						infoLoadTask = remoteTask;
						remoteTask.execute(new String[] { newItem.uri });
					}
				}
				else if(isNewHtml(newItem.uri))
				{
					pendingItem = newItem;
					// ListenerAdapter remembers streams whose status page could not be read
					Downloader htmlTask = new Downloader(new ListenerAdapter(this, newItem));
					infoLoadTask = htmlTask;
					htmlTask.execute(new String[] { newItem.uri });
				}
				else
				{
					showTrackInfo(newItem, LoadResult.empty());
				}
			}
			else 
			{
				// Without a pending item, TrackInfoErrorRunnable is posted instead of starting a
				// loader.
				if(handler != null)
					handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 are the sound types from setRingtoneWithPermission, and a grant sets that sound
	 * for pendingItemIndex. The pending request is cleared afterwards for every code, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		switch(requestCode)
		{
		case 1:
			if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}
		pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * On return to an expandable playlist, an EXPANDED status re-expands from resources and a
	 * SAVED status reloads the file with the 24-hour max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio229538_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate, including the LastBad7Html spelling. The scroll
	 * offset is written only while the info dialog shows; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, then binds the audio service. bindRequested blocks a second bind
	 * while the first is pending. It then registers the three receivers, each only when not
	 * already registered, and refreshes the controls from whatever service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are reset in onStop after unbinding, and playTrack sets bindRequested when it
		// rebinds.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, Radio229538.this, AudioService.class);
			intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229538.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is written out before the activity goes to the background, unless
		// the manager is already saving or expanding it.
		if(playlistExpandable && !Radio229538_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart; a null
		// trackTitleView also lets refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	/**
	 * A bgColor of -1 means no swatch color and leaves the control bar background as it was; the
	 * text color goes through applyToolbarColors either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int vibrantTextColor)
	{
		if(bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsContainer != null)
				controlsContainer.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(vibrantTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
