/*
 * Runs a radio screen that shows a track list, mirrors the state of a bound AudioService and
 * forwards every transport request to that service as an intent. The shared playlist field is
 * filled in one of two ways: it is built directly from track resource arrays, or it comes from
 * Radio229550_PlaylistManager, whose load, expand and save results return as local broadcasts.
 * Those broadcasts replace the field, push it to the service and rebuild the list. The service is
 * bound in onStart and unbound in onStop, and the receivers are registered and unregistered in the
 * same two methods. Service broadcasts drive the play/pause buttons, the time text and a blinking
 * paused indicator. Long-press actions set sounds after permission checks, share a track, fetch
 * track details into a dialog, or hand downloads to AudioCacheService.
 */
package com.fennenix.muzica.populara.romaneasca;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Acts as the listener for the transport buttons and for the adapter's item-click and context-menu
 * callbacks. The adapter built in refreshTrackList receives this activity three times, so row taps
 * and long presses come straight back to onItemClick and onCreateItemContextMenu.
 */
public class Radio229550 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Resource id of the station name. onCreate looks it up only while the value is still -1. It
     * is used for the share text when no track text can be built.
     */
    int appNameId = -1;
    /**
     * Static, so every instance of this screen shares one helper. It is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission
     * dialog, a permission request or the system settings screen. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row index for the pending action. Every path that completes or abandons the request
     * sets this and pendingRequestType back to -1, so a late result cannot replay it.
     */
    private int pendingRequestValue = -1;
    /**
     * Assigned in onServiceConnected and set to null in onDestroy. Because binding is
     * asynchronous, almost every use checks it for null first.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick shuffle or repeat taps replace the message on screen instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Color applied to the control icons and texts by applyToolbarColors. The initial value stays
     * in place only when neither the toolbar theme nor a swatch supplies a color.
     */
    private int themeColor = -536870913;
    private int resolvedColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested stops onStart and playTrackAt from calling bindService a second time while a
     * bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Fixed switches read by onCreateItemContextMenu and onContextItemSelected. With these values,
     * share is the only sound-or-share entry added to the long-press menu, and showOptionsMenu
     * keeps the share action pinned in the toolbar.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showOptionsMenu = true;
    /**
     * Each blinker tick applies the current value and then flips it. The time view therefore
     * alternates between visible and invisible on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no looper argument binds to the thread that creates the activity, which
     * is the main thread. Runnables posted from lookup callbacks therefore touch views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of onServiceConnected and refreshTrackList first runs with both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. On connect it refreshes the controls, reconciles the
     * screen's playlist with the service's, and runs any pending auto-play request.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder's service field gives the instance through get(). The code checks the
            // result for null before using it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled, so the time and buttons
            // are right even when no playlist has been loaded yet.
            updatePlaybackUi();
            // A session of this playlist that is already paused starts the blinking time display
            // here, because the Paused broadcast that would normally start it came before this
            // activity was listening.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Three outcomes. If the service has no playlist or an empty one, the screen's
                    // playlist is pushed to it. If it has a matching non-empty one, the screen
                    // adopts the service's object so both sides share one current index. If it has
                    // a different non-empty one, nothing changes, so the other playlist keeps
                    // playing.
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter may already hold the screen's old playlist object, so it
                            // is pointed at the adopted service playlist to keep row highlighting
                            // in step.
                            AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit AutoPlayTrack from the launch intent wins over autoPlayPending.
                    // Both are cleared after use so a later reconnect does not start playback
                    // again. As in refreshTrackList, playback starts only when the service is
                    // stopped, or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            if (canAutoPlay) {
                                playTrackAt(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset here, and audioService keeps its value. Code that tests
            // audioService rather than serviceBound still sees the old reference.
            serviceBound = false;
        }
    };
    /**
     * True while track-info dialog 2 is meant to be open. It is saved as ShowingTrackInfo, and
     * after recreation it makes onCreate load the playlist with a max age of 0. It is cleared by
     * the dialog's OK button and by cancelling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it only while the dialog is
     * open, and onPrepareDialog restores it after layout. It is reset to 0 for each newly fetched
     * info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, filled by setTrackInfo and carried through recreation under the
     * TrackInfo keys. setTrackInfo sets artist, album and year to empty strings, so
     * onPrepareDialog hides those three rows for fresh lookups.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Local broadcasts stay inside this process. The manager is fetched in onCreate, before
     * onStart registers the three receivers against it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this background sync and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Track whose details are being fetched. It is saved as GettingTrackInfo so a recreated
     * activity knows a lookup was running. It is cleared when the result arrives or when the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo drops it once a result is delivered.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream uri that hasNewHtml compares against. A live stream with this uri is not fetched
     * again. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText so the title survives
     * recreation. The Stopped state and NOW_PLAYING_TEXT_CHANGED handling compare it with the
     * no-track string.
     */
    private String statusText;
    /**
     * Connection for the cache service. On connect it stores the instance, makes audio_cache.dat
     * the current file and merges in entries from this screen's own cache file. On disconnect it
     * clears the bound flag and any pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio229550_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Set when the framework asks to retain state across a configuration change, and reset in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * The screen's playlist. It is set by onCreate's direct build, by playlist-manager broadcasts,
     * or by adopting the service's object in onServiceConnected. It can stay null until a load
     * finishes, so callers check it.
     */
    private Playlist playlist;
    /**
     * True only for a fresh launch that did not come from a notification. It starts track 0 once
     * both the playlist and the service are available, unless an explicit AutoPlayTrack index
     * takes precedence.
     */
    private boolean autoPlayPending;
    private AudioCacheApi pendingLoader;
    /**
     * Each tick toggles timeView. Blinking is started while playback is paused. stopBlinking also
     * forces the view visible, so stopping mid-blink never leaves the time hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position. It re-posts itself 1000 ms
     * later only while the service reports that it is playing, so pausing or stopping ends the
     * loop with no explicit cancel. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // The time text is only formatted for real positions. -1 shows 0:00, while the raw
                // value still goes to the seek bar.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The delay is posted on whichever view is present: the seek bar if there is
                    // one, otherwise the time view.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int screenRotation = -1;
    /**
     * Whether the tracks must be expanded through the playlist manager. It decides between loading
     * and building in onCreate, saving in onStop and reloading in onRestart, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, whose expanded action view indicates a refresh in progress. It is
     * null before the menu exists or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can expand
     * the action later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Control views are looked up lazily on first use. onStop clears seekBar and trackTitleView so
     * they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    /**
     * Builds the key radio_event by lower-casing the prefix and appending _event.
     */
    private static String getEventName() {
        return "radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds a share line for one item. With title T, album A, no artist and year Y the text is T
     * (A, Y). With only artist R it is T (R). With no extras it is just T. URL items then get a
     * space and their uri added. An item without a title falls back to its uri alone.
     */
    private String describeNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists album, artist and year in that order, separated by
                // commas, and includes only the fields that are non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else
                    if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else
                    if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.isUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Wrapping always runs, even for a null item or one with no text, so the returned string
        // is never just the bare track text.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Records the request and then checks storage write permission, where 0 means granted. If
     * permission is missing, it either shows a rationale dialog or asks directly; the request type
     * doubles as the permission request code so onRequestPermissionsResult can finish the job. If
     * permission is granted, the request type is converted to a sound type: 1 to 1, 2 to 2, 3 to
     * 4.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestValue = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The platform asks for an explanation when the user has declined before. The request
            // is then made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio229550.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestType);
                                } else {
                                    pendingRequestType = -1;
                                    pendingRequestValue = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                            }
                        });
                // Returning leaves the pending fields set until the dialog, the cancel listener or
                // the permission result clears them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setSound(index, 1);
                break;
            case 2:
                setSound(index, 2);
                break;
            case 3:
                setSound(index, 4);
                break;
            default:
                break;
        }
        // Cleared after the sound request goes out, so a later onActivityResult cannot send it a
        // second time.
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.LOAD",
                null, this, Radio229550_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229550_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a details lookup finishes. It clears the pending task and item immediately.
     * Then, on the UI thread, it drops progress dialog 3, stores the texts, resets the scroll and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instance, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title becomes the item title plus two line separators and the stream's
     * song title, or just the item title if the song title is empty. The stream block lists online
     * or offline (nonzero status means online), current and unique listeners, peak, maximum and
     * bitrate, one per line. Null, or the object returned by LoadResult.empty() (compared by
     * reference), gives the bare title and an empty block.
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        String shoutcast;
        if (info != null && info != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which separates them by the which argument. A back press
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used on API 23 and later when system settings cannot be written. OK opens the system screen
     * for this package with request code 50, and onActivityResult picks the request up again from
     * there. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestValue = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestType = -1;
                            pendingRequestValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service, carrying the current position across. Nothing happens
     * without both a service and a new list. If the service has no playlist, the new one is set
     * directly. If it has one, the new list first inherits the service's playback state.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // The index is only carried over when the service's playlist is not the screen's
                // current one.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    // A service that is on an unrelated playlist keeps it, and the method returns
                    // before setPlaylist.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // For example, if the old index is 2 and it still points at the playing item,
                    // 2 is kept. If the old index is -1 or points elsewhere, the playing item is
                    // searched for in the new list, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text, and each later
     * call changes its text and shows it again.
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
     * A color of -1 means the text color is taken from the toolbar theme. Any other value is used
     * as given. If -1 is passed and no theme exists, the previous themeColor is kept.
     * resolvedColor becomes a tint of themeColor against the theme when a theme is present.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        resolvedColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            resolvedColor = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, themeResId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's own colors with themeColor while keeping its shape.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs a chain of checks, each of which ends with a long toast on failure: external storage
     * mounted, a playlist present, a valid row, not a live stream, and telephony present for
     * ringtones. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * sound type. Its reply comes back to SetRingtoneReceiver.
     */
    private void setSound(int index, int ringtoneType) {
        // Environment reports the state string mounted when external storage is available for
        // reading and writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs a phone radio. hasTelephony also returns
                    // true when no TelephonyManager can be obtained.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names used in error toasts. Any
     * other value throws IllegalArgumentException, so callers must pass the converted sound type,
     * not request type 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Builds a playlist shell with this screen's id, path, saved play order and repeat off, but
     * adds no tracks to it, unlike onCreate's direct build. It publishes the shell as the
     * manager's current playlist and sends an EXPAND intent carrying the four track resource
     * arrays, with saving requested afterwards. The refresh progress then stays visible until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229550_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229550_track_files);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229550_track_titles);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229550_track_descriptions);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229550_track_types);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio229550/radio_playlist_790467_340820_229550";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist managerPlaylist = expander.build();
        Radio229550_PlaylistManager.setCurrentPlaylist(managerPlaylist);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229550_playlist.json");
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, the progress is deferred through startProgressWhenReady.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * restores the list scroll from the listIndex preference (default 0). Then it handles any
     * pending auto-play with the same rules as onServiceConnected, but only when both the playlist
     * and the service exist. Otherwise the request waits.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio229550));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // These are this activity's own preferences, written by savePlaybackPosition, not the
        // shared player file.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // For example, a stopped service starts the requested track. A service paused on
                // another playlist starts it too. A service paused on this playlist is left
                // paused, and the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // Returning skips the reset below. It has no effect here because
                    // autoPlayPending is already false.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file, separate from getPreferences, holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the screen playlist's order (returned as
     * is, even if null), then the service's order, then SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaybackOrder() {
        Playlist.PlayOrder order = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String savedOrder = prefs.getString("PLAYLIST_MODE", null);
            if (savedOrder != null) {
                // valueOf throws IllegalArgumentException if the saved name is not a PlayOrder
                // constant.
                order = Playlist.PlayOrder.valueOf(savedOrder);
            }
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            }
        }
        return (order != null ? order : Playlist.PlayOrder.SEQUENTIAL);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Without a saved REPEAT_MODE the result is OFF. A saved name that is not a constant makes
        // valueOf throw.
        return (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) under listIndex, plus the
     * playlist's state name and current index. It runs from onPause and before a manual refresh,
     * and does nothing before onCreate has made the layout manager. commit writes synchronously.
     */
    private void savePlaybackPosition() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when the service and the playlist both exist and the service's playlist matches
     * the screen's. Every UI update driven by service broadcasts goes through this check.
     */
    private boolean isPlayingPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Forces the time view visible after stopping, so a blink that stops mid-cycle never leaves
     * the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar lazily if it has not been cached yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means there is
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks a playlist refresh as running. The deferral flag is saved in the bundle, so a
     * recreated menu can still show progress.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; show the progress once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action and cancels any deferred expansion, so a menu created later
     * shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the screen's playlist to the manager and asks it to save under the JSON name.
     * onStop calls this for expandable playlists unless a save or expansion is already running. A
     * LOADED broadcast also calls it after adopting the loaded list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.action.SAVE",
                null, this, Radio229550_PlaylistManager.class);
        intent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME",
                "Radio229550_playlist.json");
        Radio229550_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other row starts playing at once.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setSound.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (R.id.play == id) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index is 0. A playlist with no current track sends -1
                // unchanged.
                int currentPos = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", currentPos);
                intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (R.id.pause == id) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (R.id.stop == id) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (R.id.prev == id) {
                        if (isPlayingPlaylist()) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Without an active session only the highlighted row moves, and
                                // nothing plays.
                                playlist.previous();
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        if (R.id.next == id) {
                            if (isPlayingPlaylist()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist == null) {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else {
                            if (R.id.indicator_shuffle == id) {
                                Playlist.PlayOrder order = getPlaybackOrder();
                                // Any order other than SEQUENTIAL, including shuffle, switches
                                // back to SEQUENTIAL.
                                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                                    setPlaybackOrder(Playlist.PlayOrder.SHUFFLE,
                                            getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaybackOrder(Playlist.PlayOrder.SEQUENTIAL,
                                            getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (R.id.indicator_repeat == id) {
                                    // A missing playlist or repeat mode counts as OFF, so the
                                    // first tap selects ONE_TRACK.
                                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null
                                            ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                                    switch (mode) {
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
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service is on this playlist. The now-playing text is fetched only while
     * trackTitleView is null, for example after playTrackAt or onStop clears it, and setTrackTitle
     * then caches the view again. While playing it posts progressUpdater 1000 ms ahead, and the
     * updater keeps itself going.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String str = audioService.getNowPlayingText();
                    setTrackTitle(str);
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // A session without a track shows 0:00.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The play and pause buttons swap visibility. Pause shows only if playing is true and the
     * service is on this playlist, so another playlist's active session still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Caches the time view on first use. Later calls reuse it until the field is cleared.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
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
     * Sets the playlist's index and then gets the item through the adapter. With an item and a
     * service it hands the playlist to the service and sends a play intent for that index. If the
     * activity is not bound yet, it binds with the same intent and the connection callback
     * refreshes the UI; otherwise it refreshes now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = (listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229550_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

        // Used without a null check, so audio_main must contain the recycler view.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getNameResId(this);
        }

        // True when a details lookup was running at save time. Like an open info dialog, it makes
        // the playlist load with max age 0.
        boolean ic_tracks_stopped = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring the item here lets showDialog(3), which the framework replays after
            // recreation, restart the lookup in onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                ic_tracks_stopped = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects and broadcasts new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that did not come from a notification.
        // Recreation and notification taps keep whatever is already playing.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // Only the flags are set here, and progress is shown for an expansion that is still
        // running.
        if (!Radio229550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio229550_track_types, R.array.Radio229550_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal open passes 86400000 ms, which is one day. With the info dialog open or
                // a lookup pending, it passes 0.
                long maxAge = (showingTrackInfo || ic_tracks_stopped) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expanding are built straight from the resource arrays and
                // shown immediately, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio229550/radio_playlist_790467_340820_229550";
                expander = expander.addTracks(this, R.array.Radio229550_track_files,
                        R.array.Radio229550_track_titles, R.array.Radio229550_track_descriptions,
                        R.array.Radio229550_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On recreation the flags restored from the bundle are kept as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio229550_track_types, R.array.Radio229550_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio229550_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 takes the color from the toolbar theme. onToolbarSwatchReady may repaint later with a
        // swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service events the screen follows. TRACK_CHANGED is received but causes no change in
            // AudioServiceReceiver.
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
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the service only if it is already connected. Otherwise onServiceConnected does the
        // same work when the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    setSoundWithPermission(pendingRequestType, pendingRequestValue);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (showOptionsMenu) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlayOrder.SHUFFLE, null);
                result = false;
                break;
            case R.id.share:
                // Share text priority: first the listening_to text built from the service's
                // now-playing text, unless it is the no-track string, with the uri added for URL
                // items. Next, the playlist's current item through describeNowPlaying. Last, the
                // station name.
                String boilerplate = "";
                AudioItem item1 = null;
                if (audioService != null && audioService.hasTrack()) {
                    String playing = audioService.getNowPlayingText();
                    if (playing != null && playing.length() > 0
                            && !playing.equals(getString(R.string.no_track))) {
                        boilerplate = getString(R.string.listening_to, playing);
                    }
                    item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrl()) {
                        if (boilerplate.length() > 0) {
                            boilerplate = boilerplate + " ";
                        }
                        boilerplate = boilerplate + item1.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            item1 = playlist.getCurrentItem();
                            boilerplate = describeNowPlaying(item1);
                        }
                    }
                }
                if (boilerplate.length() == 0) {
                    boilerplate = getString(R.string.listening_to,
                            StationNames.getName(this, appNameId));
                }
                Intent sender = new Intent(Intent.ACTION_SEND);
                sender.setType("text/plain");
                sender.putExtra(Intent.EXTRA_TEXT, boilerplate);
                startActivity(sender);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio229550_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int color) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = describeNowPlaying(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Shows the progress dialog, whose onPrepareDialog starts the lookup for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes. Matching intents with
                        // equal request codes would otherwise resolve to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String preview = audioItem.title;
                        Intent serviceIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229550_PlaylistManager.getActionPrefix());
                        if ((preview != null) && (!preview.isEmpty())) {
                            serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", preview);
                        }
                        Intent loadIntent = Radio229550_PlaylistManager.createLoadIntent(
                                this, "Radio229550_playlist.json");
                        serviceIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent with auto-play and the
                            // play PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing.
                    boolean isPlayingAtIndex = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (isPlayingAtIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingAtIndex = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (isPlayingAtIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    boolean isPlayingAtIndex = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    // For the current row, group 18 stops playback and resets its stored progress
                    // to 0. For any other row it only resets progress, and only when the cache
                    // service is bound.
                    if (isPlayingAtIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updateAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pdlg;
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling with no task running keeps the dialog instance for reuse.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pdlg;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        trackTitleView.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets it run after the new text is laid out.
                                // It only happens when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // Dialog 3 starts the lookup for pendingItem. A live stream whose uri equals
            // lastBadHtml is not fetched again and gets empty info. Assets are read from the app's
            // assets (one that cannot be opened shows its title and description), and other items
            // remotely.
            if (id == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader task = new Downloader(
                                    new Radio229550ResultListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Radio229550TrackInfoListener(this, item);
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // An asset inside a folder is opened as folder/uri; for example,
                                // folder music and uri song.mp3 opens music/song.mp3.
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio229550ResetRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is dropped
                    // and a toast says so.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio229550ToastRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Returns false for null and for the uri stored in lastBadHtml. A null lastBadHtml makes every
     * non-null uri count as new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio229550_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the order to both the screen's playlist and the service's playlist, which may be the
     * same object. It saves the order as PLAYLIST_MODE, which getPlaybackOrder reads first.
     */
    private void setPlaybackOrder(Playlist.PlayOrder order, String toastMessage) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the service through its setter and the screen playlist through its field. It saves
     * the mode as REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reconciles the cache entry of every playlist track with its file on disk and with the live
     * player. It returns whether anything changed so onPostExecute can redraw. owner must be set
     * before execute. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio229550 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] aParams) {
            boolean cacheNeedsUpdate = false;
            boolean cacheState = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // storageReady comes from isWifi and isOnline from isDownloadAllowed. When
                // storageReady is false, every file check fails.
                final boolean storageReady = NetworkState.isWifi();
                final boolean isOnline = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    final boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = (isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = owner.playlist.size();
                    cacheNeedsUpdate = false;
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.containsItem(id)) {
                                CacheItem cItem = owner.audioCacheService.getItem(id);
                                if (cItem.pinned) {
                                    // A cached entry whose file is gone is no longer cached
                                    boolean fileExists = (storageReady &&
                                            (owner.audioCacheService != null) &&
                                            (cItem.fileName != null) &&
                                            (cItem.fileName.length() > 0) &&
                                            (new File(owner.audioCacheService.getCachedPath(cItem.fileName)).exists()));
                                    if (!fileExists) {
                                        // cacheState stays false throughout, so a pinned entry
                                        // whose file is gone has its flag cleared.
                                        owner.audioCacheService.setItemFlag(id, cacheState);
                                        cacheNeedsUpdate = true;
                                    }
                                } else {
                                    // A downloaded entry has its flag set if the file exists, and
                                    // is reset to NONE if the file is gone. Either way a redraw is
                                    // requested.
                                    if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (storageReady &&
                                                (owner.audioCacheService != null) &&
                                                (cItem.fileName != null) &&
                                                (cItem.fileName.length() > 0) &&
                                                (new File(owner.audioCacheService.getCachedPath(cItem.fileName)).exists()));
                                        if (fileExists) {
                                            owner.audioCacheService.setItemFlag(id, true);
                                        } else {
                                            owner.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                        }
                                        cacheNeedsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean isCacheable = (item.isDownloadable() && (!item.type.isLiveStream()));
                                    if (isCacheable) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    // A playing or streaming entry that is not the current track is stopped
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlayingPlaylist || !isCurrent) {
                                            owner.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                            cacheNeedsUpdate = true;
                                        }
                                    }
                                }
                            }
                            // Synchronize the current track's state with the audio service
                            if (isPlayingPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheNeedsUpdate = true;
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                        cacheNeedsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Pinned entries whose files
                    // exist, and entries that are not downloaded, are skipped, so only repaired
                    // entries count as changes.
                    cacheNeedsUpdate = false;
                    final int size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            if (owner.audioCacheService.containsItem(id)) {
                                CacheItem cItem = owner.audioCacheService.getItem(id);
                                if (cItem.pinned) {
                                    boolean fileExists = (storageReady &&
                                            (owner.audioCacheService != null) &&
                                            (cItem.fileName != null) &&
                                            (cItem.fileName.length() > 0) &&
                                            (new File(owner.audioCacheService.getCachedPath(cItem.fileName)).exists()));
                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(id, cacheState);
                                } else {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = (storageReady &&
                                            (owner.audioCacheService != null) &&
                                            (cItem.fileName != null) &&
                                            (cItem.fileName.length() > 0) &&
                                            (new File(owner.audioCacheService.getCachedPath(cItem.fileName)).exists()));
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        owner.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheNeedsUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheNeedsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            if (!isCancelled()) {
                if (boolResult == true) {
                    if (owner.trackList != null) {
                        final RecyclerView.Adapter listAdapter = owner.trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on this screen's playlist. STATE_CHANGED maps
     * each state to buttons, blinking and progress and then redraws the list. POSITION_CHANGED
     * moves the seek bar and the time. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateString = intent.getStringExtra(
                        "com.fennenix.muzica.populara.romaneasca.extra.STATE");
                intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the current title is the no-track text.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives Radio229550_PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's
     * playlist with the saved repeat mode and the current play order, then pass it to the
     * service. NOT_LOADED falls back to expanding. An ERROR_EXPANDING status hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean wasPlaying = false;
                // Checked before playlist is replaced. A service with no playlist, or one matching
                // the old screen playlist, is given the new list below.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio229550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    // A loaded list is saved back at once. An expanded list is not saved here,
                    // because its request already set SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Only the LOADED path refreshes the controls and restarts blinking for a
                    // paused session.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                if ("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean wasPlaying = false;
                        if (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist))) {
                            wasPlaying = true;
                        }
                        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                        Playlist.PlayOrder playOrder = getPlaybackOrder();
                        Playlist loadedPlaylist = Radio229550_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.playOrder = playOrder;
                            applyPlaylist(playlist);
                            refreshTrackList();
                            if (wasPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        if ("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                        } else {
                            if ("com.fennenix.muzica.populara.romaneasca.Radio229550.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {
                                String statusString = intent.getStringExtra(
                                        "com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws for a status name that is not a
                                    // PlaylistStatus constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService. Both the success action and the error action are
     * accepted without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
