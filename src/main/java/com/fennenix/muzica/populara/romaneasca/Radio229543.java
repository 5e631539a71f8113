/*
 * Runs a radio player screen. It lists a playlist in a RecyclerView, sends play, pause, stop, skip
 * and download commands to AudioService and AudioCacheService as intents, and redraws its controls
 * from local broadcasts. The playlist either comes from Radio229543_PlaylistManager, which loads
 * or expands it and reports back by broadcast, or is built straight from the track resource arrays
 * in onCreate when they are not expandable. onStart binds the audio service and registers three
 * receivers, and onStop undoes each of these, so receivers are live only between those two calls.
 * The fields playlist, audioService and cacheService are shared by every handler and are checked
 * for null, because clicks and broadcasts can arrive before the service connects. Setting a track
 * as ringtone, notification or alarm sound passes through a write-settings screen and a storage
 * permission request, with the chosen row carried in pendingRequestCode and pendingTrackIndex
 * between the steps.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is its own listener for the control buttons, for taps on list rows and for building
 * the row context menu, so AudioListAdapter and the buttons call straight back into the methods
 * below.
 */
public class Radio229543
        extends AndromoActivity
        implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    // ---------------------------------- INNER CLASSES ----------------------------------

    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Runs on a background thread and walks the playlist, bringing each cache entry in line
         * with the network and with what the audio service is doing. It returns Boolean.TRUE when
         * any entry changed, so onPostExecute knows whether to redraw. Every step reads owner's
         * fields directly, so owner must be assigned before execute. The loops test isCancelled on
         * each pass, so the cancel(true) in onStop ends the walk between two tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (ownerPlaylist != null && owner.cacheService != null)
            {
                // Both network flags are read once, so the whole pass works from one snapshot even
                // if connectivity changes midway.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();
                // There are two loops. With the audio service connected, the current track's play
                // state is also written into the cache. Without it, only the pinned and downloaded
                // entries are adjusted.
                if (owner.audioService != null)
                {
                    // The service's current item counts only when it is playing this same list.
                    // Otherwise AudioItem.empty() stands in for it.
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        // A null slot in the list is skipped. Only entries the cache already holds
                        // go through the flag and state checks.
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String file = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (owner.cacheService.containsItem(file))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(file);
                                // A pinned entry keeps its flag only while on Wi-Fi and while its
                                // cached file still exists on disk. Otherwise setItemFlag(false)
                                // is called and the pass counts a change.
                                if (cacheItem.pinned)
                                {
                                    if (!(wifi && owner.hasCachedFile(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setItemFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that is not pinned gets setItemFlag(true)
                                    // when on Wi-Fi with the file present, or falls back to NONE
                                    // when either is missing. Both outcomes count as a change.
                                    if (wifi && owner.hasCachedFile(cacheItem.fileName))
                                        owner.cacheService.setItemFlag(file, true);
                                    else
                                        owner.cacheService.setItemState(file, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched at the top of this
                                // track's step.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for downloadable tracks that are not live
                                // streams. An entry still marked PLAYING or STREAMING that is not
                                // the service's current track on this list is moved to STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        owner.cacheService.download(track.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    owner.cacheService.setItemState(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this same list takes its state from
                            // the player: STREAMING or PLAYING while playing, PAUSED while paused.
                            // In any other player state the continue skips the change flag, and
                            // the entry keeps whatever the earlier steps set.
                            if (samePlaylist && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemState(file, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemState(file, CacheItem.CacheState.PLAYING);
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemState(file, CacheItem.CacheState.PAUSED);
                                } else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service the pinned and downloaded rules are the same, but
                    // no entry is given a play state.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String file = track.uri;
                            if (owner.cacheService.containsItem(file))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(file);
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry on Wi-Fi whose file is present is left alone,
                                    // and the continue keeps it from counting as a change.
                                    if (wifi && owner.hasCachedFile(cacheItem.fileName))
                                        continue;
                                    owner.cacheService.setItemFlag(file, false);
                                } else
                                {
                                    // Unpinned entries in any state other than DOWNLOADED are
                                    // skipped here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (wifi && owner.hasCachedFile(cacheItem.fileName))
                                        owner.cacheService.setItemFlag(file, true);
                                    else
                                        owner.cacheService.setItemState(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes results to onPostExecute as
            // Object.
            return(new Boolean(changed));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The whole list is redrawn only when the pass was not cancelled, at least one entry
            // changed and the list view exists. A pass with no changes costs no redraw.
            if(!isCancelled() && result.booleanValue() && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * The activity whose playlist, services and list this task reads and refreshes. It must be
         * set before the task runs, because doInBackground dereferences it at once.
         */
        Radio229543 owner;


        CacheSyncTask()
        {
            super();
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
            super();
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for the ringtone service's
     * RINGTONE_SET and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
	/**
	 * Turns the audio service's broadcasts into UI updates. State changes switch the play and
	 * pause buttons, the time blinker and the seek bar. Position changes update the elapsed time.
	 * Text changes and errors replace the title line.
	 */
	public class AudioServiceReceiver extends

	BroadcastReceiver {

		@Override
		public void onReceive(Context context,
				Intent intent) {

			String s_action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// playback of a different list leaves these controls untouched.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED"
					.equals(s_action)) {

				String s_state = intent
						.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
				int i_player_type = intent
						.getIntExtra(
								"com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE",
								0);
				// Enum.valueOf throws NullPointerException when the state extra is absent and
				// IllegalArgumentException for a name that is not a PlaybackState constant.
				// Senders must therefore always include a valid state name.
				switch (AudioService.PlaybackState.valueOf(s_state)) {
				default:
					break;
				// Playing: resync the title and time from the service, show the pause button and
				// stop the blinker so the time stays visible.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					updateBlinkerActive();
					break;
				// Preparing: a new track is loading, so the title comes from the service and the
				// seek bar and time text are reset to zero before any audio arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					updateBlinkerActive();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Paused: show the play button and start the blinker, which toggles the elapsed
				// time's visibility on each tick.
				case Paused:
					updatePlayPauseButtons(false);
					updateBlinkerPaused();
					break;
				case Stopped:
					// Stopped: the seek bar is looked up again here, because onStop clears the
					// field and a stop can arrive after the screen restarts.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					updateBlinkerActive();

					// The title is blanked only when statusText, the last text given to
					// setTrackTitle, is set and differs from the no-track string. The placeholder
					// therefore survives a stop, while a real title is cleared.
					if ((statusText != null)
							&& (!statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				}

				// Every state change redraws the list, so the row of the current track shows its
				// new state.
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if (localAdapter != null) {
					localAdapter.notifyDataSetChanged();
				}

			} else {

				// One position value drives both the seek bar and the time text. With no seek bar,
				// only the text is updated.
				if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED"
						.equals(s_action)) {
					if (seekBar != null) {
						int i_position = intent
								.getIntExtra(
										"com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(i_position);

						setCurrentTimeText(TimeFormatter.format(i_position));

					} else {
						int i_position = intent
								.getIntExtra(
										"com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION",
										0);

						setCurrentTimeText(TimeFormatter.format(i_position));
					}

				} else {

					if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(s_action)) {

						String s_text = intent
								.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
						// An empty or absent text falls back to the no-track string. A real text
						// is replaced by an empty string when the service is stopped and the title
						// currently shows something other than the placeholder. A stopped player
						// thus shows a blank title instead of stale text.
						if ((s_text == null) || (s_text.length() == 0)) {
							s_text = getString(R.string.no_track);
						} else {
							if ((audioService != null)
									&& (audioService.getState() == AudioService.PlaybackState.Stopped)
									&& (statusText != null)
									&& (!statusText
											.equals(getString(R.string.no_track)))) {
								s_text = "";
							}
						}
						setTrackTitle(s_text);

					} else {

						if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED"
								.equals(s_action)) {

						} else {

							// An error broadcast puts its message in the title line. A broadcast
							// without a message leaves the title as it was.
							if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR"
									.equals(s_action)) {

								String s_message = intent
										.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
								if (s_message != null) {
									setTrackTitle(s_message);
								}
							}

						}
					}
				}
			}
		}
	}

/**
 * Reacts to the playlist manager service. It adopts a loaded or expanded playlist, starts an
 * expansion when nothing could be loaded, and stops the refresh animation when an expansion ends
 * or fails.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // needSync is computed before playlist is replaced. It is true when the service has no
            // list, or holds a list matching the one this screen showed until now, so the new list
            // may take that list's place in the service.
            boolean needSync = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist)));

            // Repeat mode and play order are taken from preferences, so the user's stored choices
            // override whatever the loaded list carries.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.PlayOrder playOrder = getPlayOrder();
            // The manager hands the result over through a static slot rather than through the
            // broadcast, so the list is read from there. A null result leaves the current list in
            // place.
            Playlist newPlaylist = Radio229543_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.playOrder = playOrder;

                // The service's current track is mapped onto the new list before the adapter
                // redraws, so the right row shows as current.
                syncServicePlaylist(playlist);
                
                refreshList();
                // The freshly loaded list is written back through the manager with the preferences
                // just applied.
                savePlaylist();

                if (needSync) {
                    
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                // The title, time and buttons are resynced for the new list object.
                refreshPlaybackUi();

                // A paused player gets the blinker started again, because refreshPlaybackUi only
                // sets the buttons and the time.
                if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    updateBlinkerPaused();
                }
            }
            
        } else if ("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            
            // No saved playlist could be loaded, so the track resources are expanded from scratch.
            // That answer arrives later as PLAYLIST_EXPANDED.
            expandPlaylist();
            
        } else if ("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // Same adoption as PLAYLIST_LOADED, but with no save and no UI resync: expandPlaylist
            // already asked the manager to save after expanding.
            boolean needSync = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.PlayOrder playOrder = getPlayOrder();
            Playlist newPlaylist = Radio229543_PlaylistManager.getCurrentPlaylist();
            
            if (newPlaylist != null) {
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.playOrder = playOrder;

                syncServicePlaylist(playlist);
                refreshList();

                if (needSync) {
                    
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }
            // Runs even when no playlist arrived, so the refresh animation stops whenever an
            // expansion ends.
            stopRefreshAnimation();
            
        } else if ("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
            
        } else if ("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.ERROR".equals(action)) {
            
            // The status extra key uses a different prefix from the broadcast action. valueOf
            // throws IllegalArgumentException for a status name outside PlaylistStatus.
            String statusCode = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
            if (statusCode != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                switch (status) {
                    case ERROR_LOADING:
                        
                        break;
                    case ERROR_SAVING:
                        
                        break;
                    case ERROR_EXPANDING:
                        
                        // Only a failed expansion needs work here: it stops the animation that
                        // expandPlaylist started. Load and save errors change nothing on screen.
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

// --------------------------------- CONSTANTS ---------------------------------

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    
    /**
     * Intent extra that marks a launch from the playback notification. Such a launch sets
     * autoStart to false in onCreate, so it does not start a track by itself.
     */
    private static final String EXTRA_LAUNCHED_FROM_NOTIFICATION = "fromNotification";
    
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. They carry the track
     * info dialog's state and the refresh flags across recreation.
     */
    private static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    
    /**
     * Key for lastBadHtml, the address that isNewHtml compares against before fetching a live
     * stream's status page.
     */
    private static final String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
    
    private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    
    private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";
    
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    /**
     * Vertical scroll offset of the track info dialog. onPrepareDialog scrolls back to it, so a
     * recreated dialog opens where the user left it.
     */
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    /**
     * Name of the saved playlist file. It goes to the manager's load, save and expand requests,
     * and to the load intent attached to download-and-play.
     */
    protected static final String PLAYLIST_FILENAME = "Radio229543_playlist.json";
    
    /**
     * Merged into the cache service with loadAndMerge when that service connects. PERSISTENT_FILE
     * is set as its current file just before.
     */
    private static final String PLAYLIST_CACHE_NAME = "Radio229543_cache.dat";
    
    private static final String PERSISTENT_FILE = "audio_cache.dat";
    
    /**
     * Path given to each PlaylistExpander this activity builds, in onCreate and in expandPlaylist.
     */
    private static final String STORAGE_KEY = "Radio229543/radio_playlist_790467_340820_229543";
    
    /**
     * Shared preferences file that holds play order and repeat mode. List scroll and track state
     * go to the activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_KEY = "com.fennenix.muzica.populara.romaneasca.AudioActivity";
    
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    private static final String LIST_INDEX_KEY = "listIndex";
    
    /**
     * Keys written by savePlaybackState. LIST_INDEX_KEY is also read by refreshList to restore the
     * scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    
    /**
     * Dialog ids for showDialog. TRACK_DOWNLOAD_DIALOG is the spinner shown while track info is
     * fetched, and TRACK_INFO_DIALOG shows the result.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    
    protected static final int TRACK_DOWNLOAD_DIALOG = 3;
    
    /**
     * Request codes that tell which sound type a request is for. They travel through
     * pendingRequestCode and return in onRequestPermissionsResult, where each selects a
     * RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id.
     */
    private static final int CMENU_GROUP_RINGTONE = 1;
    private static final int CMENU_GROUP_NOTIFICATION = 2;
    private static final int CMENU_GROUP_ALARM = 3;
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_TRACK_INFO = 6;
    private static final int CMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CMENU_GROUP_DOWNLOAD = 12;
    private static final int CMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CMENU_GROUP_PLAY_NOW = 14;
    private static final int CMENU_GROUP_PLAY = 15;
    private static final int CMENU_GROUP_PAUSE = 16;
    private static final int CMENU_GROUP_STOP = 17;
    private static final int CMENU_GROUP_COMPLETE_TRACK = 18;
    private static final int CMENU_GROUP_DELETE_FILE = 19;

// --------------------------------- SINGLETONS ---------------------------------

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

// --------------------------------- OBSERVER METHODS ----------------------------------

    /**
     * Observer method - an item in the list view has been clicked/tapped
     * @param position the position of the item in the list view adapter
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other position goes to playTrack, which does nothing
        // if the adapter has no item there.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Observer method - called before a context menu is shown for a list view item
     * @param menu the menu to be shown
     * @param position the position of the item in the list view adapter
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A position outside the playlist leaves the menu empty, so no entry can carry a bad
        // index.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // A null item still gets the remaining entries under a generic header, but no track info
        // entry.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CMENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio. hasPhoneRadio treats an absent telephony
        // service as a radio being present.
        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(CMENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CMENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CMENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CMENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Observer method - a play control button has been clicked/tapped
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands this screen's playlist to the service, then asks it to play the
            // playlist's current index, or 0 when there is no playlist. Every command is a
            // startService intent built from the service's own action string and class, so the
            // service receives it even while unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service. Otherwise
                // only the highlighted index in the local list moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two play orders. setPlaylistMode stores the choice
                // and shows the matching toast.
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Observer method - a context menu item for a list view item has been selected/tapped
     * @param item the menu item object
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry added in onCreateItemContextMenu carries the track position as its item id. An
        // id of -1 means there is no position, and super handles it.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case CMENU_GROUP_PLAY_NOW:
                case CMENU_GROUP_PLAY:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CMENU_GROUP_PAUSE:
                    // Pause and stop act only when the service is playing this list and the chosen
                    // row is its current track. Autoplay is switched off before the command is
                    // sent.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CMENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Complete track sets the cached progress of that row's uri to zero. If that row
                // is the track now playing on this list, playback is stopped first. The list is
                // redrawn only if something was reset.
                case CMENU_GROUP_COMPLETE_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download and play builds a play intent for this row, with the playlist id, the
                // manager prefix, the title when present, and a PendingIntent for the manager's
                // load of PLAYLIST_FILENAME. It then wraps the play intent in a PendingIntent and
                // hands it to the cache download. Live streams and tracks that cannot be
                // downloaded are ignored.
                case CMENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes. Two
                        // PendingIntents with equal intents and the same code would otherwise
                        // resolve to one, and with flags 0 the earlier extras would be kept.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229543_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio229543_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent is returned, the user is told and no download
                        // starts.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            break;
                        }
                        // With the cache service bound, the request goes to it directly. Otherwise
                        // the same request is sent as a DOWNLOAD intent that starts
                        // AudioCacheService with autoplay on.
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, true, service);
                        } else {
                            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", service);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Plain download takes the same bound-or-intent path with autoplay off. Live
                // streams and tracks that cannot be downloaded are skipped.
                case CMENU_GROUP_DOWNLOAD: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item3 = playlist.getItem(itemId);
                    if ((item3 != null) && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item3.uri);
                        } else {
                            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item3.uri);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing is sent.
                case CMENU_GROUP_CANCEL_DOWNLOAD: {
                    if ((playlist == null) || (cacheService == null)) {
                        break;
                    }
                    AudioItem item4 = playlist.getItem(itemId);
                    if (item4 != null) {
                        cacheService.cancelDownload(item4.uri);
                    }
                    break;
                }
                // Delete follows the bound-or-intent pattern, sending a DELETE intent when the
                // cache is not bound.
                case CMENU_GROUP_DELETE_FILE: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item6 = playlist.getItem(itemId);
                    if (item6 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item6.uri);
                        } else {
                            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item6.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Track info stores the item in pendingItem and opens the spinner dialog.
                // onPrepareDialog then starts the fetch for that item.
                case CMENU_GROUP_TRACK_INFO: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(TRACK_DOWNLOAD_DIALOG);
                    }
                    break;
                }
                // Each sound type first needs write-settings access. Without it, the user is asked
                // to open that screen, and onActivityResult resumes with the stored request code
                // and row.
                case CMENU_GROUP_RINGTONE:
                    if (!ringtoneAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        break;
                    }
                    setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                    break;
                case CMENU_GROUP_NOTIFICATION:
                    if (!notificationAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        break;
                    }
                    setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                    break;
                case CMENU_GROUP_ALARM:
                    if (!alarmAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        break;
                    }
                    setSoundWithPermission(ALARM_PERMISSION_REQUEST, itemId);
                    break;
                // Share sends a plain-text ACTION_SEND with the row's now-playing text, falling
                // back to the station name when that text is empty. With no item or no playlist, a
                // toast is shown and nothing is sent.
                case CMENU_GROUP_SHARE: {
                    if (!shareAllowed) {
                        break;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String msg = buildNowPlayingText(item2);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, listeningSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Unknown groups go to super. Every handled group returns true, including those
                // whose conditions did nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Observer method - the result of the write settings screen
     * @param requestCode the code passed to the request
     * @param resultCode the result of the activity
     * @param data the returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted access with a pending request moves
        // on to the storage permission step. If access is still missing, the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Observer method - the activity is paused (e.g. by starting another activity)
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and the playlist's state and current index are saved each time
        // the screen loses focus. retaining is cleared here and set in
        // onRetainCustomNonConfigurationInstance.
        savePlaybackState();
        retaining = false;
    }

    /**
     * Observer method - called before a dialog is shown
     * @param id the system id of the dialog
     * @param dialog the dialog that is about to be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the trackInfo fields each time it is shown, so a dialog
        // recreated after rotation shows the saved values. Each optional section shows its
        // heading, rule and text only when its value is non-empty, and hides all three otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule1 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule1 != null) {
                        artistRule1.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule1 != null) {
                        artistRule1.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule1 = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule1 != null) {
                        albumRule1.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule1 != null) {
                        albumRule1.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule1 = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule1 != null) {
                        yearRule1.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule1 != null) {
                        yearRule1.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcast7Heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast7Rule1 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast7Text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast7Heading != null) {
                        shoutcast7Heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast7Rule1 != null) {
                        shoutcast7Rule1.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast7Text != null) {
                        shoutcast7Text.setText(trackInfoShoutcast);
                        shoutcast7Text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast7Heading != null) {
                        shoutcast7Heading.setVisibility(View.GONE);
                    }
                    if (shoutcast7Rule1 != null) {
                        shoutcast7Rule1.setVisibility(View.GONE);
                    }
                    if (shoutcast7Text != null) {
                        shoutcast7Text.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule1 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule1 != null) {
                        descriptionRule1.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout, once the new
                        // description text has its height. A direct scrollTo would be limited by
                        // the old content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule1 != null) {
                        descriptionRule1.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_DOWNLOAD_DIALOG) {
            // Showing the spinner starts the work for pendingItem. showTrackInfo removes the
            // spinner again when the result is ready.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream fetches its status page with Downloader, unless that address is
                // the one recorded as failing. In that case the info dialog opens at once with an
                // empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // A status page that cannot be fetched or read records this file as bad,
                        // so the next request skips the fetch.
                        Downloader.ResultListener listener2 = new Radio229543ResultListener(this, item);
                        Downloader downloader = new Downloader(listener2);
                        infoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;

                TrackInfoListener listener = new Radio229543TrackInfoListener(this, item);

                // An asset track is opened under the playlist folder, or at the asset root when
                // the folder is empty. Example: folder music and file a.mp3 give music/a.mp3. If
                // the asset cannot be opened, the pending fetch is cleared and the fallback is
                // posted.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folderName = playlist.folder;

                        String filePath = ((folderName != null) && !"".equals(folderName)) ?
                                folderName + "/" + fileName : fileName;
                        AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                        assetTask.execute(descriptor);
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            final AudioItem localItem = item;
                            mainHandler.post(new Radio229543TrackInfoFallback(this, localItem));
                        }
                    }
                    return;
                }
                // Any other track has its metadata read remotely from its uri.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item, for instance after the fetch was cancelled, the progress
            // dialog is dismissed and a toast says so.
            if (mainHandler != null) {
                mainHandler.post(new Radio229543ToastTask(this));
            }
        }
    }

    /**
     * Hook method - prepare the options menu before it is shown
     * @param menu the menu to prepare
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Observer method - handle the result of a request for the storage permission
     * @param requestCode the code passed to the request
     * @param permissions the requested permissions
     * @param grantResults the results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // A granted storage permission starts the ringtone service for the row saved in
                // pendingTrackIndex, with the type chosen by the request code.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the result, so a later answer cannot reuse an
        // old row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Observer method - the activity has restarted after being stopped
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status in the manager
        // runs a new expansion. A SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio229543_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Observer method - the activity is returning after saving its state
     * @param savedInstanceState the saved state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Observer method - the activity has been resumed from an activity (after being paused)
     * or is starting
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save a custom object that will be passed to a new activity instance
     * @return the information to be passed
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being handed to the next instance. onPause clears the flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Observer method - the activity data is about to be saved and the activity destroyed
     * @param outState the place to save the state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved so that onCreate knows a fetch was running. onCreate then asks for
        // a load with maximum age 0.
        if (pendingItem != null) {
            outState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read from the live view only while the dialog is showing.
            // Otherwise the key is not written and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The dialog's text fields are saved even when no dialog is showing, so they always match
        // what onPrepareDialog would display.
        outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Observer method - the activity is becoming visible
     */
    @Override
    protected void onStart() {
        super.onStart();

// retrieve the stream mode preference
        streamMode = PodcastPreferences.getPlayerType(this);

// bind to audio service

        if (!serviceBound && !bindRequested) {
            // bindRequested prevents a second bind while the first is still pending. onStop resets
            // both flags after unbinding.
            bindRequested = true;
            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. audioConnection sets audioService
            // when the bind completes.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

// register player message receiver

        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // clears it, so a start-stop cycle does not register a receiver twice.
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

// register set ringtone receiver

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

// register playlist manager receiver

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

// update UI

        refreshPlaybackUi();
    }

    /**
     * Observer method - the activity has stopped running (e.g. another activity has been started)
     */
    @Override
    protected void onStop() {
        super.onStop();

// save playlist

        if (playlistExpandable && !Radio229543_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

// cancel any cache sync operation

        if (syncTask != null) {
            // cancel(true) interrupts the cache sync, whose loops also check isCancelled.
            syncTask.cancel(true);
            syncTask = null;
        }

// unbind from audio service

        if (serviceBound) {
            // Unbinding happens only while bound. The audioService reference itself is kept until
            // onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

// unregister message receivers

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped. setTrackTitle and the Stopped branch of the receiver
        // look them up again when needed.
        trackTitleView = null;
        seekBar = null;
        // Collapsing the refresh item also clears startProgressWhenReady, so the menu does not
        // restart the animation when it is next built.
        stopRefreshAnimation();
    }

    /**
     * Observer method - the toolbar has determined the preferred swatch to use (or -1)
     * @param swatch the swatch to use
     * @param color the color for the audio controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 keeps the controls' background as it is. The control color is applied in
        // either case.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(color);
    }

// --------------------------------- PUBLIC METHODS ---------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

// --------------------------------- PROTECTED METHODS ---------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Hook method - present a dialog during activity creation.
     * Note that the dialog will be dismissed by the system if the activity is
     * killed while paused, and is not brought to the foreground when restarted.
     * @param id the system identifier for the dialog to create
     * @return a dialog object, or <code>null</code> to show no dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach it. Both OK and cancel clear showingTrackInfo, so
                // a closed dialog is not reported as showing when state is saved.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case TRACK_DOWNLOAD_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, clears pendingItem and removes the
                // dialog, so the next request builds a fresh one. removeDialog is called only when
                // a fetch was running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_DOWNLOAD_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hook method - create the options menu
     * @param menu the menu to be added to
     * @return <code>true</code> if the menu should be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when visible, and removed from the menu
        // otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. If an expansion started before
        // the menu existed, startProgressWhenReady asks for the animation now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Observer method - the delayed ad load is due; show the banner
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed load is due.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hook method - do any additional operations when destroying the activity
     */
    @Override
    protected void onDestroy() {
        // Any running info fetch is cancelled and the service reference dropped, so callbacks that
        // run later find no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Observer method - handle Options menu item selected
     * @param item the selected item
     * @return <code>true</code> if the item has been handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share prefers the service's now-playing text, plus the address for URL items.
                // Without a service track, it uses the playlist's current item. With neither, it
                // uses the station name.
                String shareMsg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMsg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, StationNames.getName(this, listeningSource));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then expands the playlist again from the
                // resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also receives them. false
            // is returned only when the base class declines the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist loaded. Otherwise they pass
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;

            }
        }

        return true;
    }

    /**
     * Observer method - the user is leaving the activity; nothing to do
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Initialize the user interface
     * @param savedInstanceState the saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

// set the toolbar title
        setToolbarTitle(R.string.Radio229543_activity_title);

// adjust the layout to use a music control resource for this activity
        ViewStub audioLayout = (ViewStub) findViewById(R.id.music_controls);
        if (audioLayout != null) {
            // The controls stub is replaced by the radio layout. With NO_ID as inflated id, the
            // inflated view keeps the id set in that layout. If inflation returns nothing, the
            // stub is hidden.
            audioLayout.setLayoutResource(R.layout.radio_controls);
            audioLayout.setInflatedId(View.NO_ID);
            View controlView = audioLayout.inflate();
            if (controlView == null) {
                audioLayout.setVisibility(View.GONE);
            }
        }

// use the current instance of each button (since the activity may have been
// temporarily destroyed and recreated) or look up the new instance

// play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

// set the click listener so we can catch click/tap actions
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

// pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

// set the click listener so we can catch click/tap actions
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

// stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

// set the click listener so we can catch click/tap actions
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

// look up the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, which
        // spares a full relayout on each adapter update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Station name resource for share texts, looked up only while it still holds -1.
        if (listeningSource == -1) {
            listeningSource = StationNames.getNameResId(this);
        }

        boolean showInfo = false;

        // Restores the dialog and refresh state that onSaveInstanceState wrote. The saved status
        // text is put back on screen at once.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
            showInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no track was requested. refreshList or the service connection later plays
            // this row once.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_NOTIFICATION, false);
        }

        // Autoplay is allowed only on a fresh launch that did not come from the notification, so
        // rotation or a notification tap does not start a track.
        autoStart = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the list.
        // Only the flags and the animation are set here, and the flags only on a fresh launch,
        // since a restored bundle already holds them.
        if (Radio229543_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio229543_track_types, R.array.Radio229543_track_files);
            }
            if (Radio229543_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio229543_track_types, R.array.Radio229543_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Expandable resources are loaded from the saved file. Maximum age is 0 while
                // track info is pending or showing, and one day otherwise.
                loadPlaylist(showInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Otherwise the list is built straight from the four track arrays, with the saved
                // play order, repeat off and the class name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = STORAGE_KEY;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio229543_track_files,
                        R.array.Radio229543_track_titles,
                        R.array.Radio229543_track_descriptions,
                        R.array.Radio229543_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playOrder = getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }

        // set the volume control stream type to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad in a layout that is already set up
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

// initialize UI
        applyThemeColors(-1);
    }

    /**
     * Hook method - set the layout for the content of the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// --------------------------------- PRIVATE METHODS ---------------------------------

    private void applyThemeColors(int color) {
// set audio control colors; -1 means take the color from the toolbar theme

        if (color == -1) {
            // -1 asks for the toolbar's text color. When the theme attribute resolves to 0,
            // themeColor keeps its previous value.
            int toolbarRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarRef != 0) {
                int toolbarTheme = ThemeUtils.getThemeColor(this, toolbarRef);
                themeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            themeColor = color;
        }
        // secondaryColor starts as themeColor and is tinted against the toolbar theme when that
        // theme exists.
        secondaryColor = themeColor;
        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            int theme = ThemeUtils.getThemeColor(this, themeRef);
            secondaryColor = ThemeUtils.getTintColor(theme, themeColor);
        }

        // The play, pause and stop icons are recolored with SRC_IN, so only their shapes take the
        // new color. The title and time text get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Formats a track as the title followed by album, artist and year in parentheses, leaving out
     * empty parts, with the uri appended for URL items, all wrapped in listening_to. Example:
     * title X, album A, no artist, year 1999 and not a URL give X (A, 1999). A track with no title
     * uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String content = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                // The parentheses appear only when at least one of album, artist and year is
                // non-empty, so a bare title gets no empty brackets.
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    content = title + item.uri;
                } else {
                    content = title;
                }
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    content = item.uri;
                }
            }
        }
        // A null item still produces a result: listening_to formatted with empty content.
        return getString(R.string.listening_to, content);
    }

    /**
     * Stores the request so that a permission answer or a dialog button can resume it. It then
     * either asks for storage access or, when that is already granted, starts the ringtone service
     * at once and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first.
            // Only OK goes on to the system request, and Cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio229543.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission present, the request code selects the RingtoneManager type.
            // Unknown codes start nothing.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds. PlaylistManagerReceiver handles the answering broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.action.LOAD",
                null, this, Radio229543_PlaylistManager.class);
        playlistIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Called with a fetch result. It clears the pending fetch at once, then on the main thread
     * replaces the spinner with the info dialog. A real result adds the stream's song title below
     * the track title and a status block: online or offline, current and unique listeners, peak
     * and maximum listeners, and bitrate.
     */
    void showTrackInfo(final AudioItem track, final LoadResult loadResult) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_DOWNLOAD_DIALOG);
                    String infoMessage;
                    // The result is compared with != against LoadResult.empty(), so only the very
                    // object that empty() returns counts as no result.
                    if ((loadResult != null) && (loadResult != LoadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (loadResult.getSongTitle().length() > 0) ?
                                track.title + newline + newline + loadResult.getSongTitle() :
                                track.title;
                        // A status of 0 shows offline, and any other value shows online.
                        String online = loadResult.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        infoMessage = online + newline +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        infoMessage = "";
                    }
                    trackInfoShoutcast = infoMessage;
                    // Stream info has no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by the which argument. Back or
     * outside taps reach the separate cancel handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /**
     * Pause replaces play only when asked and the service is playing this list; in every other
     * case play shows. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean forceShowPause) {
        boolean showToggle = forceShowPause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showToggle) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showToggle) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-empty path whose file, resolved by the cache service, exists on disk.
     * Always false without a bound cache.
     */
    private boolean hasCachedFile(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Stores the request, then asks in a dialog whether to open the system write-settings screen
     * for this package. The answer returns through onActivityResult under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * False for null and for the address last recorded in lastBadHtml, so a status page recorded
     * as failing is not fetched again.
     */
    private boolean isNewHtml(String htmlFile) {
        return (htmlFile != null) && !htmlFile.equals(lastBadHtml);
    }

    /**
     * Carries the service's playback position over to a freshly loaded or expanded list, then
     * hands that list to the service. Both callers assign the field playlist to newPlaylist before
     * calling, so the isEqualTo(playlist) test below asks whether the service already holds this very
     * object. In that case there is no index to map.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.ensureLoaded();
                if (!audioList.isEqualTo(playlist)) {
                    // If the service holds an unrelated list, nothing changes and the service
                    // keeps that list.
                    if (!audioList.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioList.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise that item is searched in the new list,
                    // first with indexOf and then by uri. With no item, the index is -1.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(audioList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index outside the new list leaves the list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's state is copied onto the list so its rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the order to the local list and to the service's list, stores it for getPlayOrder
     * and shows the message when there is one. Menu callers pass null and get no toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String msg) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist audioList = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new order is on disk before the method
                // returns.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so a quick run of mode changes replaces the text instead of queuing a
     * toast for each.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Unlike play order, repeat mode reaches the service through its setter, not by changing the
     * service's list directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * No stored value means OFF. valueOf throws IllegalArgumentException for a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString(REPEAT_MODE_KEY, null) : null;
        return (saved != null) ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Falls back from the stored preference to the local list's order, then to the service's
     * order, then to SEQUENTIAL when neither exists.
     */
    private Playlist.PlayOrder getPlayOrder() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        Playlist.PlayOrder mode = (savedMode != null) ? Playlist.PlayOrder.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
     * playback state and current index, into the activity's private preferences. refreshList
     * scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a valid row and a track that is not a live stream, and a
     * ringtone also needs a phone radio. Each failure shows a toast, most of them naming the sound
     * type. On success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))  {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service is connected and its list matches this screen's list. Buttons and
     * receivers use it to decide between commanding the service and changing only the local list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that there is no separate write-settings
     * grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)){
                return false;
            }
        }
        return true;
    }

    /**
     * Looks the time view up on first use and keeps it. Without the view, the text is dropped.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void updateBlinkerActive() {
        // Does nothing until the time view has been looked up. It stops blinking and makes the
        // view visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker, whose runnable flips the time view's visibility on each tick.
     */
    private void updateBlinkerPaused() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Marks the row as current in the local list. Then, if the adapter has an item there and the
     * service is connected, it gives the service this list and sends play for that row.
     * trackTitleView is dropped so that refreshPlaybackUi reads the new title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;

                // When the service is not bound, the same play intent is used to bind.
                // refreshPlaybackUi then runs from onServiceConnected instead of here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText keeps the text even when there is no view, so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types this
     * screen uses.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * An absent TelephonyManager counts as having a radio. Otherwise any phone type except NONE
     * does.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = (telephonyManager != null) ? telephonyManager.getPhoneType() : 0;
        return (telephonyManager == null) || (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts a list built only from path, order, repeat mode and id, with no tracks added, into the
     * manager's current slot. It then asks the manager to expand the four track arrays into it and
     * save the result to PLAYLIST_FILENAME, and starts the refresh animation. PLAYLIST_EXPANDED or
     * an ERROR broadcast stops the animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229543_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio229543_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229543_track_files);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229543_track_titles);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229543_track_descriptions);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229543_track_types);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState and, once the service is connected, runs autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {

// create a new adapter to handle displaying our list
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio229543);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {

                // The index from the launch intent takes precedence. The track plays only when the
                // service is stopped, or when it is paused on a different list.
                if (autoPlayTrackIndex >= 0) {

                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The requested row is consumed whether or not it played, so it fires at most
                    // once.
                    autoPlayTrackIndex = -1;
                } else if(autoStart) {

                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    // With neither set, autoStart is already false, so leaving early skips
                    // nothing.
                    return;
                }
                autoStart = false;
            }
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenReady and
     * honored by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. With a track, the title is read from the
     * service when no title view is cached, the elapsed time is shown, and during playback
     * progressUpdater is posted to run one second later. The buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position):"0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write
     * PLAYLIST_FILENAME. PlaylistManagerReceiver receives PLAYLIST_SAVED when it finishes.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229543.PlaylistManager.action.SAVE",
                null, this, Radio229543_PlaylistManager.class);
        saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio229543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

// --------------------------------- VARIABLES ---------------------------------

	private int toolbarSwatch;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string by the receivers.
	 */
	private String statusText;

    int listeningSource = -1;

    /**
     * Sound request waiting for a permission or settings answer. -1 in both fields means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    private int themeColor = -536870913;
    private int secondaryColor = -536870913;

// Code to control and get updates from the audio service

    /** Flag indicating whether the audio service is bound. */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
     * bind is in flight.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries: ringtone, notification and alarm start off and share
     * starts on. onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Visibility that the blinker gives the time view on its next tick.
     */
    private boolean blinkVisible = false;

/**
 * A handler for posting UI update from non-UI threads
 */
    private final Handler mainHandler = new Handler();

// --------------------------------- INITIALIZATION ---------------------------------

	/** The audio service object */
	private AudioService audioService;

    /**
     * Row to autoplay, taken from the launch intent. It is -1 when none was given and after it has
     * been used.
     */
    private int autoPlayTrackIndex = -1;
    private int rotationIndex = -1;

/**
 * Code to manage service lifecycle
 */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connect, the service reference is taken from the binder and the UI resynced. An empty
        // service list is replaced by this one, and a matching one replaces the local list, so
        // that both sides share one object. Autoplay then runs once, for the intent's row or for
        // row 0 under autoStart, but only if the service is stopped or paused on another list.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) audioServiceBinder.service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                updateBlinkerPaused();
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist audioList = audioService.getPlaylist();

                if ((audioList == null) || (audioList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(audioList)) {
                        playlist = audioList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                }
                // canAutoPlay reads playlist after the block above, which may have replaced it
                // with the service's list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

/**
 * Cache service management
 */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
    	// Takes the cache service from the binder, sets PERSISTENT_FILE as its current file, then
    	// merges this playlist's cache file into it. The merge comes second so it applies to that
    	// file.
    	public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
    		
    		ServiceBinder servicebinder = (ServiceBinder)ibinder;
    		cacheService = (AudioCacheService)servicebinder.service.get();
    		cacheBound = true;
    		cacheService.setCurrentFile(PERSISTENT_FILE);
    		cacheService.loadAndMerge(PLAYLIST_CACHE_NAME);
    		
    	}

    	public void onServiceDisconnected(ComponentName componentname) {
    		
    		// The session reference is dropped, but cacheService keeps pointing to the old
    		// service.
    		cacheBound = false;
    		cacheSession = null;
    	}

     };

    
// Code to control and get updates from the cache service

    // a reference to the audio caching service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cache sync task. onStop cancels and clears it.
     */
    private Radio229543.CacheSyncTask syncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast manager created in onCreate. All three receivers register and unregister
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
	
    private android.view.View trackInfoView;

    /**
     * Track info dialog contents. showTrackInfo fills them, onPrepareDialog reads them, and they
     * are saved and restored with the instance.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;

    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	
    /**
     * Track whose info is being fetched, or null when no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. It is cancelled by the spinner's cancel and in onDestroy, and cleared by
     * showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Address of the last status page recorded as failing. isNewHtml skips it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding through the manager. It controls saving in onStop,
     * the reload in onRestart and whether the refresh item exists.
     */
    private boolean playlistExpandable;
    /**
     * Whether the first service connection or list load may start row 0. Cleared after the first
     * attempt.
     */
    private boolean autoStart;

// true if the configuration state is being retained during a configuration change
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only while needRefresh is set. Expanding its action view shows
     * the progress animation.
     */
    private MenuItem refreshItem;
    /**
     * Set when the animation was requested before the menu existed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * List shown in the RecyclerView. After connect it may be the very object the service holds.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks
     * while paused. updateBlinkerActive stops the blinker and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

/**
 * Update the playback progress display.
 */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position in the seek bar and the time text, then posts itself again
        // one second later while the service is playing. This gives a once-a-second update that
        // ends by itself when playback stops. A position of -1 shows 0:00.
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }

// Update the elapsed time display every second while the player is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        setCurrentTimeText("0:00");
                    }

// Update the elapsed time display every second while the player is playing
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the next run is posted through the time view
                        // instead.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
