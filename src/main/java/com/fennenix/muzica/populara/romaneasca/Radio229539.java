/*
 * Runs a radio station screen that shows a track list and drives playback through AudioService.
 * The list is either built at once from resource arrays or loaded, expanded and saved through
 * Radio229539_PlaylistManager, and it arrives back here as a local broadcast. The activity binds
 * to AudioService in onStart and unbinds in onStop, and in the same window registers three
 * local-broadcast receivers that keep the title, elapsed time and play/pause buttons in step with
 * the service. Shuffle and repeat settings persist in shared preferences and are applied to both
 * this activity's playlist and the service's copy. Each row's context menu can open a track-info
 * lookup (a progress dialog, then an info dialog), share the track, or set it as a ringtone,
 * notification or alarm sound through a two-step permission flow. Track-info fields, the refresh
 * spinner and the status text are carried across recreation in the instance-state bundle.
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

import com.fennenix.muzica.populara.romaneasca.AudioService.PlaybackState;
import com.fennenix.muzica.populara.romaneasca.CacheItem.CacheState;
import com.fennenix.muzica.populara.romaneasca.Playlist.AdvanceMode;
import com.fennenix.muzica.populara.romaneasca.Playlist.PlayOrder;
import com.fennenix.muzica.populara.romaneasca.Playlist.PlaylistSource;
import com.fennenix.muzica.populara.romaneasca.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click, row click and row context-menu callbacks itself, so the control
 * buttons and the adapter all route back into this activity. Most state lives in instance fields
 * shared between lifecycle methods, the broadcast receivers, the service connections and the
 * dialogs.
 */
public class Radio229539 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // these are housekeeping fields
    private static boolean enabled = true;

    // this handles general activity tasks
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * -1 means the station-name resource is not resolved yet; onCreate fills it from
     * StationNames.getNameResId, and both share paths pass it to StationNames.getName for the
     * fallback text.
     */
    int appNameRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // communicate with the audio playback service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. onStart checks both, so a bind still in flight is not issued
     * twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and set back to null in onStop, so the null check also serves as the registered
     * flag.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row wait on a
     * permission step. -1 in either means nothing is pending; every exit of the permission flow,
     * granted or refused, resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    // communicate with the cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; saved under StatusText and reapplied in onCreate so the
     * title survives recreation.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion. It decides
     * whether the list goes through the manager service (load, expand, save) or is built directly,
     * and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; cleared once the first
     * autoplay decision is made, either on service connect or in refreshPlaylistView.
     */
    private boolean autoPlayOnStart;

    /**
     * One Toast reused by showToast, so quick repeated messages replace each other's text instead
     * of queuing.
     */
    private Toast toast = null;

    private AudioCacheApi pendingConnection;

    /**
     * These flags gate both the context-menu entries and their handlers. With the values declared
     * here, a row's menu offers track info and share, and the ringtone, notification and alarm
     * entries stay hidden.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareMenuVisible = true;
    /**
     * Whether the options menu keeps its refresh item; set whenever the list is expandable and
     * kept in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Toolbar colours; the starting values hold until applyThemeColors finds a toolbar theme or
     * onToolbarSwatchReady supplies an accent.
     */
    private int toolbarColor;
    private int toolbarAccentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
     * found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Metadata stuff
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Row whose information is being fetched. It is parcelled on save, and a non-null value after
     * restore tells onCreate that a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI compared by isHtmlChanged; when a live stream's URI equals it, no download runs
     * and only the title is shown. Declared volatile so a value written on another thread is seen
     * here.
     */
    volatile String lastBadHtml;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra; -1 means no row was
     * requested.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh item is only known after onCreateOptionsMenu; until then startProgressWhenReady
     * records that its progress view must be expanded once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229539_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettings. If writing is now allowed, the remembered sound request resumes with
     * the storage-permission step; if not, the pending pair is cleared so a later grant cannot
     * replay it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Both must be set; -1 in either means the request was already consumed or
                // abandoned.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar and indicator buttons by view id. Play, pause and stop need a
     * bound service and are sent as startService intents using the service's own action strings.
     * Previous and next go to the service only while it is playing this playlist; otherwise they
     * just move the local cursor and redraw the list.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent goes out, so the
                    // track index in the intent refers to this list; with no playlist the index
                    // defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio229539.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio229539.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio229539.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true only when the service holds a list matching this one,
                // so skipping never redirects a different list the service is playing.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Radio229539.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Only the local cursor moves; nothing starts playing, and the adapter redraw
                    // shows the new current row.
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Radio229539.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other value,
                // SHUFFLE included, becomes SEQUENTIAL. The message is shown as a toast by
                // setPlaylistMode.
                PlayOrder mode = getPlaylistMode();

                if (mode == PlayOrder.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(PlayOrder.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(PlayOrder.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap turns on single-track repeat.
                RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle context menu selections.
     *
     * @param item the item selected
     *
     * @return true if handled
     */
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds each entry with the row position as the item id and the
        // action as the group id, so which is the row and the group selects the action.
        int which = item.getItemId();

        if (which != -1) {
            int group = item.getGroupId();

            switch(group) {
                // set as ringtone
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a system sound needs write-settings. When it is already granted
                        // the flow goes straight to the storage-permission step in
                        // setSoundWithPermission; otherwise the user is first sent to the settings
                        // screen and the request resumes in onActivityResult with the same type
                        // and row.
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(1, which);
                        } else {
                            requestWriteSettings(1, which);
                        }

                        return true;
                    }
                    break;

                // set as notification sound
                case 2:
                    if (notificationAllowed) {
                        // Same two-step flow as the ringtone case, with request type 2.
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(2, which);
                        } else {
                            requestWriteSettings(2, which);
                        }

                        return true;
                    }
                    break;

                // set as alarm sound
                case 3:
                    if (alarmAllowed) {
                        // Same two-step flow, with request type 3.
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(3, which);
                        } else {
                            requestWriteSettings(3, which);
                        }

                        return true;
                    }
                    break;

                // share
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        int errorId = 0;

                        // The share text comes from the row's metadata through buildListeningText;
                        // a missing playlist or row produces an error toast and no chooser.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(which);

                            if (track != null) {
                                String text = buildListeningText(track);

                                // if there is no text to use, refer just to the station
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, appNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // track info
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);

                        if (track != null) {
                            track.type.isLiveStream();
                            // Remembers the row and opens dialog 3; its onPrepareDialog starts the
                            // lookup for pendingItem and later hands the result to showTrackInfo.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // download and play
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);

                        // Only downloadable, non-live tracks qualify; live streams have no file to
                        // fetch.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // because without update flags a PendingIntent matching an existing
                            // one keeps the older extras, which would replay the wrong track.
                            int audioRequestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String trackTitle = track.title;

                            // The play intent replayed after the download names the track by
                            // index, uses player type 3 like every other play request here, and
                            // adds the playlist id, the manager's action prefix and the title when
                            // there is one.
                            Intent serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", which);
                            serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);

                            if (pl != null) {
                                serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", pl.id);
                            }

                            serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio229539_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", trackTitle);
                            }

                            // A load intent for the saved playlist file travels inside the play
                            // intent as a PendingIntent, so the list can be reloaded when the
                            // download finishes.
                            Intent listIntent = Radio229539_PlaylistManager.createLoadIntent(this,
                                    "Radio229539_playlist.json");
                            int listRequestCode = RequestCodes.next();
                            PendingIntent playlistIntent = PendingIntent.getService(this, listRequestCode, listIntent, 0);
                            serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                            PendingIntent audioIntent = PendingIntent.getService(this, audioRequestCode, serviceIntent, 0);

                            if (audioIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent to AudioCacheService carries the
                                // same URI, autoplay flag and PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, audioIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", audioIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                // getService yielded no PendingIntent; the user is told and the
                                // selection still counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // download
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Download without autoplay: the bound service is called directly, or
                            // the DOWNLOAD intent carries AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(which);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;

                // play
                case 14:
                // Both play groups start the chosen row through playTrack.
                case 15:
                    playTrack(which);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // pause
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; for any other row the case breaks to the shared
                    // return true.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Radio229539.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                // stop
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Radio229539.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                // restart from the beginning
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        // For the row now playing, playback stops and its saved progress is reset
                        // to 0; for any other row only the saved progress is reset, which needs
                        // the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(which), 0);
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(which), 0);
                            updated = true;
                        }

                        if (updated) {
                            // update the UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            // The adapter redraw shows the reset progress.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // delete the downloaded file
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);

                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected(item);
            }

            // Every listed group that breaks out of the switch lands here, so a disallowed or
            // incomplete action still reports the selection as handled.
            return true;

        } else {
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * layout manager is attached before any playlist refresh scrolls it, and saved state is read
     * before deciding how the playlist is obtained.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio229539_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The radio control bar layout is inflated into the music_controls stub; an inflation
            // that yields no view hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Buttons are found only once; this activity is each button's click listener and
            // onClick dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            // Resolved once per instance; the -1 check keeps an already resolved value.
            appNameRes = StationNames.getNameResId(this);
        }

        boolean readyToRequestTrackInfo = false;

        // restore the saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the one written in onSaveInstanceState, including the
            // spelling LastBad7Html; renaming one side silently drops that value on restore.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                // A saved pendingItem means the lookup had not finished, which also forces the
                // zero max age below.
                readyToRequestTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Restores the control-bar title without waiting for the service.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for an autoplay notification
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // A launch from a widget or notification may name a row to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay on start only for a fresh launch with no saved state that did not come from a
        // notification; recreation or opening from the playback notification leaves playback
        // alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : false;

        // if we're not loading or expanding the playlist
        if (!Radio229539_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229539_track_types, R.array.Radio229539_track_files);

            // Expandable lists go through the manager service asynchronously; the result arrives
            // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                // we may have a saved playlist to load
                needRefreshAction = true;

                // load the playlist (and expand it if is older than 24hrs)
                long maxAgeMillis = 86400000L;

                // While a track-info dialog is open or a lookup was pending, the max age passed to
                // the manager drops from 86400000 ms (24 hours) to zero.
                if (showingTrackInfo || readyToRequestTrackInfo) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);

            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the saved play order, repeat OFF and the class name as its id, then shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio229539/radio_playlist_790467_340820_229539";

                expander = expander.addTracks(this, R.array.Radio229539_track_files,
                        R.array.Radio229539_track_titles,
                        R.array.Radio229539_track_descriptions,
                        R.array.Radio229539_track_types);

                expander.source = PlaylistSource.AUTOMATIC;
                expander.playOrder = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();

                // expand the playlist from the resources
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // we're loading or expanding
            if (savedInstanceState == null) {
                // A manager job is already running. On a fresh start the flags are computed here;
                // after recreation the restored values stand, and the job's broadcast will deliver
                // the list.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229539_track_types, R.array.Radio229539_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio229539_PlaylistManager.isExpanding(this)) {
                // Starts the refresh spinner now, or defers it until the menu exists.
                updateRefreshMenuItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows track information, id 3 is the progress dialog shown while it is
     * fetched. Both are built once and refilled in onPrepareDialog on every showDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Radio229539.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // rebuilt after a recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and forgets the row. removeDialog
                        // drops the managed dialog, so the next showDialog(3) builds it again and
                        // onPrepareDialog starts a fresh lookup; nothing is removed when no task
                        // exists.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar when visible; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            // Clearing the field means updateRefreshMenuItem and stopRefreshAnimation only toggle
            // startProgressWhenReady from then on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        // Reloads the content ad once the superclass signals delayed ad loading.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    protected void onDestroy() {
        // Cancels a lookup still in flight so it cannot touch this activity after destruction; the
        // service reference is dropped, while unbinding was already done in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns there after the expanded
                // list arrives; expandPlaylist also starts the refresh spinner.
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // if there's something playing, name it
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0
                            && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // check the playlist
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // if there is no text to use, refer just to the station
                if (text.length() == 0) {
                    // Empty text falls back to the station name resolved from appNameRes.
                    text = getString(R.string.listening_to, StationNames.getName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items persist the order without a toast and leave handled false, so
                // the superclass also sees them.
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop needs a bound service but always counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio229539.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the first fully visible row and the playlist's playback state and current index to
     * this activity's preferences.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, so the views reflect the current fields even when
     * the dialog object is reused.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            // track info
            case 2:
                // Nothing to fill unless the info is meant to be shown and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (v != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    v.setText(title);
                }

                // Each optional field has a heading, a divider line and a text view that are shown
                // or hidden together. showTrackInfo sets artist, album and year to empty strings,
                // so after its lookups those three sections stay hidden.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // now reposition the scrollview
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                break;

            // getting track info
            case 3:
                // Starts the lookup for pendingItem. Each branch either runs a task that reports
                // back later or posts a runnable, and the matching task is kept in pendingTask so
                // cancel and onDestroy can stop it.
                AudioItem trackserver = pendingItem;

                // With nothing to look up, the progress dialog is closed and a toast says so.
                if (trackserver == null) {
                    // With no row to look up, an error toast is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToast(this));
                    }

                    return;
                }

                // Live streams are queried by downloading from their URI; files go through asset
                // or remote metadata readers.
                if (trackserver.type.isLiveStream()) {
                    // isHtmlChanged is false when the URI is null or equals lastBadHtml; then no
                    // download runs and showTrackInfo gets an empty LoadResult, which yields a
                    // title-only dialog.
                    if (isHtmlChanged(trackserver.uri)) {
                        pendingItem = trackserver;
                        final AudioItem audioItem = trackserver;

                        Downloader.ResultListener listener = new TrackResultListener(this, audioItem);

                        Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;
                        downloader.execute(new String[] { trackserver.uri });
                    } else {
                        showTrackInfo(trackserver, LoadResult.empty());
                    }
                } else {
                    pendingItem = trackserver;
                    final AudioItem audioItem = trackserver;
                    TrackInfoListener listener = new TrackInfoLoadListener(this, audioItem);

                    // Bundled assets are opened locally; anything else goes to RemoteMetadataTask
                    // with the URI.
                    if (trackserver.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String assetUri = trackserver.uri;
                            String folder = playlist.folder;

                            // A non-empty playlist folder prefixes the asset path, e.g. folder f
                            // and URI a.mp3 open f/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetUri);

                            assetTask.execute(new AssetFileDescriptor[] { afd });
                            // Returning here skips the failure cleanup below; the task now owns
                            // the descriptor.
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // openFd failed: the pending state is cleared and a runnable that shows
                        // unknown track info is posted.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowUnknownTrackInfo(this, audioItem));
                        }
                    } else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { trackserver.uri });
                    }
                }

                break;
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission passed when asking for
     * storage access; a grant sets the remembered row as that sound. The pending pair is cleared
     * afterwards whatever the outcome, including for other codes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty results array means the request was interrupted and is treated as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();

        // Only expandable lists consult the manager; the saved status picks between expanding
        // again and loading the saved file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio229539_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // the playlist was saved; now load it (and expand it if it is older than 24hrs)
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys pair one to one with the reads in onCreate. pendingItem is written only when present,
     * so a restored null means no lookup was in flight.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view; when the dialog is not showing, the
        // last stored value is written instead.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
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

    protected void onStart() {
        super.onStart();
        // Reread on every start so a preference change made elsewhere applies when returning.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // set up our receiver so we can tell which song is playing
        if (audioReceiver == null) {
            // One receiver handles all five playback broadcasts; AudioServiceReceiver ignores them
            // unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // set up our receiver so we can find out when our ringtone has been set
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService for the sound-setting flow.
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // receiver for playlist
        if (playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns early until the service is bound; the connection callback calls it again.
        refreshPlaybackState();
    }

    protected void onStop() {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding, which avoids two
        // writers on the same file.
        if (playlistExpandable && !Radio229539_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // terminate the cache sync task
        if (cacheSyncTask != null) {
            // Cancelled so the task does not keep updating the list after the activity stops;
            // onPostExecute checks isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            // Unbinding pairs with the bind in onStart; both flags are cleared so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and found again after restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any deferred start.
        stopRefreshAnimation();
    }

    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour arrived; the control bar background is left as is, and the
        // accent still goes to applyThemeColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // The superclass decides navigation; the helper checks reachability under the material
        // key.
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Adopts the playlist published by the manager through getLoadedPlaylist, reapplies the
         * saved repeat and play order, and reconciles it with the service.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameList;

            if ("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isSameList = false;

                if (audioService != null) {
                    // Computed before the field is replaced, so it compares the service's list
                    // with the old one; true when the service has no list or its list matches.
                    isSameList = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }

                // The saved preferences win over whatever order and repeat the file held.
                RepeatMode repeatMode = getSavedRepeatMode();
                PlayOrder playMode = getPlaylistMode();
                Playlist pl = Radio229539_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;

                    // music controls may have been bound before the playlist has loaded;
                    // see if we need to tell the audio service what our new playlist is
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the adopted list back to the file at once.
                    savePlaylistToFile();

                    // isSameList can only be true with a bound service, since it stays false when
                    // audioService is null.
                    if (isSameList) {
                        // make sure the audio service doesn't send us a new playlist now
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    // A paused playback of this list resumes the blinking time display.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }

            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // this only gets called after trying to load the list
                expandPlaylist();

            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if we're playing the list, we may need to sync up the audio service
                isSameList = false;

                // Same comparison as for a loaded list, taken before the field is replaced.
                if (audioService != null) {
                    isSameList = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                PlayOrder playMode = getPlaylistMode();
                Playlist pl = Radio229539_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    // playlist has been expanded and saved
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;

                    // music controls may have been bound before the playlist has loaded;
                    // see if we need to tell the audio service what our new playlist is
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    // make sure the audio service doesn't send us a new playlist now
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion finished, so the refresh spinner stops whether or not a list
                // arrived.
                stopRefreshAnimation();
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be an exact PlaylistStatus constant name, as Enum.valueOf
                // requires; only an expansion error stops the spinner.
                String status = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus audioStatus = PlaylistStatus.valueOf(status);

                    switch (audioStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService; ties the activity's playlist to the service's and makes the
     * one-time autoplay decision.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance from the binder; serviceBound turns true only here.
            audioService = (AudioService)((ServiceBinder) binder).service.get();
            serviceBound = true;

            // refresh the UI
            refreshPlaybackState();

            // A paused service playing this list restarts the blinking time display.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // The service's matching copy replaces the local one so its current index and
                    // state reflect real playback, and the adapter is pointed at the same object.
                    if (playlist.matches(serviceList)) {
                        // use the service's copy of our playlist
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list or an empty list receives this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay may start only when nothing plays: the service is stopped, or paused on
                // a different list. E.g. paused on this list gives false, and the paused track is
                // not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A requested row wins over autoplay-on-start; either request is used once and
                // cleared even when playback was not started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; the audioService reference and serviceBindRequested
            // are left as they are.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from its binder, selects the audio_cache.dat file, then
            // merges this station's cache file into it.
            cacheService = (AudioCacheService)((ServiceBinder) binder).service.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio229539_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clears both the bound flag and pendingConnection.
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        // Each tick flips the time view. With blinkOn starting false, the first tick hides the
        // view and sets blinkOn to true, and the next shows it again.
        public void run() {
            // if the current time view is visible, toggle its visibility
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Phase of the blink; see the runnable above.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the UI thread, so runnables posted to it
     * can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and current time while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and time from the service position and reposts itself every 1000 ms
        // while the service is playing; once playback stops the chain ends until
        // refreshPlaybackState posts it again.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // -1 means no position is known; the time then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // schedule our next update with this player
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int curpos = audioService.getPosition();

                    if (curpos != -1) {
                        setCurrentTime(TimeFormatter.format(curpos));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // schedule our next update
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the time view on first use and caches it; nothing happens if the layout has none.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The SAVE intent names only the file, so the playlist object itself is handed over through
     * the manager's static setLoadedPlaylist before the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveFileIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.action.SAVE", null,
                this, Radio229539_PlaylistManager.class);
        saveFileIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229539_playlist.json");
        Radio229539_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveFileIntent);
    }

    /**
     * Asks the manager to load the saved file; the max age goes with it, and the answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.action.LOAD", null, this, Radio229539_PlaylistManager.class);
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229539_playlist.json");
        loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Starts a background expansion. A playlist with the path, order, repeat mode and id, built
     * without tracks, is published through setLoadedPlaylist; the intent passes the four resource
     * array ids and asks for a save afterwards. PLAYLIST_EXPANDED then delivers the result, and
     * the spinner starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229539.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229539_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio229539/radio_playlist_790467_340820_229539";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio229539_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229539_track_files);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229539_track_titles);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229539_track_descriptions);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229539_track_types);
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229539_playlist.json");
        expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenuItem();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listeners;
        // later refreshes only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229539);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaylistPosition, defaulting to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // check for autoplay (the user may have come in from a widget)
        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as on service connect: a requested row plays only when the service is stopped,
        // or paused on another list, since the and-test binds tighter than the or.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;

        } else {
            // Without a pending request or a fresh-start autoplay there is nothing more to do.
            if (!autoPlayOnStart) {
                return;
            }

            boolean sameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(0);
            }
        }

        // Autoplay on start is used once, whether or not playback began.
        autoPlayOnStart = false;
    }

    private SharedPreferences getAppPreferences() {
        // Named preferences file, separate from the activity-private file used for the scroll
        // position.
        return this.getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing value gives OFF; a stored value must be an exact RepeatMode name, as setRepeatMode
     * writes it with name().
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        String value = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return value != null ? RepeatMode.valueOf(value) : RepeatMode.OFF;
    }

    /**
     * Order of precedence: saved preference, then the local playlist's order, then the service's,
     * then SEQUENTIAL. When a playlist exists its order is returned even if it is null.
     */
    private PlayOrder getPlaylistMode() {
        SharedPreferences preferences = getAppPreferences();
        String value = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        PlayOrder mode = value != null ? PlayOrder.valueOf(value) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }

            if (audioService != null) {
                return audioService.getPlayOrder();
            }

            mode = PlayOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Writes the order to the local list and to the service's list when they differ, then persists
     * its name. commit is synchronous, so the value is on disk before the toast.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.playOrder = mode;
        }

        // persist the setting
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                String prefPlayOrderValue = mode.name();
                editor.putString("PLAYLIST_MODE", prefPlayOrderValue);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its setter, the local list through its field; the mode name is
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // persist the setting
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                String prefRepeatModeValue = mode.name();
                editor.putString("REPEAT_MODE", prefRepeatModeValue);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playlistPrefs != null) {
                SharedPreferences.Editor editor = playlistPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Hands pl to the service. When the service's list is a different object that still matches
     * pl, pl's current index is first moved to the track the service is actually playing, and it
     * takes the service's playback state.
     */
    private void syncPlaylist(Playlist pl) {
        // see if we need to tell the audio service what our new playlist is
        if (audioService != null && pl != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.ensureLoaded();

                // Identical lists need no index fix; the state is still copied below.
                if (!serviceList.isEqualTo(playlist)) {
                    // A non-matching service list is left alone and pl is not handed over.
                    if (!serviceList.matches(pl)) {
                        return;
                    }

                    int currentTrack = serviceList.getCurrentIndex();

                    // see if the service audio doesn't match the current track in the service's list
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceAudio = audioService.getCurrentItem();

                        if (serviceAudio != null) {
                            // see if we can find it in the new list
                            currentTrack = pl.indexOf(serviceAudio);

                            if (currentTrack == -1) {
                                // try the audio url
                                currentTrack = pl.indexOfUri(serviceAudio.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index that was not found (-1) leaves pl's current index unchanged.
                    if (pl.isValidIndex(currentTrack)) {
                        pl.setCurrentIndex(currentTrack);
                    }
                }

                pl.playbackState = audioService.getState();
            }

            // make sure the audio service doesn't send us a new playlist now
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the type and appends _event, giving radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only with a cache service and a non-empty file name whose cached path exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's per-URI records with the playlist and with what the service
     * is playing, in the background; onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio229539 activity;

        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // Both network checks are taken once per run. wifiAllowed is part of every
                // file-present test below, so without it pinned items lose their flag and
                // downloaded items drop to NONE.
                boolean wifiAllowed = NetworkState.isWifi();
                boolean queueAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSameList = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem serviceItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();

                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            CacheItem ci = null;

                            if (activity.cacheService.containsItem(uri)) {
                                ci = activity.cacheService.getItem(uri);

                                // A pinned item whose file is missing, or tested without
                                // wifiAllowed, loses its pin.
                                if (ci.pinned) {
                                    boolean isCached = wifiAllowed && activity.isCachedFilePresent(ci.fileName);

                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item with its file present becomes
                                    // pinned; without the file it returns to NONE.
                                    boolean isCached = wifiAllowed && activity.isCachedFilePresent(ci.fileName);

                                    if (isCached) {
                                        activity.cacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService
                                                .setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // Queued items start downloading once downloads are allowed,
                                // unless they are live or not downloadable.
                                if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // if we're connected, enqueue a download of this file
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING) {
                                    // A row marked playing or streaming that the service is not
                                    // playing is reset to STOPPED.
                                    if (!isSameList || !isServiceItem) {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING, or PAUSED;
                            // a stopped service changes nothing here.
                            if (isSameList && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState cacheState = activity.audioService.isStreaming() ? CacheState.STREAMING
                                            : CacheState.PLAYING;
                                    activity.cacheService.setItemState(uri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded records are reconciled;
                    // play states are not touched.
                    int n = playlist.size();

                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            CacheItem ci = null;

                            if (activity.cacheService.containsItem(uri)) {
                                ci = activity.cacheService.getItem(uri);
                                if (ci.pinned) {
                                    boolean isCached = wifiAllowed && activity.isCachedFilePresent(ci.fileName);

                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    boolean isCached = wifiAllowed && activity.isCachedFilePresent(ci.fileName);

                                    if (isCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService
                                                .setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        protected void onPostExecute(Boolean changed) {
            // A cancelled task must not touch the adapter, since onStop cancels it while the
            // activity is going away.
            if (isCancelled()) {
                return;
            }

            // if anything changed, update the list
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
        }

    }

    /**
     * @param track the item we want to describe
     * @return the "listening to" text to send to the recipient
     */
    private String buildListeningText(AudioItem track) {
        // Builds the share sentence from a track's metadata and formats it into the listening_to
        // string.
        String message = "";

        if (track != null) {
            boolean isStream = track.isUrl();
            String title = track.title;

            if (title == null || title.length() == 0) {
                // without a title, fall back to the track's URI
                if (track.uri != null && track.uri.length() > 0) {
                    message = track.uri;
                }
            } else {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Metadata is appended in parentheses in the order album, artist, year, comma
                // separated. E.g. title A, album B, artist C gives A (B, C); title A with only
                // year Y gives A (Y).
                if (!hasAlbum && !hasArtist && !hasYear) {
                    message = title;
                } else {
                    message = title + " (";

                    if (hasAlbum) {
                        message += album;

                        if (hasArtist) {
                            message += ", " + artist;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                // append the track's URI when it may be shared
                if (isStream) {
                    // A URL track's URI follows a space, e.g. A (B, C) plus its URI. A track with
                    // no title yields only its URI, without this step.
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += track.uri;
                }
            }
        }

        // Even an empty message is formatted into listening_to.
        return getString(R.string.listening_to, message);
    }

    /**
     * Called when a lookup ends. It clears the pending task and row at once, then on the UI thread
     * closes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem track, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog.
                    removeDialog(3);

                    String info = "";
                    String desc = "";

                    // Compared by identity with LoadResult.empty(); that object, like a null
                    // result, gives a title-only dialog.
                    if (result != null && result != LoadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        String metadata = result.getSongTitle();

                        // With a song title the description stacks them, e.g. track T and song S
                        // give T, a blank line, then S.
                        if (metadata.length() > 0) {
                            desc = track.title + eol + eol + result.getSongTitle();
                        } else {
                            desc = track.title;
                        }

                        // Nonzero status reads as online; listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        info = getString(result.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        info += eol;
                        info += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        info += eol;
                        info += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        info += eol;
                        info += getString(R.string.metadata_max_listeners, result.maxListeners);
                        info += eol;
                        info += getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        desc = track.title;
                    }

                    // The server text goes into the shoutcast section; artist, album and year are
                    // cleared, and the scroll starts at the top.
                    trackInfoTitle = desc;
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view instead of returning
                    // early.
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(track.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; a null lastBadHtml makes every non-null
     * URI count as changed.
     */
    private boolean isHtmlChanged(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view to show progress; without the menu yet, it records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and always clears the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Rows outside the list get no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem track = playlist.getItem(position);

        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered for every existing row; the other entries depend on the allow
            // flags.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check setSound applies.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the text as statusText even when no title view exists, so it can be saved and
     * restored.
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
     * Moves the local cursor to the row, then asks the service to play it. The row is read from
     * the adapter, so nothing plays while the adapter is missing or has no item there.
     */
    private void playTrack(int index) {
        int trackIndex = index;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
        AudioItem onPlay = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (onPlay == null) {
            return;
        }

        // start the Service with an action telling it to play
        if (audioService != null) {
            // set the Playlist on the audio service
            audioService.setPlaylist(playlist);
            // Player type 3 and autoplay off go to the service before the intent, matching the
            // other play paths.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
            // The index refers to the playlist just set on the service.
            startService(playIntent);

            // the track title view is looked up again on the next update
            trackTitleView = null;

            // bind to the service if needed
            if (!serviceBound) {
                // Without a binding, the play intent also serves as the bind intent; once bound,
                // the UI is refreshed from the service at once.
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Receive Intents from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts from the service; every action is ignored unless the
            // service is playing this playlist.
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                // update the UI based on the audio player state
                String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact PlaybackState name, as Enum.valueOf requires.
                PlaybackState audioState = PlaybackState.valueOf(state);

                switch (audioState) {
                    // Preparing shows the new title, the pause button and a steady 0:00 time with
                    // the seek bar at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows play, stops blinking, and clears
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing restarts the progress updates through refreshPlaybackState and stops
                    // any blinking.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseVisibility(true);

                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the time display blinking.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows the position carried by the broadcast, defaulting to 0 when the
                // extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. For a stopped service, any other text is blanked
                // unless the title already reads no_track, which keeps a stopped bar empty instead
                // of naming the last track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");

                if (error != null) {
                    // Service errors are shown in the title line.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receive Intents from the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the title, time, progress updates and play/pause buttons in line with the service; it
     * does nothing unless the service is playing this playlist.
     */
    private void refreshPlaybackState() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is set only when the title view is not yet cached, e.g. after onStop or
            // playTrack cleared it.
            if (trackTitleView == null) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            int time = audioService.getPosition();

            if (time != -1) {
                setCurrentTime(TimeFormatter.format(time));
            } else {
                setCurrentTime("0:00");
            }

            // Starts the once-a-second progress updates while playing.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * The gate used by most playback UI updates: a bound service, a local list, and a service list
     * that matches it.
     */
    private boolean isPlayingPlaylist() {
        // this is a playlist activity
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * -1 derives the accent from the toolbar theme's text colour; any other value is used as
     * given. The accent then colours the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(int accentColor) {
        // set the playback action colors in the controls toolbar
        if (accentColor == -1) {
            int rtp = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (rtp != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, rtp));
                toolbarAccentColor = accentColor;
            }
        } else {
            toolbarAccentColor = accentColor;
        }

        // this is the toolbar override for icons and controls
        tintColor = toolbarAccentColor;

        // tintColor defaults to the accent and is recomputed from the theme's colour when a
        // toolbar theme exists.
        int rtp = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (rtp != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, rtp), toolbarAccentColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);

        if (view != null) {
            view.setTextColor(toolbarAccentColor);
        }

        view = (TextView) findViewById(R.id.time_current);

        if (view != null) {
            view.setTextColor(toolbarAccentColor);
        }

        icon = (ImageView) findViewById(R.id.stop);

        if (icon != null) {
            icon.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the request, then explains why write-settings is needed. OK opens the system screen
     * for this package with request code 50, handled in onActivityResult; cancel, back or any
     * other button clears the pending pair.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, clickHandler, cancelHandler);
    }

    /**
     * Second step of the sound flow. Without storage permission it asks for it, using the sound
     * type as request code so onRequestPermissionsResult knows which sound to set; with permission
     * it sets the sound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a dialog explains first and its OK button
            // starts the request; otherwise the request starts directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // still equal to requestType unless another request replaced it.
                                ActivityCompat.requestPermissions(Radio229539.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, clickHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Types 1 to 3 map to the ringtone, notification and alarm sound types; any other
            // value does nothing.
            switch (requestType) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure shows a toast; on success SetRingtoneService receives
     * the item, the playlist folder and the sound type.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                // Live streams have no file to install as a sound.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                boolean hasTelephony = hasTelephony();

                // Only the ringtone needs telephony; notification and alarm sounds are allowed
                // without it.
                if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device counts as having telephony unless its phone type is NONE; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument; cancel,
     * such as back, goes to the separate cancel handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; every other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String soundTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Define a receiver for cache service intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }
}
