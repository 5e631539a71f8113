/*
 * Runs a radio screen that lists one playlist's tracks in a RecyclerView and drives playback
 * through a bound AudioService. Loading, expanding and saving the playlist go to
 * Radio229546_PlaylistManager through intents, and the answers come back as local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks the manager for a
 * saved JSON copy; PlaylistManagerReceiver then installs the result, reconciles it with the
 * service's playlist and refreshes the list. onStart binds the service and registers three
 * receivers, and onStop undoes both, so AudioServiceReceiver only updates the controls between
 * those calls. Menu actions cover ringtones behind a permission flow, sharing, cache downloads and
 * a track info dialog filled by background tasks.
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

public class Radio229546
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
   * passing the fixed key "material".
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private static boolean firstRun = true;
  /**
   * -1 marks an unset value. onCreate fills it from StationNames.getNameResId, and both share
   * fallbacks hand it to StationNames.getName to build a station text.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * With pendingItemId, remembers which ringtone request (1, 2 or 3) and which list position are
   * waiting on a permission dialog or the system write-settings screen. -1 in either means nothing
   * is pending. Each outcome of the flow resets both to -1, and onActivityResult only resumes when
   * both are set.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private String statusText;
  private Toast toast = null;
  /**
   * Set by applyColorTheme and used to tint the playback controls. contrastColor is the tint that
   * applyColorTheme derives from the toolbar theme and themeColor.
   */
  private int themeColor = -536870913;
  private int contrastColor = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected, and serviceBinding is raised just before each
   * bindService call. onStart checks both so a bind already under way is not repeated, and onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  /**
   * Each flag gates one context menu entry in onCreateItemContextMenu. The matching group in
   * onContextItemSelected checks the same flag again, so an entry only acts while its flag is set.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Flipped by the blinker runnable on every run; its value decides whether that run shows or
   * hides the current-time view.
   */
  private boolean timeBlinkState = false;
  /**
   * Created with the activity, so runnables posted here run on the activity's thread.
   * showTrackInfo and the track info fallbacks post through it, which puts their dialog work on
   * that thread even when a background task reports.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track to start, read from the launch intent extra "AutoPlayTrack"; -1 means none.
   * onServiceConnected or setupPlaylistView, whichever first has both a playlist and the service,
   * consumes it and resets it to -1, so it fires at most once.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Inflated by onCreateDialog for dialog 2. onPrepareDialog reuses it to fill the rows, and
   * onSaveInstanceState reuses it to read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Content of the track info dialog. showTrackInfo fills these fields and onPrepareDialog renders
   * them. onSaveInstanceState and onCreate carry them across recreation, so the dialog is rebuilt
   * with the same text and scroll position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose track info is being fetched and the background task fetching it. pendingItem is
   * saved under "GettingTrackInfo", and a restored value makes onCreate treat track info as being
   * restored. showTrackInfo, the progress dialog's cancel and onDestroy clear them.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Uri compared by isHtmlChanged and kept across recreation under the key "LastBad7Html". Because
   * it is volatile, a value written on another thread is visible to the UI thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays need expanding by the playlist manager. onCreate,
   * onRestart and onStop then go through load, expand and save intents instead of building the
   * playlist locally.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch that did not come from a notification. It asks for track 0 to
   * start once the playlist and the service are both present, and it is cleared after that check.
   */
  private boolean autoPlayOnLoad;
  private boolean retainingInstance;
  private AudioService audioService;
  private AudioCacheService cacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshMenuItem is the refresh entry while the options menu keeps it. refreshAnimating records
   * that stopRefreshAnimation ran before the item existed, so onCreateOptionsMenu can apply it
   * later. needRefresh decides whether the refresh entry stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  private boolean needRefresh;
  boolean showingTrackInfo;
  /**
   * The list this screen shows. When it matches the service's list it is replaced by the service's
   * own instance, so index and state changes made by either side are seen by both.
   */
  private Playlist playlist;
  private CacheSyncTask cacheSyncTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheApi pendingServiceTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Blinks the elapsed time while playback is paused. Each run shows or hides the current-time
   * view according to timeBlinkState and then flips that flag. The controller is started on Paused
   * and stopped on Preparing, Playing and Stopped, where the view is forced visible again.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    public final void run()
    {
      if (Radio229546.this.currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        if (Radio229546.this.timeBlinkState)
        {
          timeView = Radio229546.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          timeView = Radio229546.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        timeView.setVisibility(visibility);
        Radio229546.this.timeBlinkState = (!Radio229546.this.timeBlinkState);
      }
    }
  });
  /**
   * Refreshes the elapsed time once and then reposts itself 1000 ms later while the service
   * reports playing, so the loop ends by itself when playback stops or pauses. A position of -1
   * shows "0:00". It reposts through the seek bar when there is one, and otherwise through the
   * current-time view.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Radio229546.this.audioService != null)
      {
        int position = Radio229546.this.audioService.getPosition();
        if (Radio229546.this.seekBar != null)
        {
          if (position != -1)
          {
            Radio229546.this.seekBar.setProgress(position);
            Radio229546.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio229546.this.seekBar.setProgress(position);
            Radio229546.this.setCurrentTimeText("0:00");
          }
          if (Radio229546.this.audioService.isPlaying()) {
            Radio229546.this.seekBar.postDelayed(Radio229546.this.progressUpdater, 1000L);
          }
        }
        else
        {
          if (position != -1) {
            Radio229546.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Radio229546.this.setCurrentTimeText("0:00");
          }
          if (Radio229546.this.audioService.isPlaying()) {
            Radio229546.this.currentTimeView.postDelayed(Radio229546.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Receives the binding to AudioService that onStart or playTrack requested.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // Reaches the service object through the binder's service reference. It then marks the bind
      // as done and shows the current track and time before reconciling playlists.
      Radio229546.this.audioService = ((AudioService)((ServiceBinder)binder).service.get());
      Radio229546.this.serviceBound = true;
      Radio229546.this.updateNowPlaying();
      // A paused session on this playlist restarts the blinking time, which a newly created screen
      // would otherwise not show.
      if ((Radio229546.this.audioService != null) && (Radio229546.this.isPlayingCurrentPlaylist()) && (Radio229546.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (Radio229546.this.blinker != null) {
          Radio229546.this.blinker.start();
        }
      }
      // Reconciles the two playlists. An empty service receives this screen's list. A service
      // already holding a matching list wins: this screen and its adapter switch to the service's
      // instance, so both work on the same object. A service holding some other list is left
      // alone.
      if ((Radio229546.this.playlist != null) && (Radio229546.this.audioService != null))
      {
        Playlist servicePlaylist = Radio229546.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Radio229546.this.audioService.setPlaylist(Radio229546.this.playlist);
          Radio229546.this.audioService.playerType = 3;
          Radio229546.this.audioService.setAutoPlay(false);
        }
        else if (Radio229546.this.playlist.matches(servicePlaylist))
        {
          Radio229546.this.playlist = servicePlaylist;
          Radio229546.this.audioService.playerType = 3;
          Radio229546.this.audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter)Radio229546.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Idle means nothing would be interrupted: the service is stopped, or it is paused on a
        // different playlist. For example, a service paused on this very playlist is not idle, so
        // a pending auto-play is dropped instead of restarting that track.
        boolean idle = (Radio229546.this.audioService.isStopped()) || ((Radio229546.this.audioService.isPaused()) && (!Radio229546.this.playlist.matches(Radio229546.this.audioService.getPlaylist())));
        // An explicit track from the launch intent takes priority over auto-play of track 0. Both
        // requests are cleared even when the service is not idle, so setupPlaylistView cannot
        // start them later.
        if (Radio229546.this.autoPlayTrackIndex >= 0)
        {
          if (idle) {
            Radio229546.this.playTrack(Radio229546.this.autoPlayTrackIndex);
          }
          Radio229546.this.autoPlayTrackIndex = -1;
          Radio229546.this.autoPlayOnLoad = false;
        }
        else if (Radio229546.this.autoPlayOnLoad)
        {
          if (idle) {
            Radio229546.this.playTrack(0);
          }
          Radio229546.this.autoPlayOnLoad = false;
        }
      }
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
      Radio229546.this.serviceBound = false;
    }
  };
  /**
   * Connection for the cache service. On connect it selects the shared cache file and merges this
   * screen's own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      Radio229546.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).service.get());
      Radio229546.this.cacheServiceBound = true;
      Radio229546.this.cacheService.setCurrentFile("audio_cache.dat");
      Radio229546.this.cacheService.loadAndMerge("Radio229546_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      Radio229546.this.cacheServiceBound = false;
      Radio229546.this.pendingServiceTask = null;
    }
  };
  
  /**
   * Builds the share text for one item. The title is followed, in parentheses and separated by
   * commas, by whichever of artist, album and year are non-empty, and URL items then get their
   * uri. Example: title "Song", empty artist, album "Live" and year "1999" give "Song (Live,
   * 1999)". With no title only the uri is used, and a null item gives an empty text. Every case is
   * wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        int hasArtist;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = 1;
        } else {
          hasArtist = 0;
        }
        int hasAlbum;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = 1;
        } else {
          hasAlbum = 0;
        }
        int hasYear;
        if ((year != null) && (year.length() > 0)) {
          hasYear = 1;
        } else {
          hasYear = 0;
        }
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          // Only reached when at least one detail is present, so the parentheses always enclose
          // something.
          String withDetails = title + " (";
          if (hasArtist != 0)
          {
            String withArtist = withDetails + artist;
            withDetails = hasAlbum != 0 ? withArtist + ", " + album : withArtist;
            if (hasYear != 0) {
              withDetails = withDetails + ", " + year;
            }
          }
          else if (hasAlbum == 0)
          {
            if (hasYear != 0) {
              withDetails = withDetails + year;
            }
          }
          else
          {
            withDetails = withDetails + album;
            if (hasYear != 0) {
              withDetails = withDetails + ", " + year;
            }
          }
          title = withDetails + ")";
        }
        // A URL item ends with its uri, placed after a space that follows the title.
        if (item.isUrl()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Carries out a ringtone request once storage write access exists. The request code and position
   * are stored first, so the dialog callbacks and onRequestPermissionsResult can find them. A
   * status other than 0 (PERMISSION_GRANTED) starts the permission flow. When the permission is
   * granted, codes 1, 2 and 3 map to ringtone types 1, 2 and 4, and the pending pair is cleared.
   */
  private void setRingtoneWithPermission(int requestCode, int itemId)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the platform says a rationale is due, the explanation dialog comes first, and only
      // its OK button (-1, BUTTON_POSITIVE) issues the request. Cancel (-2), any other button, and
      // cancelling the dialog all drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            default: 
              Radio229546.this.pendingRequestCode = -1;
              Radio229546.this.pendingItemId = -1;
              break;
            case -2: 
              Radio229546.this.pendingRequestCode = -1;
              Radio229546.this.pendingItemId = -1;
              break;
            case -1: 
              ActivityCompat.requestPermissions(Radio229546.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio229546.this.pendingRequestCode);
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Radio229546.this.pendingRequestCode = -1;
            Radio229546.this.pendingItemId = -1;
          }
        });
      } else {
        // The ringtone request code is also used as the permission request code, so
        // onRequestPermissionsResult can map it back to a ringtone type.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Code 3 becomes type 4 because getRingtoneTypeName only accepts 1, 2 and 4. Any other code
      // does nothing here but still clears the pending pair.
      switch (requestCode)
      {
      default: 
        break;
      case 1: 
        setRingtoneForItem(itemId, 1);
        break;
      case 2: 
        setRingtoneForItem(itemId, 2);
        break;
      case 3: 
        setRingtoneForItem(itemId, 4);
      }
      this.pendingRequestCode = -1;
      this.pendingItemId = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to read the saved JSON copy, passing the maximum age through
   * unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The
   * second makes PlaylistManagerReceiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.LOAD", null, this, Radio229546_PlaylistManager.class);
    loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229546_playlist.json");
    loadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  
  /**
   * Last step of a track info lookup. It clears the pending task and item so they are not resumed
   * after recreation. Then, on the handler's thread, it closes the progress dialog (3), stores the
   * dialog text and opens the info dialog (2). With a result, the server's song title is added
   * below the item title after a blank line, and five status lines are built from the result's
   * counters.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          Radio229546.this.removeDialog(3);
          String shoutcast;
          // LoadResult.empty() is a sentinel compared by identity. It and null both mean no server
          // data, which leaves the Shoutcast row empty and hidden.
          if ((result != null) && (result != LoadResult.empty()))
          {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              Radio229546.this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
              Radio229546.this.trackInfoTitle = item.title;
            }
            shoutcast = Radio229546.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio229546.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + newline + Radio229546.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + newline + Radio229546.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + newline + Radio229546.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
          }
          else
          {
            Radio229546.this.trackInfoTitle = item.title;
            shoutcast = "";
          }
          // Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
          // Only the title, server status and description rows can appear from this path, and the
          // scroll position starts at the top.
          Radio229546.this.trackInfoShoutcast = shoutcast;
          Radio229546.this.trackInfoArtist = "";
          Radio229546.this.trackInfoAlbum = "";
          Radio229546.this.trackInfoYear = "";
          Radio229546.this.trackInfoDescription = item.description;
          Radio229546.this.trackInfoScrollY = 0;
          Radio229546.this.showingTrackInfo = true;
          Radio229546.this.showDialog(2);
          Radio229546.this.isHtmlChanged(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies the play order to both the screen's playlist and the service's playlist, which can be
   * separate objects. It then stores the order's name under PLAYLIST_MODE, the first source that
   * getPlaylistShuffleMode reads. The toast only appears for a non-empty message, so menu callers
   * that pass null change the mode silently.
   */
  private void setShuffleMode(Playlist.PlayOrder playOrder, String message)
  {
    if (this.playlist != null) {
      this.playlist.playOrder = playOrder;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playOrder = playOrder;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Follows the same pattern as setShuffleMode for the repeat mode. The service is told through
   * setRepeatMode, the screen's playlist is set directly, and the name is stored under REPEAT_MODE
   * for getSavedRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * One click listener serves both buttons, so callers tell them apart by the which argument. The
   * cancel listener covers dismissal by cancelling, such as with the back key.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Shows one of play and pause. Pause appears only while the service plays this screen's
   * playlist, so playback of another list leaves play visible here. The views are looked up lazily
   * because the controls come from an inflated stub.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause;
    if ((isPlaying) && (isPlayingCurrentPlaylist())) {
      showPause = true;
    } else {
      showPause = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * False when there is no cache service or the path is null or empty. Otherwise the cache service
   * maps the name to a file path, and that file is checked on disk.
   */
  private boolean cachedFileExists(String path)
  {
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getCachedPath(path)).exists());
  }
  
  /**
   * True for any non-null uri other than the one recorded in lastBadHtml. onPrepareDialog uses it
   * to decide whether a live stream's uri is downloaded again or the dialog opens at once.
   */
  private boolean isHtmlChanged(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
   * service holds a list that differs from the screen's old list and does not match the new one,
   * it is playing something else and is left untouched. Otherwise the current index is carried
   * over. It uses the service list's own index when that still points at the service's current
   * item; otherwise it looks up that item's position in the new list, first by item and then by
   * uri.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        if (!servicePlaylist.isEqualTo((Object)this.playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service list reports index -1, but the service is playing an item whose
          // uri sits at position 3 of the new list, so the new list's current index becomes 3.
          // When nothing is found, -1 fails isValidIndex and the new list keeps its own index.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied even when the lists were equal, so the new list reports the
        // state the service is in.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // Also reached when the service had no playlist yet; the new list replaces whatever the
      // service held.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Reuses one Toast, so a newer message replaces the text of the one on screen instead of
   * queueing another. Empty or null messages show nothing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Starts the write-settings part of the ringtone flow. After confirmation, the system's
   * manage-write-settings screen for this package opens with request code 50. onActivityResult
   * then checks the permission again and replays setRingtoneWithPermission with the stored code
   * and position. Every other way out of the dialog clears the pending pair.
   */
  private void requestWriteSettings(int requestCode, int itemId)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default: 
          Radio229546.this.pendingRequestCode = -1;
          Radio229546.this.pendingItemId = -1;
          break;
        case -2: 
          Radio229546.this.pendingRequestCode = -1;
          Radio229546.this.pendingItemId = -1;
          break;
        case -1: 
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
          Radio229546.this.startActivityForResult(settingsIntent, 50);
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Radio229546.this.pendingRequestCode = -1;
        Radio229546.this.pendingItemId = -1;
      }
    });
  }
  
  /**
   * Looks the view up lazily, and does nothing when the layout has no current-time view.
   */
  private void setCurrentTimeText(String timeText)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }
  
  /**
   * Tints the controls. A swatch of -1 means no palette color is available, so the text color of
   * the toolbar theme is used instead; if there is no toolbar theme either, themeColor keeps its
   * previous value. contrastColor starts equal to themeColor and is replaced by the toolbar
   * theme's tint for it when that theme exists.
   */
  private void applyColorTheme(int swatchColor)
  {
    if (swatchColor == -1)
    {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
        this.themeColor = swatchColor;
      }
    }
    else
    {
      this.themeColor = swatchColor;
    }
    this.contrastColor = this.themeColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      int toolbarThemeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
      this.contrastColor = ThemeUtils.getTintColor(toolbarThemeColor, this.themeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Checks, in this order: external storage is mounted, a playlist exists, the position gives an
   * item, the item is not a live stream, and, for type 1, the device has a phone radio. The first
   * failing check shows a long toast and ends the method. On success, SetRingtoneService receives
   * the item, the playlist folder and the type.
   */
  private void setRingtoneForItem(int itemId, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(itemId)) {
          item = this.playlist.getItem(itemId);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasCellularRadio()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          ringtoneIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
  }
  
  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
   * text and the Stopped handling can compare against it.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  /**
   * Makes the position current, gives the playlist to the service and sends it a play intent with
   * that index. Using startService keeps the service running on its own, apart from the binding.
   * Nothing happens when the adapter has no item at that position or the service is not connected.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Dropping the cached title view makes updateNowPlaying fetch the new now-playing text,
      // because it only sets the title while that view is null.
      this.trackTitleView = null;
      // An unbound screen binds with flag 1 (BIND_AUTO_CREATE), and onServiceConnected then
      // refreshes the display. So updateNowPlaying is only called directly when the screen is
      // already bound.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(playIntent, this.playbackConnection, 1);
      }
      else
      {
        updateNowPlaying();
      }
    }
  }
  
  /**
   * Maps ringtone types 1, 2 and 4 to their display names. 3 and every other value throw
   * IllegalArgumentException, which is why callers turn request code 3 into type 4 first.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int textId = 0;
    switch (ringtoneType)
    {
    case 3: 
    default: 
      break;
    case 1: 
      textId = R.string.ringtone;
      break;
    case 2: 
      textId = R.string.notification_sound;
      break;
    case 4: 
      textId = R.string.alarm_sound;
    }
    if (textId != 0) {
      return getString(textId);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }
  
  /**
   * Returns "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Asks the manager to rebuild the playlist from the track resource arrays. First, a skeleton
   * playlist with this screen's path, id and current shuffle mode goes into the manager's static
   * slot. The array resource ids travel in the intent, and the manager is told to save after
   * expanding. The result arrives as PLAYLIST_EXPANDED, whose handler also collapses the refresh
   * item again.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio229546_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio229546/radio_playlist_790467_340820_229546";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.playOrder = getPlaylistShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Playlist newPlaylist = expander.build();
    Radio229546_PlaylistManager.setCurrentPlaylist(newPlaylist);
    expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229546_track_files);
    expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229546_track_titles);
    expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229546_track_descriptions);
    expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229546_track_types);
    expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229546_playlist.json");
    expandIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // Expands the refresh item's action view, or defers that until the menu exists.
    stopRefreshAnimation();
  }
  
  /**
   * Attaches the playlist to the list. The adapter is created on first use and given the new
   * playlist on later calls, and the scroll position that savePlayerState stored under listIndex
   * is restored. When the service is already connected, the same auto-play rule as
   * onServiceConnected runs, so whichever of the playlist and the service arrives second starts
   * the pending track.
   */
  private void setupPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio229546));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    // Nothing is cleared while the service is missing, so a pending auto-play waits until
    // onServiceConnected sees it.
    if ((this.playlist != null) && (this.audioService != null))
    {
      Playlist servicePlaylist;
      if (this.autoPlayTrackIndex >= 0)
      {
        servicePlaylist = this.audioService.getPlaylist();
        boolean samePlaylist = this.playlist.matches(servicePlaylist);
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        // With neither a pending index nor auto-play, the method returns here and leaves both
        // untouched.
        if (!this.autoPlayOnLoad) {
          return;
        }
        servicePlaylist = this.audioService.getPlaylist();
        boolean samePlaylist = this.playlist.matches(servicePlaylist);
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayOnLoad = false;
    }
  }
  
  /**
   * Holds the REPEAT_MODE and PLAYLIST_MODE keys. List position and playback state go to the
   * activity's own getPreferences(0) file instead.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", 0);
  }
  
  /**
   * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    String modeName = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
    return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
  }
  
  /**
   * Chooses the play order by precedence: the stored PLAYLIST_MODE, then the current playlist's
   * order, then the service's, then SEQUENTIAL. Example: with nothing stored and no playlist yet,
   * a connected service's order decides. The shuffle button in onClick relies on this to know
   * which mode to switch to.
   */
  private Playlist.PlayOrder getPlaylistShuffleMode()
  {
    Playlist.PlayOrder playOrder = null;
    SharedPreferences preferences = getPlayerPreferences();
    String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (modeName != null) {
      playOrder = Playlist.PlayOrder.valueOf(modeName);
    }
    if (playOrder == null)
    {
      if (this.playlist != null) {
        return this.playlist.playOrder;
      }
      if (this.audioService != null) {
        return this.audioService.getPlayOrder();
      }
      playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }
  
  /**
   * Saves the first fully visible row, using 0 when no row is fully visible (-1). It also saves
   * the playlist's playback state and current index. It only runs when the layout manager exists,
   * and commit writes synchronously.
   */
  private void savePlayerState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the service holds a playlist matching this screen's, whether it is playing,
   * paused or stopped. Most UI updates and the playback receiver are gated on it, so events for
   * another playlist leave this screen unchanged.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  /**
   * From API 23, writing system settings needs Settings.System.canWrite; earlier versions need no
   * runtime check, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Only a telephony manager that reports phone type 0 (PHONE_TYPE_NONE) counts as no radio; an
   * unavailable manager counts as having one. Without a radio, the ringtone menu entry is hidden
   * and type 1 requests are refused.
   */
  private boolean hasCellularRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == 0)) {
      return false;
    }
    return true;
  }
  
  /**
   * Expands the refresh item's action view when the item exists. Otherwise it sets
   * refreshAnimating, so onCreateOptionsMenu repeats the call once the item is found.
   */
  private void stopRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      // the menu item is not created yet; apply once it is
      pending = true;
    }
    this.refreshAnimating = pending;
  }
  
  /**
   * Collapses the refresh item's action view if it exists and clears the deferred flag, so a later
   * menu creation does not expand it again.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshAnimating = false;
  }
  
  /**
   * Refreshes the title, elapsed time and buttons, but only while the service holds this playlist.
   * The title is only fetched while no title view is cached, which is the case after playTrack or
   * onStop drop it. A playing service starts the one-second progress loop; with no track, the time
   * shows "0:00".
   */
  private void updateNowPlaying()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * Puts the current playlist in the manager's static slot before starting the manager, because
   * the save intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.SAVE", null, this, Radio229546_PlaylistManager.class);
    saveIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229546_playlist.json");
    Radio229546_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the long-press menu for one row. Every entry uses the row position as its item id and a
   * group id for its action, which is how onContextItemSelected recovers both. Group 6 is track
   * info (only for a real item), 1 ringtone (which also needs a phone radio), 2 notification
   * sound, 3 alarm sound and 4 share.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasCellularRadio())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio229546_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the return from the write-settings screen that requestWriteSettings opened.
   * If the permission now holds, the stored ringtone request resumes through the storage
   * permission step; otherwise it is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemId != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemId);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches the control buttons by view id. Play hands the playlist to the service and asks it
   * to start at the playlist's current index, or at 0 without a playlist. Pause and stop only send
   * intents, and do nothing without a connected service.
   */
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        if (this.playlist != null) {
          playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
        } else {
          playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", 0);
        }
        playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    if (viewId == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
    }
    else
    {
      // Previous and next behave in two ways. While the service holds this playlist, they are
      // forwarded to it. Otherwise they only move this playlist's current index and redraw the
      // list, without starting playback.
      Intent skipIntent;
      if (viewId == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          skipIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(skipIntent);
        }
        else
        {
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          skipIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(skipIntent);
        }
        else
        {
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // The toggle starts from the effective mode given by getPlaylistShuffleMode, so a stored
        // preference wins over the playlist's own field.
        if (getPlaylistShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts as
        // OFF, so the first press then selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
        default: 
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
      }
    }
  }
  
  /**
   * Acts on a long-press choice. The item id carries the row position and the group id carries the
   * action; an id of -1 belongs to other menus and goes to the superclass. Groups 1 to 3 need
   * write-settings access first and then storage access before the ringtone is set. Group 6 keeps
   * the item and opens the progress dialog, whose onPrepareDialog starts the lookup.
   */
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId != 6)
    {
      Intent intent = null;
      int progressReset = 0;
      menuGroup: switch (groupId)
      {
      // Each ringtone group checks its allow flag. Without the flag, the break leaves the switch
      // and the selection still returns true.
      case 1: 
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(1, position);
            return true;
          }
          requestWriteSettings(1, position);
          return true;
        }
        break;
      case 2: 
        if (this.notificationAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(2, position);
            return true;
          }
          requestWriteSettings(2, position);
          return true;
        }
        break;
      case 3: 
        if (this.alarmAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(3, position);
            return true;
          }
          requestWriteSettings(3, position);
          return true;
        }
        break;
      // Share uses the item's now-playing text, falling back to a station text built from
      // accentColor when that text is empty. A missing playlist or item shows a toast instead.
      case 4: 
        if (this.shareAllowed)
        {
          int messageId;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
              String nowPlayingText = getNowPlayingText(item);
              String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.accentColor) }) : nowPlayingText;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              messageId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            messageId = R.string.error_no_playlist;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Cache and playback groups 11 to 19. A plain break leaves only this inner switch and
      // reaches the shared return true below it. break menuGroup leaves the outer switch and ends
      // at the method's last return true. Any other group id goes to the superclass.
      default: 
        switch (groupId)
        {
        // Downloads the item and then plays it. The play intent is wrapped in a PendingIntent with
        // a fresh request code, so it is not merged with earlier ones, and it carries a second
        // PendingIntent that reloads this playlist. It goes to the bound cache service or, without
        // one, into a DOWNLOAD intent that starts the cache service with autoplay on. Live streams
        // and items that cannot be downloaded are skipped.
        case 11: 
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
            {
              int playRequestCode = RequestCodes.next();
              Playlist currentPlaylist = this.playlist;
              String title = item.title;
              Intent playIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX", Radio229546_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty())) {
                playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", title);
              }
              Intent loadIntent = Radio229546_PlaylistManager.createLoadIntent(this, "Radio229546_playlist.json");
              playIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
              if (playPendingIntent != null)
              {
                if (this.cacheService != null)
                {
                  this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
                  break;
                }
                Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
                break;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break menuGroup;
        // Downloads only, through the bound cache service or a DOWNLOAD intent with autoplay off;
        // live streams and items that cannot be downloaded are skipped.
        case 12: 
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.download(item.uri);
                return true;
              }
              Intent downloadIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          break menuGroup;
        // Cancelling needs a bound cache service; without one, nothing happens.
        case 13: 
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
              this.cacheService.cancelDownload(item.uri);
              return true;
            }
          }
          break menuGroup;
        case 14: 
        case 15: 
          playTrack(position);
          break;
        // Pause and stop act only when the row is the current track of the playlist that the
        // service holds.
        case 16: 
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(pauseIntent);
            return true;
          }
          break menuGroup;
        case 17: 
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
            return true;
          }
          break menuGroup;
        // Resets the row's stored progress to 0. If the row is the current track of the service's
        // matching playlist, playback is also stopped. The list is redrawn only when a reset
        // happened, which requires a cache service unless the row is that current track.
        case 18: 
          if ((this.audioService != null) && (this.playlist != null))
          {
            if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              this.audioService.stopPlayback();
              if (this.cacheService != null) {
                this.cacheService.setProgress2(this.playlist.getUri(position), 0);
              }
              progressReset = 1;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setProgress2(this.playlist.getUri(position), 0);
              progressReset = 1;
            }
            if (progressReset != 0)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break menuGroup;
        // Deletes the cached copy through the bound cache service, or through a DELETE intent that
        // starts it.
        case 19: 
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
              if (this.cacheService != null)
              {
                this.cacheService.deleteCachedFile(item.uri);
                return true;
              }
              Intent deleteIntent = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", item.uri);
              startService(deleteIntent);
              return true;
            }
          }
          break menuGroup;
        default: 
          return super.onContextItemSelected(menuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
    }
    else if (this.playlist != null)
    {
      // Group 6 ends up here: the item is kept in pendingItem, and showing dialog 3 runs
      // onPrepareDialog, which picks how to look the item up.
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        item.type.isLiveStream();
        this.pendingItem = item;
        showDialog(3);
      }
    }
    return true;
  }
  
  /**
   * Builds the screen. It inflates the radio controls into the stub, wires the buttons, prepares
   * the list and restores saved state. It then decides on auto-play and gets a playlist either
   * from the manager service or straight from resources. Finally it sets the volume stream, loads
   * the content ad and applies default colors until a toolbar swatch arrives.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio229546_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      controlsStub.setInflatedId(-1);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1) {
      this.accentColor = StationNames.getNameResId(this);
    }
    boolean restoringTrackInfo;
    // A restored pendingItem means a lookup was running. That also counts as restoring track info
    // when the load age is chosen below.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // A restored title is put back on screen at once, before the service reconnects.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent launchIntent = getIntent();
    boolean fromNotification;
    if (launchIntent != null)
    {
      this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    boolean autoPlay;
    // Auto-play is only armed on a first launch. Recreation and launches from the playback
    // notification leave the current session alone.
    if ((savedInstanceState == null) && (!fromNotification)) {
      autoPlay = true;
    } else {
      autoPlay = false;
    }
    this.autoPlayOnLoad = autoPlay;
    // While the manager is already loading or expanding, no second request is sent; its broadcast
    // will deliver the playlist. Otherwise an expandable playlist is loaded from the saved copy
    // with a maximum age of 86,400,000 ms (24 hours), or 0 while the track info dialog is being
    // restored. A playlist that needs no expansion is built here from the four track arrays.
    if (!Radio229546_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229546_track_types, R.array.Radio229546_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        long maxAgeMillis = 86400000L;
        if ((this.showingTrackInfo) || (restoringTrackInfo)) {
          maxAgeMillis = 0L;
        }
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio229546/radio_playlist_790467_340820_229546";
        expander = expander.addTracks(this, R.array.Radio229546_track_files, R.array.Radio229546_track_titles, R.array.Radio229546_track_descriptions, R.array.Radio229546_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        this.playlist = expander.build();
        setupPlaylistView();
      }
    }
    else
    {
      // After recreation the flags came from the saved state, so only a fresh start recomputes
      // them here. An expansion already in progress gets the refresh item's expanded state applied
      // again.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229546_track_types, R.array.Radio229546_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Radio229546_PlaylistManager.isExpanding(this)) {
        stopRefreshAnimation();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    applyColorTheme(-1);
  }
  
  /**
   * Creates the two managed dialogs. Dialog 3 is an indeterminate progress dialog; cancelling it
   * aborts the running lookup and forgets the item. Dialog 2 inflates the track info layout and
   * keeps it in trackInfoView for onPrepareDialog. Its OK button or a cancel clears
   * showingTrackInfo, so the dialog is not restored.
   */
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    default: 
      return super.onCreateDialog(id);
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio229546.this.pendingTask != null)
          {
            Radio229546.this.pendingTask.cancel(true);
            Radio229546.this.pendingTask = null;
            Radio229546.this.pendingItem = null;
            Radio229546.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio229546.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Radio229546.this.showingTrackInfo = false;
        }
      }).create();
    }
  }
  
  /**
   * Inflates the options menu. It forces the share entry to show as an action (2,
   * SHOW_AS_ACTION_ALWAYS) or removes it. The refresh entry is kept only when needRefresh is set,
   * and a deferred stopRefreshAnimation is applied once that item exists.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        stopRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any running track info lookup, so its result is not delivered to a destroyed screen,
   * and drops the service reference.
   */
  protected void onDestroy()
  {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles options menu entries. Repeat entries need a playlist, and otherwise fall to the
   * superclass. Share builds its text from the service's now-playing text (unless it is empty or
   * the no-track text) plus the uri of a URL item; failing that, from the playlist's current item;
   * failing that, a station text. The shuffle entries change the mode but report unhandled, so the
   * superclass sees them too.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Saves the scroll position before asking the manager to rebuild the playlist from resources.
    case R.id.refresh: 
      savePlayerState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String serviceText = this.audioService.getNowPlayingText();
        if ((serviceText != null) && (serviceText.length() > 0) && (!serviceText.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { serviceText });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.accentColor) }) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    default: 
      handled = false;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Saves list position and playlist state every time the screen leaves the foreground.
   */
  protected void onPause()
  {
    super.onPause();
    savePlayerState();
    this.retainingInstance = false;
  }
  
  /**
   * Fills a managed dialog each time it is shown. For dialog 2, each of the five info rows
   * (heading, divider, text) is shown only when its text is non-empty, and the title falls back to
   * track_has_no_title. For dialog 3 the lookup starts. Files go to AssetInfoTask or
   * RemoteMetadataTask. Live streams have their uri downloaded unless it is the one recorded in
   * lastBadHtml.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(this.trackInfoTitle);
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out the new text.
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, Radio229546.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (!item.type.isLiveStream())
        {
          this.pendingItem = item;
          TrackInfoListener listener = new Radio229546TrackInfoListener(this, item);
          // An asset path is the item uri, prefixed with the playlist folder and a slash when the
          // folder is non-empty. For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"
          // from the app's assets.
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.pendingTask = assetTask;
            try
            {
              String path = item.uri;
              String folder = this.playlist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[] { descriptor });
              return;
            }
            catch (IOException e)
            {
              e.printStackTrace();
              // On a missing asset, the pending state is cleared so the lookup is not retried
              // after recreation. The progress dialog is then replaced by the item's title and
              // description.
              this.pendingTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Radio229546TrackInfoFallback(this, item));
              }
              return;
            }
          }
          // Files that are not assets are looked up by uri, and the listener reports back to this
          // screen together with the item.
          RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
          this.pendingTask = metadataTask;
          String[] uris = new String[1];
          uris[0] = item.uri;
          metadataTask.execute(uris);
          return;
        }
        // For live streams, the item's uri is downloaded unless it equals lastBadHtml. In that
        // case the dialog opens at once with the empty result and no server status.
        if (isHtmlChanged(item.uri))
        {
          this.pendingItem = item;
          Downloader downloader = new Downloader(new Radio229546ResultListener(this, item));
          this.pendingTask = downloader;
          String[] uris = new String[1];
          uris[0] = item.uri;
          downloader.execute(uris);
        }
        else
        {
          showTrackInfo(item, LoadResult.empty());
        }
      }
      else if (this.handler != null) {
        // With no pending item, a toast task is posted instead of starting a lookup.
        this.handler.post(new Radio229546ToastTask(this));
      }
    }
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Finishes a storage permission request from setRingtoneWithPermission. A first grant result of
   * 0 (PERMISSION_GRANTED) sets the ringtone for the stored position, with code 3 becoming type 4.
   * An empty result array counts as denied. The pending pair is cleared afterwards for every
   * request code.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneForItem(this.pendingItemId, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneForItem(this.pendingItemId, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneForItem(this.pendingItemId, 4);
      }
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
  }
  
  /**
   * When the screen comes back from the background with an expandable playlist, the manager's last
   * status decides what happens. EXPANDED starts a fresh expansion, and SAVED reloads the saved
   * copy with the 24-hour maximum age; other statuses change nothing.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio229546_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the keys that onCreate reads back. The scroll offset is read from the live dialog only
   * while it is showing. Otherwise TrackInfoScrollY is not written, and onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds to AudioService with flag 1 (BIND_AUTO_CREATE) unless a bind is done or under way. It
   * also registers the three local receivers for playback, ringtone and playlist broadcasts. The
   * null checks prevent double registration, and onStop unregisters and nulls the receivers, so
   * each start registers them once.
   */
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
      bindService(startIntent, this.playbackConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateNowPlaying();
  }
  
  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
   * expanding, and a running cache sync is cancelled. The cached title and seek bar views are
   * dropped, so the next updateNowPlaying reads the title again. The refresh item's action view is
   * collapsed.
   */
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio229546_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    startRefreshAnimation();
  }
  
  /**
   * Called with the toolbar palette colors. A shifted color of -1 leaves the controls' background
   * unchanged. The swatch goes to applyColorTheme, where -1 falls back to the toolbar theme's text
   * color.
   */
  protected void onToolbarSwatchReady(int shiftedColor, int swatchColor)
  {
    if (shiftedColor != -1)
    {
      this.toolbarColor = shiftedColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColorTheme(swatchColor);
  }
  
  protected void onUserLeaveHint() {}
  
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Updates the controls from AudioService broadcasts, ignoring all of them while the service
   * holds a different playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio229546.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
        intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
        // The state string is converted with valueOf, so it has to be the name of a PlaybackState
        // constant.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        default: 
          break;
        // Preparing shows the new title and the pause button at once, stops the blinking and
        // resets the time and seek bar to the start.
        case Preparing: 
          if (Radio229546.this.audioService != null) {
            Radio229546.this.setTrackTitle(Radio229546.this.audioService.getNowPlayingText());
          }
          Radio229546.this.updatePlayPauseButtons(true);
          if ((Radio229546.this.blinker != null) && (Radio229546.this.currentTimeView != null))
          {
            Radio229546.this.blinker.stop();
            Radio229546.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          if (Radio229546.this.seekBar != null) {
            Radio229546.this.seekBar.setProgress(0);
          }
          Radio229546.this.setCurrentTimeText("0:00");
          break;
        // Stopped resets progress, shows play and stops the blinking. It blanks any real title but
        // keeps the no_track text when that is shown.
        case Stopped: 
          if (Radio229546.this.seekBar == null) {
            Radio229546.this.seekBar = ((SeekBar)Radio229546.this.findViewById(R.id.seekbar));
          }
          if (Radio229546.this.seekBar != null) {
            Radio229546.this.seekBar.setProgress(0);
          }
          Radio229546.this.setCurrentTimeText("0:00");
          Radio229546.this.updatePlayPauseButtons(false);
          if ((Radio229546.this.blinker != null) && (Radio229546.this.currentTimeView != null))
          {
            Radio229546.this.blinker.stop();
            Radio229546.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          if ((Radio229546.this.statusText != null) && (!Radio229546.this.statusText.equals(Radio229546.this.getString(R.string.no_track)))) {
            Radio229546.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio229546.this.updateNowPlaying();
          Radio229546.this.updatePlayPauseButtons(true);
          if ((Radio229546.this.blinker != null) && (Radio229546.this.currentTimeView != null))
          {
            Radio229546.this.blinker.stop();
            Radio229546.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        // Paused shows play and starts the blinking time.
        case Paused: 
          Radio229546.this.updatePlayPauseButtons(false);
          if (Radio229546.this.blinker != null) {
            Radio229546.this.blinker.start();
          }
          break;
        }
        // Every state change redraws the list, so the rows can reflect the new state.
        RecyclerView.Adapter adapter = Radio229546.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(action))
      {
        int position;
        if (Radio229546.this.seekBar != null)
        {
          position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
          Radio229546.this.seekBar.setProgress(position);
        }
        else
        {
          position = intent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
        }
        Radio229546.this.setCurrentTimeText(TimeFormatter.format(position));
      }
      else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes no_track. A non-empty text that arrives while the service is
        // stopped and a real title is shown becomes empty instead, which matches the Stopped
        // handling.
        String nowPlayingText = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Radio229546.this.getString(R.string.no_track);
        } else if ((Radio229546.this.audioService != null) && (Radio229546.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio229546.this.statusText != null) && (!Radio229546.this.statusText.equals(Radio229546.this.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        Radio229546.this.setTrackTitle(nowPlayingText);
      }
      else
      {
        if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(action)) {
          return;
        }
        if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Radio229546.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Installs playlists that the manager finished loading or expanding, and reacts to its failures.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean serviceFollows = false;
      if ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // serviceFollows is decided before this.playlist is replaced. It holds when the service
        // has no list, or a list matching the old one, so the service also switches to the new
        // list.
        if ((Radio229546.this.audioService != null) && ((Radio229546.this.audioService.getPlaylist() == null) || (Radio229546.this.audioService.getPlaylist().matches(Radio229546.this.playlist)))) {
          serviceFollows = true;
        }
        // The saved repeat and shuffle modes override whatever the loaded file held.
        Playlist.RepeatMode repeatMode = Radio229546.this.getSavedRepeatMode();
        Playlist.PlayOrder playOrder = Radio229546.this.getPlaylistShuffleMode();
        Playlist loadedPlaylist = Radio229546_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio229546.this.playlist = loadedPlaylist;
          Radio229546.this.playlist.repeatMode = repeatMode;
          Radio229546.this.playlist.playOrder = playOrder;
          Radio229546.this.syncServicePlaylist(Radio229546.this.playlist);
          Radio229546.this.setupPlaylistView();
          // After installation, the loaded list is written back through the manager.
          Radio229546.this.savePlaylist();
          if (serviceFollows)
          {
            Radio229546.this.audioService.setPlaylist(Radio229546.this.playlist);
            Radio229546.this.audioService.playerType = 3;
          }
          Radio229546.this.updateNowPlaying();
          if ((Radio229546.this.audioService != null) && (Radio229546.this.isPlayingCurrentPlaylist()) && (Radio229546.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (Radio229546.this.blinker != null) {
              Radio229546.this.blinker.start();
            }
          }
        }
        return;
      }
      // With no usable saved copy, the playlist is rebuilt from resources.
      if ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio229546.this.expandPlaylist();
        return;
      }
      // Installs the list in the same way as PLAYLIST_LOADED but does not save again, because
      // expandPlaylist already asked the manager to save after expanding. The refresh item's
      // action view is collapsed afterwards.
      if ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio229546.this.audioService != null) && ((Radio229546.this.audioService.getPlaylist() == null) || (Radio229546.this.audioService.getPlaylist().matches(Radio229546.this.playlist)))) {
          serviceFollows = true;
        }
        Playlist.RepeatMode repeatMode = Radio229546.this.getSavedRepeatMode();
        Playlist.PlayOrder playOrder = Radio229546.this.getPlaylistShuffleMode();
        Playlist expandedPlaylist = Radio229546_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio229546.this.playlist = expandedPlaylist;
          Radio229546.this.playlist.repeatMode = repeatMode;
          Radio229546.this.playlist.playOrder = playOrder;
          Radio229546.this.syncServicePlaylist(Radio229546.this.playlist);
          Radio229546.this.setupPlaylistView();
          if (serviceFollows)
          {
            Radio229546.this.audioService.setPlaylist(Radio229546.this.playlist);
            Radio229546.this.audioService.playerType = 3;
          }
        }
        Radio229546.this.startRefreshAnimation();
        return;
      }
      // Only an ERROR broadcast whose status is ERROR_EXPANDING collapses the refresh action view.
      // Other statuses and PLAYLIST_SAVED change nothing.
      if ((!"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Radio229546.this.startRefreshAnimation();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Background pass that reconciles the cache's records for owner's playlist with the network
   * state and the player. It returns whether any record changed, and onPostExecute then redraws
   * the list unless the task was cancelled. Each loop checks isCancelled, so the cancel in onStop
   * ends it early.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio229546 owner;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist ownerPlaylist = this.owner.playlist;
      boolean updated = false;
      if ((ownerPlaylist != null) && (this.owner.cacheService != null))
      {
        // The network state is read once, so the whole pass uses the same values.
        boolean wifi = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (this.owner.audioService != null)
        {
          boolean samePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
          // When the service holds another list, AudioItem.empty() is compared instead of a real
          // item, so no row counts as current.
          AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.owner.playlist.size();
          updated = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.owner.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                // A pinned record stays pinned only when wifi is true and its file exists;
                // otherwise it is unpinned. An unpinned downloaded record is pinned when both
                // hold, and reset to NONE when not. Example: a downloaded file checked with wifi
                // false is reset to NONE.
                if (cacheItem.pinned)
                {
                  if (!((wifi) && (this.owner.cachedFileExists(cacheItem.fileName))))
                  {
                    this.owner.cacheService.setItemFlag(uri, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((wifi) && (this.owner.cachedFileExists(cacheItem.fileName))) {
                    this.owner.cacheService.setItemFlag(uri, true);
                  } else {
                    this.owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued records are downloaded only when downloads are allowed and the item is a
                // downloadable file that is not a live stream. PLAYING or STREAMING records on any
                // row other than the service's current one are set to STOPPED.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.owner.cacheService.download(item.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrentItem)))
                {
                  this.owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The current row's record follows the service: STREAMING or PLAYING while it plays,
              // PAUSED while it is paused. A service that is neither playing nor paused leaves the
              // record unchanged.
              if ((samePlaylist) && (isCurrentItem))
              {
                CacheItem.CacheState newState;
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.owner.cacheService.setItemState(uri, newState);
                updated = true;
              }
            }
          }
        }
        else
        {
          // Without a service, only the pin rules run: no queued downloads start and no playback
          // states change.
          int count = this.owner.playlist.size();
          updated = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.owner.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if ((wifi) && (this.owner.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  this.owner.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((wifi) && (this.owner.cachedFileExists(cacheItem.fileName))) {
                    this.owner.cacheService.setItemFlag(uri, true);
                  } else {
                    this.owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService cache = this.owner.cacheService;
      }
      return new Boolean(updated);
    }
    
    protected final void onCancelled() {}
    
    /**
     * Refreshes the list only when a record changed and the task was not cancelled.
     */
    protected final void onPostExecute(Object result)
    {
      Boolean updated = (Boolean)result;
      if ((!isCancelled()) && (updated.booleanValue()) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
