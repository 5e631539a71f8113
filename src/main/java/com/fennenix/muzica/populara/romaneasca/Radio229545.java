/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService, with optional caching through an AudioCacheService. onCreate
 * either builds the playlist directly from resource arrays or asks Radio229545_PlaylistManager, a
 * started service, to load or expand it; the outcome comes back as local broadcasts to
 * PlaylistManagerReceiver, which installs the list and syncs it with the audio service. onStart
 * binds the audio service and registers three receivers, and onStop undoes both, so service
 * updates only arrive while the activity is started. Track info, ringtone setting and downloads
 * run through dialogs, permission prompts, pending intents and background tasks, and several
 * fields carry state between those asynchronous steps.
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
 * Audio player activity for live streams.
 */
public class Radio229545 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance shares it; only isParentReachable consults it, passing the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    
        /**
         * -1 means not yet resolved; onCreate fills it from StationNames.getNameResId, and both
         * share paths pass it to StationNames.getName to build a fallback "listening to" text when
         * no track text is available.
         */
        int appIconId = -1;

    // request codes for runtime permissions
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve twice: as the request code of the runtime storage-permission prompt, so
     * onRequestPermissionsResult can tell which sound type was asked for, and as the selector in
     * setRingtoneWithPermission that maps to a RingtoneManager type.
     */
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; it lies outside
     * 1 to 3 so onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_CODE_FOR_CAN_WRITE_SETTINGS = 50;

    // dialog ids
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * Ids for the Activity showDialog mechanism: showing id 3 makes onPrepareDialog start the
     * metadata fetch, and the fetch result later shows id 2 with the collected fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int MENU_ITEM_GROUP_SET_RINGTONE = 1;
    /**
     * A context menu item's group id selects the branch in onContextItemSelected, while its item
     * id carries the track index, so one group value covers every row.
     */
    private static final int MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_GROUP_SHARE_TRACK_INFO = 4;
    private static final int MENU_ITEM_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_ITEM_GROUP_CACHE1_DOWNLOAD = 11;
    private static final int MENU_ITEM_GROUP_CACHE2_REQUEST_FILE = 12;
    private static final int MENU_ITEM_GROUP_CACHE4_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_PLAY_TRACK = 14;
    private static final int MENU_ITEM_GROUP_CACHE8_RESUME = 15;
    private static final int MENU_ITEM_GROUP_CACHE6_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_CACHE5_STOP = 17;
    private static final int MENU_ITEM_GROUP_CACHE7_REWIND = 18;
    private static final int MENU_ITEM_GROUP_CACHE3_DELETE = 19;

    /**
     * The same name goes to the playlist manager for load, save, expand and createLoadIntent, so
     * all four actions work on one file.
     */
    private static final String Radio229545_PLAYLIST_FILENAME = "Radio229545_playlist.json";
    
    /**
     * Together with pendingTrackIndex this holds a sound-setting request across the write-settings
     * screen, the rationale dialog and the permission prompt; -1 means nothing is pending, and
     * every completion or cancel path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused with setText, so a new message replaces the text of
     * the shown toast instead of creating another one.
     */
    private Toast toast = null;
        /**
         * Set only when onToolbarSwatchReady receives a primary colour other than -1, and then
         * painted onto the controls bar.
         */
        private int toolbarColor;
	/**
	 * Text and icon colour for the controls; applyToolbarColors overwrites it from the toolbar
	 * theme or from the swatch text colour.
	 */
	private int textColor = 0xdfffffff;
        private int tintedColor = 0xdfffffff;
        
	// UI 
        protected RecyclerView recycler;
        protected LinearLayoutManager layoutManager;
        /**
         * Holds the refresh menu item only while the menu keeps it, that is when needRefreshAction
         * is true; null otherwise, and the refresh animation methods check for that.
         */
        private MenuItem refreshItem;
        /**
         * Records that a refresh animation was requested before the menu existed, so
         * onCreateOptionsMenu can start it; it is saved in instance state so a restart keeps the
         * request.
         */
        private boolean progressWhenReady;
        /**
         * True when the playlist can be expanded; decides whether onCreateOptionsMenu keeps the
         * refresh item.
         */
        private boolean needRefreshAction;
        
        /**
         * This activity's copy of the list; it can be replaced by the service's instance when the
         * two match in onServiceConnected, or by the playlist manager's last playlist after a load
         * or expand.
         */
        private Playlist playlist;
        
        /**
         * Buttons are looked up lazily with findViewById and cached; each use checks for null
         * because the controls layout may not contain them.
         */
        private ImageButton playButton;
        private ImageButton pauseButton;
        private ImageButton stopButton;
        
        /**
         * Only looked up in the Stopped branch of AudioServiceReceiver and cleared in onStop, so
         * the other paths treat it as optional and fall back to updating the time text alone.
         */
        private SeekBar seekBar;
        /**
         * Setting this to null forces the next setTrackTitle to look the view up again;
         * updateProgressUI also uses null as the signal to refresh the title from the service.
         */
        private TextView trackTitleView;
        private TextView timeCurrentView;

        /**
         * Inflated by onCreateDialog for the info dialog and kept so onPrepareDialog can fill it
         * and onSaveInstanceState can read its scroll position.
         */
        private View trackInfoView;
        /**
         * The flag and the strings below hold everything the info dialog shows, so the dialog can
         * be rebuilt from instance state after a restart; the flag is true from showTrackInfo
         * until the dialog is confirmed or cancelled.
         */
        boolean showingTrackInfo;
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        
        /**
         * Last text given to setTrackTitle; saved in instance state and compared against the
         * no_track string to decide whether a stop should blank the title.
         */
        private String statusText;
        private boolean playlistExpandable;
        
        /**
         * serviceConnected follows the audio connection callbacks, and serviceBindRequested keeps
         * onStart from calling bindService again while a bind is already in flight; onStop resets
         * both after unbinding.
         */
        private boolean serviceConnected = false;
        private boolean cacheServiceBound;
        private boolean serviceBindRequested = false;
        /**
         * Feature switches for the track context menu: each entry is added only when its flag is
         * true, and onContextItemSelected checks the same flag again before acting.
         */
        private boolean ringtoneAllowed = false;
        private boolean notificationAllowed = false;
        private boolean alarmAllowed = false;
        private boolean shareAllowed = true;
        private boolean shareMenuVisible = true;
        /**
         * The auto-play request is used up once: whichever of onServiceConnected or
         * updateTrackList first sees both a playlist and a service plays autoPlayTrack, or track 0
         * when only autoPlayPending is set, and then clears both.
         */
        private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
        /**
         * The item whose info is being fetched; while non-null it is saved in instance state, and
         * onCreate treats that as a pending lookup.
         */
        AudioItem trackInfoItem;
        TrackInfoTask trackInfoTask;
    private AudioService audioService;
        private AudioCacheService cacheService;
        /**
         * volatile because it can be compared from callbacks outside the main thread; a live
         * stream whose uri equals this value skips the download and shows an empty result. It is
         * saved under the key "LastBad7Html".
         */
        volatile String lastBadHtml;

        /**
         * Each receiver is registered with the LocalBroadcastManager in onStart and unregistered
         * in onStop; null means not registered, which is what the guards in both methods test.
         */
        private AudioServiceReceiver audioServiceReceiver;
       private PlaylistManagerReceiver playlistManagerReceiver;
       private SetRingtoneReceiver setRingtoneReceiver;
       private LocalBroadcastManager broadcastManager;

        /**
         * Toggled on every BlinkController tick, so the time text alternates between visible and
         * invisible while playback is paused; callers that stop the blinker set the view VISIBLE
         * again because a stop can land on the invisible phase.
         */
        private boolean blinkOn;
        private BlinkController trackTimeBlinker = new BlinkController(new Runnable() {
            @Override
            public void run()
            {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        /**
         * Cancelled and dropped in onStop so a running cache update does not outlive the started
         * state.
         */
        private CacheUpdateTask cacheTask;
        /**
         * Created with the activity, so posted runnables run on the thread that built it;
         * track-info callbacks post their UI work through it.
         */
        private final Handler handler = new Handler();
 
        /**
         * Cleared when the cache service disconnects.
         */
        private AudioCacheApi pendingDownload;

    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
        
    // Updates the seek bar (if any) and the time text from the service position,
    // and reschedules itself every second while the service is playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // A position of -1 means the service has no position; the seek bar and time text then
            // show the start. The runnable posts itself again one second later only while the
            // service reports playing, so the chain ends on its own after a pause or stop.
            int seekPosition;
            if (audioService != null) {

                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // ProgressBar clamps the -1 to its minimum, so the bar shows the start.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is refreshed, and the next tick is
                    // posted on the time view instead.
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

	// Connection to the audio service; once bound, hands it this activity's playlist
	// and starts any pending auto-play.
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {    
            // The binder is cast to ServiceBinder and its service holder dereferenced with get();
            // if that yields null, audioService stays null and the later blocks, which all check
            // it, are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).service
                    .get();

            // Marked connected before anything else so onStop knows to unbind and onStart does not
            // bind twice.
            serviceConnected = true;
                
            // update SeekBar mode etc. at start
            updateProgressUI();
                
            // A Paused state reached while the activity was stopped sends no broadcast that it
            // could see, so the blinker is started here from the service's current state.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() 
                		 == AudioService.PlaybackState.Paused) {
                    if (trackTimeBlinker != null) {
                        trackTimeBlinker.start();
                    }
                }
            }

            // Reconciles the two lists: when the service already holds a non-empty list that
            // matches ours, its instance is adopted so both sides share the current index and
            // state; when the service holds nothing, ours is handed over; when the service plays a
            // different list, that list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist t = audioService.getPlaylist();
                
                if (t != null && t.size() != 0) {
                    if (playlist.matches(t)) {
                        playlist = t;
                        // Every hand-over from this activity sets player type 3 and turns the
                        // service's own auto play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Computed after the possible swap above. Auto play only starts when the service
                // is stopped, or paused on a different list; for example, returning to the
                // activity while the service is paused on this same list leaves it paused, but the
                // request flags are still cleared.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // A track index from the launching intent wins over the generic request, which
                // always plays index 0.
                if (autoPlayTrack >= 0) {
                        if (idle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                } 
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection. The service is pointed at the shared
            // cache file first and this activity's own cache file is merged afterwards, in that
            // order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio229545_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A pending download record has no meaning without the service, so it is dropped with
            // the binding.
            pendingDownload = null;
        }
    };
        
        /**
         * Starts the playlist manager with the LOAD action, the shared file name and the age
         * limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
         * PlaylistManagerReceiver, and the latter falls back to expandPlaylist. Callers pass
         * 1000·60·60·24 = 86,400,000 ms, or 0 from onCreate when track info was pending.
         */
        private void loadPlaylist(long maxAgeMillis)
        {
            Intent loadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.LOAD", null,
                    this, Radio229545_PlaylistManager.class);
            
            // from which file should the playlist be loaded?
            loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                    Radio229545_PLAYLIST_FILENAME);
            
            loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
            
            startService(loadIntent);
        }

        /**
         * Entry point for the track-info callbacks. The task and item fields are cleared at once,
         * so a restart no longer counts the lookup as pending; the dialog work is posted to the
         * handler so it runs on the handler's thread whatever thread the caller is on.
         */
        void showTrackInfo(AudioItem item, LoadResult result)
        {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The progress dialog is removed, not just dismissed, so the next request
                        // builds a fresh one through onCreateDialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        
                        String title, shoutcast;
                        // Identity comparison with LoadResult.empty(); onPrepareDialog passes that
                        // value when a live stream's uri matched lastBadHtml, and both that and
                        // null show only the item title with no stream status.
                        if (result == null || result == LoadResult.empty()) {
                            title = item.title;
                            shoutcast = "";
                        } else {
                            String newline = System.getProperty("line.separator");
                            
                            // With item title "Station" and song title "Song" the title becomes
                            // "Station", two line separators, then "Song"; an empty song title
                            // leaves just "Station".
                            title = result.getSongTitle().length() > 0 
                                    ? item.title + newline + newline + result.getSongTitle()
                                    : item.title;
                            // A non-zero status picks the online text; the listener counts, peak,
                            // maximum and bitrate each follow on their own line through formatted
                            // string resources.
                            shoutcast = (result.status != 0 
                                    ? getString(R.string.metadata_status_online) 
                                    : getString(R.string.metadata_status_offline))
                                    
                                    + newline + getString(R.string.metadata_current_listeners, 
                                           result.currentListeners, result.uniqueListeners)
                                    
                                    + newline + getString(R.string.metadata_peak_listeners, 
                                            result.peakListeners)
                                    
                                    + newline + getString(R.string.metadata_max_listeners, 
                                            result.maxListeners)
                                    
                                    + newline + getString(R.string.metadata_bitrate, 
                                            result.bitrate);
                        }
                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                        // Blanked so onPrepareDialog hides the artist, album and year rows, which
                        // this path never fills.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";                        
                        trackInfoDescription = item.description;
                        // The dialog opens at the top; a saved scroll position is only restored
                        // after a restart through onCreate.
                        trackInfoScrollY = 0;                        
                        showingTrackInfo = true;
                        // The first showDialog for this id goes through onCreateDialog, and every
                        // show then passes onPrepareDialog, which copies these fields into the
                        // views, so the fields must be set before this call.
                        showDialog(DIALOG_SHOWING_TRACK_INFO);
                        isDifferentFromLastBad(item.uri);
                    }
                });
            }
        }

       /**
        * The order is written both to our list and to the service's list, which may be the same
        * object, then persisted as the enum name under PLAYLIST_MODE, which getShuffleMode reads
        * back with valueOf. commit writes synchronously. A null or empty message skips the toast.
        */
       private void setShuffleMode(Playlist.PlayOrder order, String message)
       {
           if (playlist != null) {
               playlist.playOrder = order;
           }
           Playlist servicePlaylist;
           if (audioService != null) {
               servicePlaylist = audioService.getPlaylist();
           } else {
               servicePlaylist = null;
           }
           if (servicePlaylist != null) {
               servicePlaylist.playOrder = order;
           }
           SharedPreferences prefs = getAudioPreferences();
           if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                   editor.putString("PLAYLIST_MODE", order.name());
                   editor.commit();
               }
           }
           if (message != null && message.length() > 0) {
               showToast(message);
           }
       }

       /**
        * Mirrors setShuffleMode: the mode goes to the service and our list and is stored as the
        * enum name under REPEAT_MODE, which getSavedRepeatMode reads back.
        */
       private void setRepeatMode(Playlist.RepeatMode mode, String message)
       {
           if (audioService != null) {
               audioService.setRepeatMode(mode);
           }
           if (playlist != null) {
               playlist.repeatMode = mode;
           }
           SharedPreferences prefs = getAudioPreferences();
           if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                   editor.putString("REPEAT_MODE", mode.name());
                   editor.commit();
               }
           }
           if (message != null && message.length() > 0) {
               showToast(message);
           }
       }

       /**
        * Both buttons are given proceedAction, so that listener must tell them apart by its which
        * argument, as both callers do; closing with back or outside the dialog goes to
        * cancelAction instead.
        */
       private void showPermissionDialog(String rationale, 
                   DialogInterface.OnClickListener proceedAction,
                   DialogInterface.OnCancelListener cancelAction)
       {
           AlertDialog.Builder builder =
                   new AlertDialog.Builder(this);
           
           builder.setMessage(rationale).setPositiveButton(android.R.string.ok, proceedAction)
                   .setNegativeButton(android.R.string.cancel, proceedAction)
                   .setOnCancelListener(cancelAction);
           
           AlertDialog dialog = builder.create();
           dialog.show();
       }


       /**
        * Play and pause are shown as a pair, exactly one visible. Playing is only honoured when
        * the service plays this list, so if the service is playing another list this activity
        * still shows play.
        */
       private void updatePlayPauseButtons(boolean isPlaying)
       {
           isPlaying = isPlaying && isPlayingThisPlaylist();
           
           if (playButton == null) {
               playButton = (ImageButton)findViewById(R.id.play);
           }
           if (playButton != null) {
               if (isPlaying) {
                   playButton.setVisibility(View.GONE);
               } else {
                   playButton.setVisibility(View.VISIBLE);
               }
           }
           if (pauseButton == null) {
               pauseButton = (ImageButton)findViewById(R.id.pause);
           }
           if (pauseButton != null) {
               if (isPlaying) {
                   pauseButton.setVisibility(View.VISIBLE);
               } else {
                   pauseButton.setVisibility(View.GONE);
               }
           }
       }

       /**
        * True only with a bound cache service, a non-empty name, and an existing file at the path
        * the service resolves for that name.
        */
       private boolean cachedFileExists(String fileName)
       {
           return cacheService != null && fileName != null && fileName.length() > 0
                   && new File(cacheService.getCachedPath(fileName)).exists();
       }

       /**
        * A null id counts as not different, so a live stream without a uri skips the download and
        * is shown with an empty result.
        */
       private boolean isDifferentFromLastBad(String id)
       {
           return id != null && !id.equals(lastBadHtml);
       }

       private void showToast(String message)
       {
           if (message != null && message.length() > 0) {
               if (toast == null) {
                   toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }
               if (toast != null) {
                   toast.setText(message);
                   toast.show();
               }
           }
       }
       
       /**
        * The adapter is created once, with this activity as click and context-menu listener and
        * this activity's row layout; later calls only swap its playlist.
        */
       private void updateTrackList()
       {
           if (recycler == null) {
                return;
            }
           if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio229545));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that saveListState wrote to this activity's own
            // preferences.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // Repeats the auto-play decision of onServiceConnected, because the playlist and the
            // service can arrive in either order and only the second arrival can act; both paths
            // clear the request flags afterwards.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
       }
       
        /**
         * Remembers the request, then explains why the write-settings screen is needed. Confirming
         * opens the system screen for this package and the answer arrives in onActivityResult;
         * declining or cancelling clears the pending request.
         */
        private void requestSettingsPermission(final int requestCode,
                final int trackIndex)
        {
            pendingRequestCode = requestCode;
            pendingTrackIndex = trackIndex;
            
            String rationale = getString(R.string.write_settings_permission_request);
            
            showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    switch (which) 
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.fennenix.muzica.populara.romaneasca"));
                            startActivityForResult(intent, REQUEST_CODE_FOR_CAN_WRITE_SETTINGS);
                            break;
                        }
                        
                        // default falls into the negative case, so any other button value also
                        // clears the request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        }
        
        /**
         * Before API 23 the write-settings permission needs no runtime grant, so the result is
         * true there.
         */
        private boolean canWriteSettings()
        {
            boolean canWrite = true;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(this);
            }
            return canWrite;
        }


        /**
         * A fixed preferences name with private mode, so the stored modes do not depend on this
         * activity's class name the way getPreferences does.
         */
        private SharedPreferences getAudioPreferences()
        {
            SharedPreferences result = getSharedPreferences(
                    "com.fennenix.muzica.populara.romaneasca.AudioActivity", 0);
            
            return result;
        }

        /**
         * Defaults to OFF when nothing is stored; a stored string that is not a constant name
         * would make valueOf throw, and setRepeatMode only writes name() values.
         */
        private Playlist.RepeatMode getSavedRepeatMode()
        {
            SharedPreferences prefs = getAudioPreferences();
            String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
            return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
        }

        /**
         * Fallback order: the saved preference, then our list's order, then the service's order,
         * then SEQUENTIAL. valueOf never returns null, so the fallbacks only apply when nothing is
         * saved.
         */
        private Playlist.PlayOrder getShuffleMode()
        {
            Playlist.PlayOrder order = null;
            SharedPreferences prefs = getAudioPreferences();
            String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
            if (saved != null) {
                order = Playlist.PlayOrder.valueOf(saved);
            }
            if (order == null) {
                if (playlist != null) {
                    return playlist.playOrder;
                }
                if (audioService != null) {
                    return audioService.getPlayOrder();
                }
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
            return order;
        }

        /**
         * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
         * stored as 0. The playback state and current index are written in the same commit as the
         * scroll position.
         */
        private void saveListState()
        {
            if (layoutManager != null) {
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (position == -1) {
                    position = 0;
                }
                SharedPreferences prefs = getPreferences(0);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", position);
                        if (playlist != null) {
                            editor.putString("playerState", playlist.playbackState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
            }
        }

        /**
         * Playlists are compared with matches, not identity, so an equal list loaded separately
         * still counts as this activity's.
         */
        private boolean isPlayingThisPlaylist()
        {
            return audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist());
        }

        /**
         * Expanding the refresh item's action view serves as the busy indicator; without the item,
         * the request is parked in progressWhenReady for onCreateOptionsMenu.
         */
        private void startRefreshAnimation()
        {
            boolean pending;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
                pending = false;
            } else {
                // the menu item isn't there yet, start once the menu is created
                pending = true;
            }
            progressWhenReady = pending;
        }

        private void stopRefreshAnimation()
        {
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            progressWhenReady = false;
        }

        /**
         * Does nothing unless the service plays this list. The title is only refreshed when the
         * cached title view was cleared, as onStop and playTrack do, and a progress tick is posted
         * one second ahead while playing.
         */
        private void updateProgressUI()
        {
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

        /**
         * The playlist goes into the manager's static last-playlist slot before the SAVE action
         * starts, since the intent itself carries only the file name.
         */
        private void savePlaylist()
        {
            Intent saveIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.SAVE",
                    null, this, Radio229545_PlaylistManager.class);
            saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                    Radio229545_PLAYLIST_FILENAME);
            Radio229545_PlaylistManager.setLastPlaylist(playlist);
            startService(saveIntent);
        }

        // Hands a newly loaded playlist to the audio service, keeping the service's
        // current track selected when it belongs to the same playlist.
        private void syncServicePlaylist(Playlist newPlaylist)
        {
            // At both call sites the playlist field already is newPlaylist, so the check below
            // compares the service's current list with the new one; when the service has no list
            // at all the mapping is skipped and the list is simply handed over.
            if (audioService != null && newPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.ensureLoaded();
                    if (!currentPlaylist.isEqualTo((Object) playlist)) {
                        // The service is playing some other list, so it is left alone and does not
                        // receive the new one.
                        if (!currentPlaylist.matches(newPlaylist)) {
                            return;
                        }
                        // The service's own index is kept when it still points at the item the
                        // service is playing; otherwise the playing item is looked up in the new
                        // list, first by equality and then by uri. For example, with the service
                        // on an item at index 4 that sits at index 2 in the new list, index 2 is
                        // selected.
                        int position = currentPlaylist.getCurrentIndex();
                        if (position == -1 || !AudioItem.areSame(
                                currentPlaylist.getItem(position), 
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                position = newPlaylist.indexOf(item); 
                                if (position == -1) {
                                    position = newPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(position)) {
                            newPlaylist.setCurrentIndex(position);
                        }
                    }
                    // The new list takes the service's playback state even when the lists were
                    // already equal, so the rows show the right state.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
       
       /**
        * Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        * are ignored.
        */
       @Override
       public void onItemClick(int position)
       {          
               if (position < 0) {
                   return;
               }
               playTrack(position);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
       }

       /**
        * Each entry uses the row index as its item id and the action as its group id, which is
        * what onContextItemSelected decodes. The info entry needs a non-null item, and the
        * ringtone entry also needs a device with telephony.
        */
       @Override
       public void onCreateItemContextMenu(ContextMenu menu, final int index)
       {
           
           if (playlist != null && playlist.isValidIndex(index)) {
               AudioItem item = playlist.getItem(index);
               
               int title = R.string.audio_context_menu_title;
               
               if (item != null) {
                   menu.setHeaderTitle(item.title);
                   menu.add(MENU_ITEM_GROUP_SHOW_TRACK_INFO, index, 0, 
                           R.string.audio_context_menu_track_info);
               } else {
                   menu.setHeaderTitle(title);
               }
               
               if (ringtoneAllowed) {
                   if (hasTelephony()) {
                       menu.add(MENU_ITEM_GROUP_SET_RINGTONE, index, 0, 
                               R.string.audio_context_menu_ringtone);
                   }
               }
               if (notificationAllowed) {
                   menu.add(MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, index, 
                           0, R.string.audio_context_menu_notification_sound);
               }
               if (alarmAllowed) {
                   menu.add(MENU_ITEM_GROUP_SET_ALARM_SOUND, index, 0, 
                           R.string.audio_context_menu_alarm_sound);
               }
               if (shareAllowed) {
                       menu.add(MENU_ITEM_GROUP_SHARE_TRACK_INFO, index, 0, 
                           R.string.audio_context_menu_share);
               }
           }
       }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio229545_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity chain comes from a string array resource instead of code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if writing is now allowed, the stored
        // request continues to the storage-permission step; otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_FOR_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Button clicks are told apart by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our list to the service and asks for its current index, or 0 without
                // a list, so playback resumes where the list points.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, 
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous track itself; otherwise
            // only our list's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes, so any order other than SEQUENTIAL is switched
            // back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
       
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set in onCreateItemContextMenu. An id of -1 is an item
        // that did not come from that menu and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        
        switch (groupId) {
            // Setting a sound needs two grants in turn: the write-settings permission first, then
            // the storage permission handled by setRingtoneWithPermission.
            case MENU_ITEM_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                trackIndex);
                    } else {
                        requestSettingsPermission(
                                REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                trackIndex);
                    }
                    return true;
                } 
                break;

            case MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestSettingsPermission(
                                REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_ITEM_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                trackIndex);
                    } else {
                        requestSettingsPermission(
                                REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                trackIndex);
                    }
                    return true;
                }
                break;
                
            case MENU_ITEM_GROUP_SHOW_TRACK_INFO:
                
                // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        trackInfoItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
                
            case MENU_ITEM_GROUP_SHARE_TRACK_INFO:
                
                // The share text comes from buildNowPlayingText, with the station name as
                // fallback; a missing list or item only shows a toast and no share sheet.
                if (shareAllowed) {
                    String nowPlaying = "";
                    intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            nowPlaying = buildNowPlayingText(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, 
                                        StationNames.getName(this, appIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Both groups restart the track through playTrack, which sends a play intent at that
            // index.
            case MENU_ITEM_GROUP_PLAY_TRACK:
            case MENU_ITEM_GROUP_CACHE8_RESUME:
                
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
                
            // Only downloadable, non-live items are downloaded; playback starts afterwards through
            // a pending intent handed to the cache service.
            case MENU_ITEM_GROUP_CACHE1_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null 
                            && selected.isDownloadable() 
                            && !selected.type.isLiveStream()) {

                        // Download the track and let the cache service start
                        // playback through the pending intent when it's done.
                        int requestCode = RequestCodes.next();
                        // The play intent names the track index, player type, playlist id, manager
                        // action prefix and, when present, the title, so the service can start the
                        // track without this activity.
                        Playlist tastyPlaylist = playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent(
                                "com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE",
                                3);
                        if (tastyPlaylist != null) {
                            playIntent.putExtra(
                                    "com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID",
                                    tastyPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229545_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra(
                                    "com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
                        }
                        // A second pending intent reloads the playlist file, so the list can be
                        // rebuilt even if this activity is gone; it takes its own request code
                        // from RequestCodes.next().
                        Intent loadIntent 
                                = Radio229545_PlaylistManager.createLoadIntent(
                                this, Radio229545_PLAYLIST_FILENAME);

                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra(
                                "com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        // PendingIntents with equal intents and the same request code are reused
                        // by the system, and extras do not count for equality, so each download
                        // gets a fresh request code to keep its own extras.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with the auto-play
                            // extras, so it also works while unbound.
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, 
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", 
                                        selected.uri);
                                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
                
            // Same as the download above but without auto play, so the file is only fetched.
            case MENU_ITEM_GROUP_CACHE2_REQUEST_FILE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri);
                        } else {
                            intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", 
                                    selected.uri);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                        }
                    }
                break;

            // Deleting falls back to a DELETE intent when the cache service is not bound.
            case MENU_ITEM_GROUP_CACHE3_DELETE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                        } else {
                            intent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", 
                                    selected.uri);
                            startService(intent);
                        }
                        return true;
                        }
                    }
                break;

            // Cancelling has no intent fallback and needs the bound cache service.
            case MENU_ITEM_GROUP_CACHE4_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                        }
                    }
                break;

            // Pause and stop only act when the selected row is the current track of the list the
            // service is playing; other rows do nothing.
            case MENU_ITEM_GROUP_CACHE6_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,this, 
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_CACHE5_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,this, 
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
                 
            // On the current track, rewind stops playback and resets the stored progress to 0; on
            // any other row only the stored progress is reset, which needs the cache service. The
            // rows are redrawn when something changed.
            case MENU_ITEM_GROUP_CACHE7_REWIND:
                {
                    boolean handled = false;
                    if (audioService != null
                            && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress2(
                                        playlist.getUri(trackIndex),
                                        0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getUri(trackIndex),
                                    0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                                }
                            }
                        }
                    }
                    break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group listed above ends here after a break, so it consumes the selection even when
        // its conditions failed; only unknown groups reach the superclass.
        return true;
    }   
    
       /**
        * The request is stored first because the rationale dialog and onRequestPermissionsResult
        * read it back from the fields. With the storage permission granted, the request code is
        * mapped to a RingtoneManager type and the service starts at once; otherwise the permission
        * is asked for, with a rationale first when the platform says one should be shown.
        */
       private void setRingtoneWithPermission(int requestCode, 
            int trackIndex)
        {
            pendingRequestCode = requestCode;
            pendingTrackIndex = trackIndex;
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                int granted = ContextCompat.checkSelfPermission(
                        this, permission);
            if (granted == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    {
                        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                    case REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    {
                        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                    case REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    {
                        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                    // the user has previously declined the request at least 
                    // once, but we haven't asked "never ask again"
                    String rationale = getString(R.string.file_save_permission_request);
                    showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            switch (which) 
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals the requestCode argument here, so
                                    // the prompt's result comes back under the same 1 to 3 code.
                                    ActivityCompat.requestPermissions(Radio229545.this, 
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingRequestCode);
                                    break;
                                
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this, 
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        requestCode);
                }
            }
        }
        
       /**
        * Builds the title with a bracketed suffix of whichever of album, artist and year are
        * non-empty, comma-separated. Title "T", album "A", artist "B" gives "T (A, B)"; title "T"
        * with only artist "B" gives "T (B)". URL items append a space and the uri, an item without
        * title uses its uri alone, and the result is always passed through the listening_to
        * format.
        */
       private String buildNowPlayingText(AudioItem item)
       {
           String nowPlaying = "";
           
           if (item != null) {
               String title = item.title;
               if (title != null && title.length() > 0) {
                   String album = item.album;
                   String artist = item.artist;
                   String year = item.year;
                   boolean showAlbum = album != null && album.length() > 0;
                   boolean showArtist = artist != null && artist.length() > 0;
                   boolean showYear = year != null && year.length() > 0;
                   
                   if (showAlbum || showArtist || showYear) {
                       title = title + " (";
                       if (showAlbum) {
                           title += album;
                           if (showArtist) {
                               title += ", " + artist;
                           }
                           if (showYear) {
                               title += ", " + year;
                           }
                       } else if (showArtist) {
                           title = title + artist;
                           if (showYear) {
                               title += ", " + year;
                           }
                       } else if (showYear) {
                           title = title + year;
                       }
                       title = title + ")";
                   }
                   nowPlaying = title;
                   if (item.isUrl()) {
                       if (nowPlaying.length() > 0) {
                           nowPlaying = nowPlaying + " ";
                       }
                       nowPlaying = nowPlaying + item.uri;
                   }
               } else {
                   String url = item.uri;
                   if (url != null && url.length() > 0) {
                       nowPlaying = item.uri;
                   }
               }
           }
           String easterEgg = getString(R.string.listening_to, 
                   nowPlaying);
           
           return easterEgg;
       }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    

	// The manager instance is needed by onStart, which registers the receivers with it.
	broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio229545_activity_title);
        
        // The controls are inflated from a ViewStub; NO_ID leaves the inflated root with the id
        // from its own layout instead of assigning a new one.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist in the layout; fixed size lets RecyclerView skip
        // relayout when the adapter content changes.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        if (appIconId == -1) {
            appIconId = StationNames.getNameResId(this);
        }

        // true when track info was being shown or fetched before a restart
        boolean trackInfoPending = false;
        // Restores the dialog and title state. trackInfoPending becomes true when the info dialog
        // was open or a fetch was in flight, which later forces the playlist reload with an age
        // limit of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can name the track to auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
             fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is only requested on a fresh launch that did not come from a notification; a
        // rotation, which brings saved state, never auto-plays.
        autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;
        // While the manager is still loading or expanding, no new request is started; on a fresh
        // start the expandable flag is computed again, and the refresh animation runs only while
        // an expand is in progress.
        if (Radio229545_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229545_track_types, 
                        R.array.Radio229545_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio229545_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229545_track_types, 
                    R.array.Radio229545_track_files);
            if (playlistExpandable) {
                // load the saved playlist; the playlist manager reports back
                // through PlaylistManagerReceiver
                needRefreshAction = true;

                // 24 hours is 1000·60·60·24 = 86,400,000 ms; 0 is passed when track info was shown
                // or pending.
                long maxAgeMillisecs = (!showingTrackInfo && !trackInfoPending) 
                        ? 1000L * 60 * 60 * 24 : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays and
                // shown at once. Its id is the class name, the same id expandPlaylist uses;
                // getShuffleMode runs before the playlist field is set, so it only sees the saved
                // preference or the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio229545/radio_playlist_790467_340820_229545";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, 
                        R.array.Radio229545_track_files,
                        R.array.Radio229545_track_titles,
                        R.array.Radio229545_track_descriptions,
                        R.array.Radio229545_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playOrder = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();

                this.playlist = tracks.build();
                updateTrackList();
            }
        }
       
        // The volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme-based colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }
	
       
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        
        switch (dialogId) {
            
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling the progress dialog stops the fetch with cancel(true), which may
                // interrupt the task, and removes the dialog so the next request recreates it;
                // with no task running, the cancel changes nothing here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                
                dialog = progressDialog;
                break;
            }
            
            case DIALOG_SHOWING_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                AlertDialog alertDialog
                    = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so a closed dialog is not
                                // restored after a restart.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                
                dialog = alertDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Share is either forced into the toolbar as an always-visible icon or removed entirely.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a refresh animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    @Override
    public void onDelayedAdLoad()
    {
            super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
            // Stops any track-info fetch and drops the service reference as the activity is
            // destroyed.
            if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

            // Refresh saves the scroll position first, then asks the manager to rebuild the list.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,this, 
                            audioService.getClass());
                    startService(i);
                }
            break;

            // Prefers the service's now-playing text unless it is the no_track string, appending
            // the uri for URL items; otherwise it uses our list's current item, and finally the
            // station name.
            case R.id.share:
            {
                String nowPlaying = "";
                
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, 
                                songTitle);                    
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying = nowPlaying + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, 
                            StationNames.getName(this, appIconId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
            break;

            // The repeat entries only count as handled when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            break;

            // The shuffle entries apply the mode but still report unhandled, so the superclass
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
            break;
            
            default:
                handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // The scroll position is saved on every pause, so updateTrackList can restore it later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
            // Starts the fetch for the item set before showDialog. Live streams are downloaded
            // unless their uri matches lastBadHtml; assets are read through a file descriptor;
            // everything else goes to RemoteMetadataTask. Each path stores its task so the cancel
            // listener and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            Downloader.ResultListener remoteTag 
                                    = new Radio229545ResultListener(this, item);
                            Downloader t = new Downloader(remoteTag);
                            trackInfoTask = t;
                            t.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener metadataTag =
                                new Radio229545TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(metadataTag);
                            trackInfoTask = t;
                            try {
                                String url = item.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                String dir = playlist.folder;
                                if (dir != null && !"".equals(dir)) {
                                    url = dir + "/" + url;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch clears the task fields and posts a
                                // fallback that still presents the item.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(url);
                                t.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio229545TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask t = new RemoteMetadataTask(metadataTag);
                            trackInfoTask = t;
                            t.execute(item.uri);
                        }
                    }                                
                } else {
                    // With nothing to fetch, the progress dialog is removed in a posted task,
                    // which runs after this preparation finishes, and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Radio229545ToastTask(this));
                    }
                }
                break;
            }
            case DIALOG_SHOWING_TRACK_INFO:
            {
                // Each row of the dialog is shown only when its field is non-empty; a missing
                // title is replaced by the track_has_no_title text instead of hiding the row.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView 
                                        = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out the description text; earlier, the ScrollView has no
                                    // height to scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {        
        boolean b = super.onPrepareOptionsMenu(menu);

        return b;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // A granted result continues with the stored track index. grantResults is empty when the
        // request was interrupted, which counts as denied.
        switch (requestCode) {
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }                

                break;
            }
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }                

                break;
            }
            
            default:
            {
                super.onRequestPermissionsResult(
                                requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including results for other codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
            // Only expandable playlists are refreshed on restart: an EXPANDED status expands again
            // and a SAVED status reloads with the 24-hour limit.
            if (playlistExpandable) {
                AdManager.resume();
            PlaylistStatus status = Radio229545_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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
        Object data = null;
        // Marks that the framework retains state across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is only updated while the
        // dialog is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Binding uses the START action with player type 3; BIND_AUTO_CREATE creates the service
        // if it is not running. The flags prevent a second bind until onStop resets them.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts only reach receivers in this process; each filter lists every action
        // its receiver handles.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes again once the binding completes.
        updateProgressUI();
    }

    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write the file itself.
        if (playlistExpandable && !Radio229545_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only happens after a completed connection.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

        @Override
        protected void onToolbarSwatchReady(int primary, int titleText)
        {
            // A primary of -1 means no colour was found, and the controls keep their background.
            if (primary != -1) {
                toolbarColor = primary;
                LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
                if (controls != null) {
                    controls.setBackgroundColor(toolbarColor);
                }
            }
            applyToolbarColors(titleText);
        }

    /**
     * Empty, without a super call, so whatever the superclass does here is not run for this
     * activity.
     */
    @Override
	protected void onUserLeaveHint()
	{
	}

       /**
        * With -1 the text colour comes from the toolbar theme, when one is set; otherwise the
        * swatch colour is used. SRC_IN repaints each icon in that colour while keeping the icon's
        * shape.
        */
       private void applyToolbarColors(int swatchText)
       {
           if (swatchText == -1) {
               int toolbarTheme 
                       = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
           
               if (toolbarTheme != 0) {
                   swatchText = ThemeUtils.getTextColor(
                           ThemeUtils.getThemeColor(this, toolbarTheme));
                   textColor = swatchText;
               }
                
           } else {
                textColor = swatchText;
           }
           
           // Starts equal to the text colour and is replaced by the theme's tint when the toolbar
           // theme exists.
           tintedColor = textColor;
                int toolbarTheme 
                        = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

                if (toolbarTheme != 0) {
                        tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, 
                            toolbarTheme), textColor);
                }
            
           ImageView iv = (ImageView)findViewById(R.id.play);
           if (iv != null) {
               iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
           }
           iv = (ImageView)findViewById(R.id.pause);
           if (iv != null) {
               iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
           }
           TextView tv = (TextView)findViewById(R.id.track_title);
           if (tv != null) {
               tv.setTextColor(textColor);
           }
           tv = (TextView)findViewById(R.id.time_current);
           if (tv != null) {
               tv.setTextColor(textColor);
           }
           iv = (ImageView)findViewById(R.id.stop);
           if (iv != null) {
               iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
           }
       }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE marks a
     * device that cannot make calls, and such devices get no ringtone option.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            int type = telephonyMgr.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }
    
    /**
     * Refuses the request, with a toast, when external storage is not mounted, the index is
     * invalid, the item is a live stream, or a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(int trackPos, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
            if (playlist != null) 
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPos)) {
                    item = playlist.getItem(trackPos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTimeText(String timeText)
     {
         if (timeCurrentView == null) {
             timeCurrentView = (TextView)findViewById(R.id.time_current);
         }
         if (timeCurrentView != null) {
             timeCurrentView.setText(timeText);
         }
     }

     /**
      * The list's index is moved first, then the item is fetched through the adapter; nothing is
      * sent unless that item and the service both exist.
      */
     private void playTrack(int index) 
     {
         if (playlist != null) {
             playlist.setCurrentIndex(index);
         }
         
         AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
         AudioItem current = adapter != null ? (AudioItem)adapter.getItem(index) : null;
         
         if (current != null && audioService != null) {
             audioService.setPlaylist(playlist);
             audioService.playerType = 3;
             audioService.setAutoPlay(false);

             Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                     this, audioService.getClass());

             serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", index);

             startService(serviceIntent);

             // forces the track title to be looked up again
             trackTitleView = null;    
             // When not connected, the play intent is reused to bind, and the connection callback
             // then updates the controls.
             if (!serviceConnected) {
                 serviceBindRequested = true;
                 bindService(serviceIntent, 
                         audioConnection, Context.BIND_AUTO_CREATE);            
             } else {
                 updateProgressUI();
             }
         }        
     }

       private void setTrackTitle(String text)
       {
           // Stored so onSaveInstanceState can keep the title across a restart.
           statusText = text;
           if (trackTitleView == null) {
               trackTitleView = (TextView) findViewById(R.id.track_title);
           }
           if (trackTitleView != null) {
               trackTitleView.setText(text);
           }        
       }

        /**
         * Accepts only the three RingtoneManager types used in this class; any other value throws
         * IllegalArgumentException.
         */
        private String getRingtoneTypeName(int ringtoneType)
        {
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

        
    private static String getAnalyticsEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    private void expandPlaylist()
    {
        // The manager's last-playlist slot gets a list built from the expander with path, source,
        // order, repeat mode and id but no tracks; the EXPAND intent then names the resource
        // arrays to read and asks for a save afterwards, and the result arrives as
        // PLAYLIST_EXPANDED.
        Intent loadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio229545_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio229545/radio_playlist_790467_340820_229545";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio229545_PlaylistManager.setLastPlaylist(expander.build());
        
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229545_track_files);
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229545_track_titles);
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229545_track_descriptions);
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229545_track_types);
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                Radio229545_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        
        startService(loadIntent);
        
        // The refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // expanding error.
        startRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            // Broadcasts about a list other than ours are ignored, so another activity's playback
            // does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.fennenix.muzica.populara.romaneasca.extra.STATE");
                
                intent.getIntExtra(
                        "com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, stops the blink with the view left visible,
                    // and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        
                        if (trackTimeBlinker != null && timeCurrentView != null) {
                            trackTimeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    break;

                    // Paused keeps the position on screen and blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (trackTimeBlinker != null) {
                            trackTimeBlinker.start();
                        }
                    break;
                    
                    // Preparing shows the coming track's text and the pause button and resets the
                    // time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (trackTimeBlinker != null && timeCurrentView != null) {
                            trackTimeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    break;

                    case Playing:
                        updateProgressUI();
                        updatePlayPauseButtons(true);
                        if (trackTimeBlinker != null && timeCurrentView != null) {
                            trackTimeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    break;
                    
                    default:
                    break;
                }
                // Rows are redrawn after every state change so their play-state markers follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar both bar and time follow the broadcast position; without one
                // only the time text does.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                
                String nowPlayingText = intent.getStringExtra(
                                "com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a stopped service with some other title
                // shows a blank title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                            
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".
                    equals(action)) {
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra(
                        "com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist tastyPlaylist;

                // Decided before the list is replaced: the service gets the new list when it has
                // none or still holds a list matching ours.
                boolean playNow = audioService != null 
                        && (audioService.getPlaylist() == null 
                        || audioService.getPlaylist().matches(playlist));

                // A loaded or expanded list takes the saved repeat mode and the current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the swap, so without a saved preference it falls back to the
                // previous list's order.
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                tastyPlaylist = Radio229545_PlaylistManager.getLastPlaylist();
                if (tastyPlaylist != null) {
                    playlist = tastyPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // The adopted list is written back to the shared file right away.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUI();

                    // As in onServiceConnected, a paused service restarts the blink, since the
                    // earlier Paused broadcast may have been missed.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (trackTimeBlinker != null) {
                                trackTimeBlinker.start();
                            }
                        }

                    }
               }
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                       .equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                       equals(action)) {
                // Same as the loaded case, without a save, because the expand request already
                // asked the manager to save afterwards.
                boolean playNow = audioService != null 
                        && (audioService.getPlaylist() == null 
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist tastyPlaylist 
                        = Radio229545_PlaylistManager.getLastPlaylist();
                if (tastyPlaylist != null) {
                    playlist = tastyPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.PLAYLIST_SAVED".
                       equals(action)) {
                        } else if ("com.fennenix.muzica.populara.romaneasca.Radio229545.PlaylistManager.broadcast.ERROR".equals(action)) 
                        {
                String statusString = intent.getStringExtra(
                        "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a constant name; only an
                    // expanding error changes anything here, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        break;

                        case ERROR_LOADING:
                        break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        break;

                        default:
                        break;
                        }
                    }                           
                }
            }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action)) 
            {
            }
        }
    }
    
    /**
     * Reconciles cache entries with files on disk and with the service's playback. The activity
     * field must be set before execute; the loops stop early once the task is cancelled, and the
     * result tells onPostExecute whether rows need redrawing.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio229545 activity;
        
        @Override
        protected Object doInBackground(Object[] arg0)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks are read once, before the loop, and used for every item.
                boolean cacheUsable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                
                if (activity.audioService != null) {
                    boolean samePlaylist
                            = activity.playlist.matches(activity.audioService.getPlaylist());
                    
                    // On another list no item counts as current, so an empty item is used for the
                    // comparisons.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count 
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            boolean currentFile = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(file)) {

                                CacheItem cacheItem = activity.cacheService.getItem(file);
                                
                                // Pinned entries lose the flag unless the cache is usable and the
                                // file exists; DOWNLOADED entries gain the flag under those
                                // conditions, and otherwise fall back to NONE.
                                if (cacheItem.pinned) {
                                    // drop the flag when the cached file is gone
                                    if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(file, true);
                                    } else {
                                        activity.cacheService.setItemState(file, 
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                            
                                // Queued downloadable, non-live items start downloading when
                                // downloads are allowed; PLAYING or STREAMING marks on any item
                                // that is not the service's current track become STOPPED.
                                if (downloadAllowed
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() 
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentFile)) {
                                    activity.cacheService.setItemState(file,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes its state straight from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && currentFile) {
                            
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(file,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded flags are reconciled, using
                    // the same rules as above.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize 
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;

                            if (activity.cacheService.containsItem(file)) {

                                CacheItem cacheItem = activity.cacheService.getItem(file);

                                if (cacheItem.pinned) {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Entries that are already right skip the changed flag, so
                                        // an unchanged list causes no redraw.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(file, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(file, true);
                                    } else {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                               changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
        
            // A cancelled task or an unchanged cache leaves the rows alone.
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }            
            }    
        }
    }
    
}
