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
   * Shared by all instances, and consulted in isParentReachable.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private static boolean firstRun = true;
  int accentColor = -1;
  private int toolbarColor;
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private String statusText;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int contrastColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private boolean timeBlinkState = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int autoPlayTrackIndex = -1;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayOnLoad;
  private boolean retainingInstance;
  private AudioService audioService;
  private AudioCacheService cacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  private boolean needRefresh;
  boolean showingTrackInfo;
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
   * Toggles the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its space, so the
   * controls do not shift while paused.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    public final void run()
    {
      if (Radio229546.this.currentTimeView != null)
      {
        TextView localTextView;
        int i;
        if (Radio229546.this.timeBlinkState)
        {
          localTextView = Radio229546.this.currentTimeView;
          i = 0;
        }
        else
        {
          localTextView = Radio229546.this.currentTimeView;
          i = 4;
        }
        localTextView.setVisibility(i);
        Radio229546.this.timeBlinkState = (!Radio229546.this.timeBlinkState);
      }
    }
  });
  /**
   * Reschedules itself every 1000 ms only while the service reports playing. Pausing or stopping
   * ends the polling.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Radio229546.this.audioService != null)
      {
        int i = Radio229546.this.audioService.getPosition();
        if (Radio229546.this.seekBar != null)
        {
          // A position of -1 means none is known, and the text shows "0:00".
          if (i != -1)
          {
            Radio229546.this.seekBar.setProgress(i);
            Radio229546.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Radio229546.this.seekBar.setProgress(i);
            Radio229546.this.setCurrentTimeText("0:00");
          }
          if (Radio229546.this.audioService.isPlaying()) {
            Radio229546.this.seekBar.postDelayed(Radio229546.this.progressUpdater, 1000L);
          }
        }
        else
        {
          if (i != -1) {
            Radio229546.this.setCurrentTimeText(TimeFormatter.format(i));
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
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The service reference can come back null. Everything below checks audioService before use.
      Radio229546.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).service.get());
      Radio229546.this.serviceBound = true;
      Radio229546.this.updateNowPlaying();
      // Resuming onto a paused stream restarts the blinking time display.
      if ((Radio229546.this.audioService != null) && (Radio229546.this.isPlayingCurrentPlaylist()) && (Radio229546.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (Radio229546.this.blinker != null) {
          Radio229546.this.blinker.start();
        }
      }
      if ((Radio229546.this.playlist != null) && (Radio229546.this.audioService != null))
      {
        Playlist localPlaylist = Radio229546.this.audioService.getPlaylist();
        // A service with no playlist gets this activity's playlist without starting playback.
        if ((localPlaylist == null) || (localPlaylist.size() == 0))
        {
          Radio229546.this.audioService.setPlaylist(Radio229546.this.playlist);
          Radio229546.this.audioService.playerType = 3;
          Radio229546.this.audioService.setAutoPlay(false);
        }
        else if (Radio229546.this.playlist.matches(localPlaylist))
        {
          // When the service already plays the same logical playlist, the activity adopts the
          // service's instance. Current index and state then stay in one object, and the list
          // adapter is switched to it.
          Radio229546.this.playlist = localPlaylist;
          Radio229546.this.audioService.playerType = 3;
          Radio229546.this.audioService.setAutoPlay(false);
          AudioListAdapter localAudioListAdapter = (AudioListAdapter)Radio229546.this.recyclerView.getAdapter();
          if (localAudioListAdapter != null) {
            localAudioListAdapter.setPlaylist(localPlaylist);
          }
        }
        // An explicit track index from the launch intent wins over plain autoplay. Both are
        // cleared so playback is started only once.
        boolean bool = (Radio229546.this.audioService.isStopped()) || ((Radio229546.this.audioService.isPaused()) && (!Radio229546.this.playlist.matches(Radio229546.this.audioService.getPlaylist())));
        if (Radio229546.this.autoPlayTrackIndex >= 0)
        {
          if (bool) {
            Radio229546.this.playTrack(Radio229546.this.autoPlayTrackIndex);
          }
          Radio229546.this.autoPlayTrackIndex = -1;
          Radio229546.this.autoPlayOnLoad = false;
        }
        else if (Radio229546.this.autoPlayOnLoad)
        {
          if (bool) {
            Radio229546.this.playTrack(0);
          }
          Radio229546.this.autoPlayOnLoad = false;
        }
      }
    }
    
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Radio229546.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The shared cache file is set as current before the per-activity file is merged into it.
      Radio229546.this.cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).service.get());
      Radio229546.this.cacheServiceBound = true;
      Radio229546.this.cacheService.setCurrentFile("audio_cache.dat");
      Radio229546.this.cacheService.loadAndMerge("Radio229546_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Radio229546.this.cacheServiceBound = false;
      // A lost cache service drops any task queued for it.
      Radio229546.this.pendingServiceTask = null;
    }
  };
  
  /**
   * Builds the share text. Example: title "Song", artist "A", year "1999" and no album give "Song
   * (A, 1999)". Album alone gives "Song (B)". A shareable item gets a space and its URI appended.
   * With no title the URI is used alone, and the result is always wrapped in the listening_to
   * string.
   */
  private String getNowPlayingText(AudioItem paramAudioItem)
  {
    String str = "";
    if (paramAudioItem != null)
    {
      String str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0))
      {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        int k;
        if ((str2 != null) && (str2.length() > 0)) {
          k = 1;
        } else {
          k = 0;
        }
        int n;
        if ((str3 != null) && (str3.length() > 0)) {
          n = 1;
        } else {
          n = 0;
        }
        int i1;
        if ((str4 != null) && (str4.length() > 0)) {
          i1 = 1;
        } else {
          i1 = 0;
        }
        if ((k != 0) || (n != 0) || (i1 != 0))
        {
          String str6 = str1 + " (";
          if (k != 0)
          {
            String str5 = str6 + str2;
            str6 = n != 0 ? str5 + ", " + str3 : str5;
            if (i1 != 0) {
              str6 = str6 + ", " + str4;
            }
          }
          else if (n == 0)
          {
            if (i1 != 0) {
              str6 = str6 + str4;
            }
          }
          else
          {
            str6 = str6 + str3;
            if (i1 != 0) {
              str6 = str6 + ", " + str4;
            }
          }
          str1 = str6 + ")";
        }
        if (paramAudioItem.isUrl()) {
          str = (str1.length() > 0 ? str1 + " " : str1) + paramAudioItem.uri;
        } else {
          str = str1;
        }
      }
      else
      {
        String str7 = paramAudioItem.uri;
        if ((str7 != null) && (str7.length() > 0)) {
          str = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { str });
  }
  
  private void setRingtoneWithPermission(int paramInt1, int paramInt2)
  {
    // The request code and row are stored first. The permission callback and the settings screen
    // result both resume from these fields.
    this.pendingRequestCode = paramInt1;
    this.pendingItemId = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // The same listener serves both buttons. -1 is the positive button and -2 the negative
            // one, and anything else just clears the pending request.
            switch (paramAnonymousInt)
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio229546.this.pendingRequestCode = -1;
            Radio229546.this.pendingItemId = -1;
          }
        });
      } else {
        // No rationale is needed, so the system prompt is shown directly.
        // onRequestPermissionsResult finishes the job.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. getRingtoneTypeName accepts
      // only the converted values.
      switch (paramInt1)
      {
      default: 
        break;
      case 1: 
        setRingtoneForItem(paramInt2, 1);
        break;
      case 2: 
        setRingtoneForItem(paramInt2, 2);
        break;
      case 3: 
        setRingtoneForItem(paramInt2, 4);
      }
      this.pendingRequestCode = -1;
      this.pendingItemId = -1;
    }
  }
  
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.LOAD", null, this, Radio229546_PlaylistManager.class);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229546_playlist.json");
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  void showTrackInfo(final AudioItem paramAudioItem, final LoadResult paramLoadResult)
  {
    // Pending state is cleared before posting, so a recreation from here on does not start the
    // lookup again.
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      // The handler was created with the activity on the main thread. Posting runs the dialog work
      // there, whichever thread completed the task.
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          Radio229546.this.removeDialog(3);
          String str1;
          // LoadResult.empty() is a sentinel compared by identity. It and null both mean no server
          // data, which leaves the Shoutcast row empty and hidden.
          if ((paramLoadResult != null) && (paramLoadResult != LoadResult.empty()))
          {
            String str5 = System.getProperty("line.separator");
            if (paramLoadResult.getSongTitle().length() > 0) {
              // Example: title "Radio X" and server "Srv" become "Radio X", a blank line, then
              // "Srv".
              Radio229546.this.trackInfoTitle = paramAudioItem.title + str5 + str5 + paramLoadResult.getSongTitle();
            } else {
              Radio229546.this.trackInfoTitle = paramAudioItem.title;
            }
            str1 = Radio229546.this.getString(paramLoadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str5 + Radio229546.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramLoadResult.currentListeners), Integer.valueOf(paramLoadResult.uniqueListeners) }) + str5 + Radio229546.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramLoadResult.peakListeners) }) + str5 + Radio229546.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramLoadResult.maxListeners) }) + str5 + Radio229546.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramLoadResult.bitrate) });
          }
          else
          {
            Radio229546.this.trackInfoTitle = paramAudioItem.title;
            str1 = "";
          }
          Radio229546.this.trackInfoShoutcast = str1;
          // Artist, album and year are always blanked for radio items, so onPrepareDialog hides
          // those rows.
          Radio229546.this.trackInfoArtist = "";
          Radio229546.this.trackInfoAlbum = "";
          Radio229546.this.trackInfoYear = "";
          Radio229546.this.trackInfoDescription = paramAudioItem.description;
          Radio229546.this.trackInfoScrollY = 0;
          Radio229546.this.showingTrackInfo = true;
          Radio229546.this.showDialog(2);
          Radio229546.this.isHtmlChanged(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Both the activity's playlist and the service's playlist are updated, since they can be
   * different instances. The mode is committed synchronously to the player preferences.
   */
  private void setShuffleMode(Playlist.PlayOrder paramPlayOrder, String paramString)
  {
    if (this.playlist != null) {
      this.playlist.playOrder = paramPlayOrder;
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null) {
      localPlaylist.playOrder = paramPlayOrder;
    }
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlayOrder.name());
        localEditor.commit();
      }
    }
    // A null or empty message keeps the change silent, as the menu handlers use it.
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Same pattern as setShuffleMode: service, activity playlist and the persisted "REPEAT_MODE" are
   * all updated.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and the service's
   * playlist is this activity's.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean bool;
    if ((paramBoolean) && (isPlayingCurrentPlaylist())) {
      bool = true;
    } else {
      bool = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (bool) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (bool) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }
  
  private boolean cachedFileExists(String paramString)
  {
    // False whenever the cache service is not bound or the path is null or empty.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getCachedPath(paramString)).exists());
  }
  
  private boolean isHtmlChanged(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the service without losing the track it is on.
   * If the service holds a different instance of the same logical playlist, the new instance gets
   * the service's current index. When that index no longer points at the service's current item,
   * the item is looked up in the new list, first as an item and then by URI. An index that is not
   * valid for the new list is not applied. The service's playback state is copied over, and the
   * new playlist is handed to the service in every case where both exist.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.ensureLoaded();
        if (!localPlaylist.isEqualTo((Object)this.playlist))
        {
          if (!localPlaylist.matches(paramPlaylist)) {
            // The service is playing some other playlist, so its index and state mean nothing
            // here. The new playlist is not handed over in this case.
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // The service's index is trusted only if the item at that index is still the item being
          // played. A list that was reordered or re-expanded can shift positions.
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        paramPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      // One Toast is reused so quick messages replace each other instead of queueing.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  private void requestWriteSettings(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingItemId = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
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
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.fennenix.muzica.populara.romaneasca"));
          // Request code 50 is the one onActivityResult waits for.
          Radio229546.this.startActivityForResult(localIntent, 50);
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Radio229546.this.pendingRequestCode = -1;
        Radio229546.this.pendingItemId = -1;
      }
    });
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  private void applyColorTheme(int paramInt)
  {
    // -1 means no color was supplied. The text color of the toolbar theme is used, and if that
    // attribute is missing the previous themeColor stays.
    if (paramInt == -1)
    {
      int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (k != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, k));
        this.themeColor = paramInt;
      }
    }
    else
    {
      this.themeColor = paramInt;
    }
    // The contrast color falls back to the theme color when no toolbar theme resolves.
    this.contrastColor = this.themeColor;
    int m = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (m != 0)
    {
      int n = ThemeUtils.getThemeColor(this, m);
      this.contrastColor = ThemeUtils.getTintColor(n, this.themeColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.themeColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.themeColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.stop);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void setRingtoneForItem(int paramInt1, int paramInt2)
  {
    // Checks run in order: external storage mounted, playlist present, row valid, item not live,
    // and a cellular radio for ringtone type 1. Each failure shows a long toast and returns.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      AudioItem localAudioItem = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasCellularRadio()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
  }
  
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }
  
  /**
   * The activity playlist's index is set first so the adapter and the service agree. Nothing is
   * started without both a list item and a bound service.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localAudioListAdapter != null) {
      localAudioItem = (AudioItem)localAudioListAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", paramInt);
      // Playback goes through startService so it outlives the binding. The bind follows only when
      // not yet bound.
      startService(localIntent);
      // Clearing the cached view makes updateNowPlaying fetch the title again, since it sets the
      // title only when trackTitleView is null.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.playbackConnection, 1);
      }
      else
      {
        updateNowPlaying();
      }
    }
  }
  
  private String getRingtoneTypeName(int paramInt)
  {
    // 0 means no string was chosen, which leads to the exception below.
    int i = 0;
    switch (paramInt)
    {
    case 3: 
    default: 
      break;
    case 1: 
      i = R.string.ringtone;
      break;
    case 2: 
      i = R.string.notification_sound;
      break;
    case 4: 
      i = R.string.alarm_sound;
    }
    if (i != 0) {
      return getString(i);
    }
    // Any type other than 1, 2 or 4 throws, including 3. Callers must pass the converted type, not
    // the request code.
    throw new IllegalArgumentException("Invalid type: " + paramInt);
  }
  
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  private void expandPlaylist()
  {
    // The PlaylistManager target is published through the static setter before the service starts.
    // Expansion saves to the same JSON file that loadPlaylist and savePlaylist use.
    Intent localIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio229546_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Radio229546/radio_playlist_790467_340820_229546";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.playOrder = getPlaylistShuffleMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.id = getClass().getName();
    Playlist localPlaylist = localPlaylistExpander.build();
    Radio229546_PlaylistManager.setCurrentPlaylist(localPlaylist);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229546_track_files);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229546_track_titles);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229546_track_descriptions);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229546_track_types);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229546_playlist.json");
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    stopRefreshAnimation();
  }
  
  private void setupPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      // The adapter is created once, and later loads only swap its playlist.
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio229546));
    }
    else
    {
      AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (localAudioListAdapter != null) {
        localAudioListAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      // Restores the scroll position saved as "listIndex" by savePlayerState.
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    // Autoplay runs only once both the playlist and the service exist. If either is missing, the
    // flags stay set so onServiceConnected or a later call can still act on them.
    if ((this.playlist != null) && (this.audioService != null))
    {
      Playlist localPlaylist;
      if (this.autoPlayTrackIndex >= 0)
      {
        localPlaylist = this.audioService.getPlaylist();
        boolean bool = this.playlist.matches(localPlaylist);
        // Playback starts only if the service is preparing, or is paused on a different playlist.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool))) {
          playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.autoPlayOnLoad) {
          return;
        }
        localPlaylist = this.audioService.getPlaylist();
        boolean bool = this.playlist.matches(localPlaylist);
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool))) {
          playTrack(0);
        }
      }
      this.autoPlayOnLoad = false;
    }
  }
  
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.fennenix.muzica.populara.romaneasca.AudioActivity", 0);
  }
  
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    String str = localSharedPreferences != null ? localSharedPreferences.getString("REPEAT_MODE", null) : null;
    return str != null ? Playlist.RepeatMode.valueOf(str) : Playlist.RepeatMode.OFF;
  }
  
  private Playlist.PlayOrder getPlaylistShuffleMode()
  {
    Playlist.PlayOrder localPlayOrder = null;
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    String str = localSharedPreferences != null ? localSharedPreferences.getString("PLAYLIST_MODE", null) : null;
    if (str != null) {
      localPlayOrder = Playlist.PlayOrder.valueOf(str);
    }
    if (localPlayOrder == null)
    {
      if (this.playlist != null) {
        return this.playlist.playOrder;
      }
      if (this.audioService != null) {
        return this.audioService.getPlayOrder();
      }
      localPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return localPlayOrder;
  }
  
  private void savePlayerState()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            // Playback state and current track are stored only when a playlist exists.
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * Most UI updates depend on this being true: the service exists and plays the same logical
   * playlist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Below API 23, writing system settings needs no runtime grant.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasCellularRadio()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // Only an explicit PHONE_TYPE_NONE counts as having no radio. A missing TelephonyManager is
    // treated as having one.
    if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0)) {
      return false;
    }
    return true;
  }
  
  private void stopRefreshAnimation()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      // the menu item is not created yet; apply once it is
      bool = true;
    }
    // When the menu item is missing, the flag records that this call is still owed.
    // onCreateOptionsMenu replays it, and the flag is saved across recreation as
    // "StartProgressWhenActionReady".
    this.refreshAnimating = bool;
  }
  
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    // Clears any owed call from stopRefreshAnimation so a later menu creation does not replay it.
    this.refreshAnimating = false;
  }
  
  /**
   * Does nothing unless the service plays this playlist. Progress polling starts only while
   * playing.
   */
  private void updateNowPlaying()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        // The title is written only when the view reference was dropped. playTrack and onStop
        // clear it to force a refresh.
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int i = this.audioService.getPosition();
        setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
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
  
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.action.SAVE", null, this, Radio229546_PlaylistManager.class);
    localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.FILENAME", "Radio229546_playlist.json");
    // The playlist to save is passed through the static field before the service starts.
    Radio229546_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions, such as a row without an adapter position, are ignored.
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    // Group ids select the action in onContextItemSelected and the item id carries the row: 6
    // info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is left out on devices without a cellular radio.
      if ((this.ringtoneAllowed) && (hasCellularRadio())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      // Back from the system write-settings screen. With the grant in place the storage-permission
      // step is retried, and without it the pending request is dropped.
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent localIntent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        if (this.playlist != null) {
          localIntent2.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
        } else {
          localIntent2.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", 0);
        }
        localIntent2.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
        startService(localIntent2);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent1);
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent localIntent6 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent6);
      }
    }
    else
    {
      Intent localIntent3;
      if (i == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          localIntent3 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(localIntent3);
        }
        else
        {
          // When the service is not playing this playlist, prev and next only move the local
          // selection and redraw the list. No sound starts.
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter localAdapter3 = this.recyclerView.getAdapter();
            if (localAdapter3 != null) {
              localAdapter3.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        }
      }
      else if (i == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          localIntent3 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(localIntent3);
        }
        else
        {
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
            if (localAdapter2 != null) {
              localAdapter2.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        }
      }
      else if (i == R.id.indicator_shuffle)
      {
        if (getPlaylistShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
          // Shuffle toggles between SHUFFLE and SEQUENTIAL, with a toast for the new mode.
          setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (i == R.id.indicator_repeat)
      {
        Playlist.RepeatMode localRepeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (localRepeatMode)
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
  
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // An item id of -1 carries no row, so the item goes to the superclass.
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    if (j != 6)
    {
      Intent intent = null;
      int k = 0;
      menuGroup: switch (j)
      {
      // Groups 1 to 3 check the write-settings grant first. setRingtoneWithPermission then checks
      // storage permission.
      case 1: 
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(1, i);
            return true;
          }
          requestWriteSettings(1, i);
          return true;
        }
        break;
      case 2: 
        if (this.notificationAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(2, i);
            return true;
          }
          requestWriteSettings(2, i);
          return true;
        }
        break;
      case 3: 
        if (this.alarmAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(3, i);
            return true;
          }
          requestWriteSettings(3, i);
          return true;
        }
        break;
      case 4: 
        if (this.shareAllowed)
        {
          int i1;
          if (this.playlist != null)
          {
            AudioItem localAudioItem1 = this.playlist.getItem(i);
            if (localAudioItem1 != null)
            {
              String str3 = getNowPlayingText(localAudioItem1);
              // With no share text, the share names the station instead.
              String str4 = str3.length() == 0 ? getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.accentColor) }) : str3;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", str4);
            }
            else
            {
              i1 = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, i1, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            i1 = R.string.error_no_playlist;
            Toast.makeText(this, i1, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      default: 
        // Groups 11 to 19 that finish their action fall through to the analytics calls and return
        // true. A break out of menuGroup skips them.
        switch (j)
        {
        case 11: 
          if (this.playlist != null)
          {
            AudioItem localAudioItem4 = this.playlist.getItem(i);
            if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.type.isLiveStream()))
            {
              // Two separate request codes come from RequestCodes.next(). PendingIntents that
              // differ only in extras are treated as the same intent, so a shared request code
              // would let one reuse or replace the other's extras.
              int m = RequestCodes.next();
              Playlist localPlaylist = this.playlist;
              String str1 = localAudioItem4.title;
              Intent localIntent4 = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.PLAY", null, this, AudioService.class);
              localIntent4.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TRACK_INDEX", i);
              localIntent4.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
              if (localPlaylist != null) {
                localIntent4.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_ID", localPlaylist.id);
              }
              localIntent4.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_MANAGER_PREFIX", Radio229546_PlaylistManager.getActionPrefix());
              if ((str1 != null) && (!str1.isEmpty())) {
                localIntent4.putExtra("com.fennenix.muzica.populara.romaneasca.extra.TITLE", str1);
              }
              Intent localIntent7 = Radio229546_PlaylistManager.createLoadIntent(this, "Radio229546_playlist.json");
              // The playback intent carries a ready-made load intent for this activity's playlist
              // file. The service can then reload the playlist when it starts from the download
              // without this activity.
              localIntent4.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localIntent7, 0));
              PendingIntent localPendingIntent = PendingIntent.getService(this, m, localIntent4, 0);
              if (localPendingIntent != null)
              {
                if (this.cacheService != null)
                {
                  // When the cache service is bound it is called directly. Otherwise the same
                  // request goes through an explicit DOWNLOAD intent that starts the service.
                  this.cacheService.startDownload(localAudioItem4.uri, false, true, localPendingIntent);
                  break;
                }
                Intent localIntent5 = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent5.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", localAudioItem4.uri);
                localIntent5.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", true);
                localIntent5.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY_INTENT", localPendingIntent);
                startService(localIntent5);
                break;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break menuGroup;
        case 12: 
          if (this.playlist != null)
          {
            AudioItem localAudioItem1 = this.playlist.getItem(i);
            if ((localAudioItem1 != null) && (localAudioItem1.isDownloadable()) && (!localAudioItem1.type.isLiveStream()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.download(localAudioItem1.uri);
                return true;
              }
              Intent localIntent1 = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent1.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", localAudioItem1.uri);
              localIntent1.putExtra("com.fennenix.muzica.populara.romaneasca.extra.AUTOPLAY", false);
              startService(localIntent1);
              return true;
            }
          }
          break menuGroup;
        case 13: 
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem localAudioItem2 = this.playlist.getItem(i);
            if (localAudioItem2 != null)
            {
              this.cacheService.cancelDownload(localAudioItem2.uri);
              return true;
            }
          }
          break menuGroup;
        case 14: 
        case 15: 
          playTrack(i);
          break;
        case 16: 
          // Pause and stop act only on the row that is the service's current track of this
          // playlist.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(localIntent2);
            return true;
          }
          break menuGroup;
        case 17: 
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent localIntent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(localIntent3);
            return true;
          }
          break menuGroup;
        // Stops playback if the row is current, then resets its saved progress to 0. The list is
        // redrawn only if something was reset.
        case 18: 
          if ((this.audioService != null) && (this.playlist != null))
          {
            if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              this.audioService.stopPlayback();
              if (this.cacheService != null) {
                this.cacheService.setProgress2(this.playlist.getUri(i), 0);
              }
              k = 1;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setProgress2(this.playlist.getUri(i), 0);
              k = 1;
            }
            if (k != 0)
            {
              RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
              if (localAdapter != null)
              {
                localAdapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break menuGroup;
        case 19: 
          if (this.playlist != null)
          {
            AudioItem localAudioItem3 = this.playlist.getItem(i);
            if (localAudioItem3 != null)
            {
              if (this.cacheService != null)
              {
                this.cacheService.deleteCachedFile(localAudioItem3.uri);
                return true;
              }
              Intent localIntent7 = new Intent("com.fennenix.muzica.populara.romaneasca.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent7.putExtra("com.fennenix.muzica.populara.romaneasca.extra.FROM_URI", localAudioItem3.uri);
              startService(localIntent7);
              return true;
            }
          }
          break menuGroup;
        default: 
          return super.onContextItemSelected(paramMenuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
    }
    else if (this.playlist != null)
    {
      AudioItem localAudioItem1 = this.playlist.getItem(i);
      if (localAudioItem1 != null)
      {
        localAudioItem1.type.isLiveStream();
        // The lookup starts in onPrepareDialog for dialog 3, which reads pendingItem.
        this.pendingItem = localAudioItem1;
        showDialog(3);
      }
    }
    return true;
  }
  
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio229546_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated view keeps the id from its own layout.
      localViewStub.setInflatedId(-1);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(8);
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
    // Row size changes do not resize the list, which lets the RecyclerView skip layout passes.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1) {
      this.accentColor = StationNames.getNameResId(this);
    }
    boolean bool1;
    if (paramBundle != null)
    {
      bool1 = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool1;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A track info lookup that was in progress at save time counts as showing track info, which
      // affects the playlist load age below.
      if (this.pendingItem != null) {
        bool1 = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshAnimating = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool1 = false;
    }
    Intent localIntent = getIntent();
    boolean bool2;
    if (localIntent != null)
    {
      this.autoPlayTrackIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
      bool2 = localIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      bool2 = false;
    }
    boolean bool3;
    // Autoplay happens only on a fresh launch. A restored instance or a launch from the playback
    // notification must not restart playback.
    if ((paramBundle == null) && (!bool2)) {
      bool3 = true;
    } else {
      bool3 = false;
    }
    this.autoPlayOnLoad = bool3;
    // While the playlist manager is already loading or expanding, no second request is sent. The
    // result arrives through PlaylistManagerReceiver.
    if (!Radio229546_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229546_track_types, R.array.Radio229546_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // 86400000 ms is 24 hours. It drops to 0 when the track info dialog is shown or being
        // fetched.
        long l2 = 86400000L;
        if ((this.showingTrackInfo) || (bool1)) {
          l2 = 0L;
        }
        loadPlaylist(l2);
      }
      else
      {
        // A playlist that needs no expansion is built right away from the resource arrays, so no
        // broadcast round trip is needed.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Radio229546/radio_playlist_790467_340820_229546";
        localPlaylistExpander = localPlaylistExpander.addTracks(this, R.array.Radio229546_track_files, R.array.Radio229546_track_titles, R.array.Radio229546_track_descriptions, R.array.Radio229546_track_types);
        localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander.playOrder = getPlaylistShuffleMode();
        localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander.id = getClass().getName();
        this.playlist = localPlaylistExpander.build();
        setupPlaylistView();
      }
    }
    else
    {
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229546_track_types, R.array.Radio229546_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Radio229546_PlaylistManager.isExpanding(this)) {
        stopRefreshAnimation();
      }
    }
    // 3 is the music stream, so hardware volume keys control playback volume here.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    applyColorTheme(-1);
  }
  
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      return super.onCreateDialog(paramInt);
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog cancels the running lookup and clears it, so it is not
          // restarted after recreation.
          if (Radio229546.this.pendingTask != null)
          {
            Radio229546.this.pendingTask.cancel(true);
            Radio229546.this.pendingTask = null;
            Radio229546.this.pendingItem = null;
            Radio229546.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    case 2: 
      // The inflated view is kept for onPrepareDialog and for saving the scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // The OK button and cancel both clear showingTrackInfo so the dialog is not restored.
          Radio229546.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Radio229546.this.showingTrackInfo = false;
        }
      }).create();
    }
  }
  
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // 2 shows the share action always in the toolbar.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for an expandable playlist. Otherwise it is removed and the
    // reference dropped.
    if (this.needRefresh)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      // Replays a refresh-indicator call that was requested before the menu existed.
      if (this.refreshAnimating) {
        stopRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  protected void onDestroy()
  {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    // Unbinding happens in onStop, so here the reference is only dropped.
    this.audioService = null;
    super.onDestroy();
  }
  
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    case R.id.refresh: 
      // Player state is saved first so the list position comes back after expansion.
      savePlayerState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.share: 
      String str2 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str3 = this.audioService.getNowPlayingText();
        // The service title is used unless it is the no_track placeholder.
        if ((str3 != null) && (str3.length() > 0) && (!str3.equals(getString(R.string.no_track)))) {
          str2 = getString(R.string.listening_to, new Object[] { str3 });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isUrl()))
        {
          if (str2.length() > 0) {
            str2 = str2 + " ";
          }
          str2 = str2 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str2 = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String str4 = str2.length() == 0 ? getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.accentColor) }) : str2;
      Intent localIntent2 = new Intent("android.intent.action.SEND");
      localIntent2.setType("text/plain");
      localIntent2.putExtra("android.intent.extra.TEXT", str4);
      startActivity(localIntent2);
      bool = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
      // Returning false also passes the shuffle items to the superclass.
      bool = false;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent localIntent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent3);
      }
      bool = true;
      break;
    default: 
      bool = false;
    }
    if (!bool)
    {
      if (super.onOptionsItemSelected(paramMenuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  protected void onPause()
  {
    super.onPause();
    savePlayerState();
    this.retainingInstance = false;
  }
  
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each optional section (heading, divider line and text) is shown only when its value is
      // non-empty. Otherwise all three are GONE so no empty heading remains.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
            localTextView1.setText(getString(R.string.track_has_no_title));
          } else {
            localTextView1.setText(this.trackInfoTitle);
          }
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(0);
          }
          if (localView4 != null) {
            localView4.setVisibility(0);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(8);
          }
          if (localView4 != null) {
            localView4.setVisibility(8);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(0);
          }
          if (localView6 != null) {
            localView6.setVisibility(0);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(0);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(8);
          }
          if (localView6 != null) {
            localView6.setVisibility(8);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(0);
          }
          if (localView8 != null) {
            localView8.setVisibility(0);
          }
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(8);
          }
          if (localView8 != null) {
            localView8.setVisibility(8);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(8);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(0);
          }
          if (localView10 != null) {
            localView10.setVisibility(0);
          }
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(0);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                public final void run()
                {
                  // The scroll is posted so it runs after layout. A scroll made before layout
                  // would be clamped to 0.
                  localScrollView.scrollTo(0, Radio229546.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(8);
          }
          if (localView10 != null) {
            localView10.setVisibility(8);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(8);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Dialog 3 starts the lookup for pendingItem when it is prepared. It also runs again when
      // the dialog is restored after recreation.
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (!localAudioItem.type.isLiveStream())
        {
          this.pendingItem = localAudioItem;
          TrackInfoListener local16 = new Radio229546TrackInfoListener(this, localAudioItem);
          if (localAudioItem.isAsset())
          {
            AssetInfoTask localAssetInfoTask = new AssetInfoTask(local16);
            this.pendingTask = localAssetInfoTask;
            try
            {
              String str2 = localAudioItem.uri;
              String str3 = this.playlist.folder;
              // Asset paths are relative to the playlist folder. For example, folder "music" and
              // URI "a.mp3" open "music/a.mp3".
              if ((str3 != null) && (!"".equals(str3))) {
                str2 = str3 + "/" + str2;
              }
              AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(str2);
              localAssetInfoTask.execute(new AssetFileDescriptor[] { localAssetFileDescriptor });
              return;
            }
            catch (IOException localIOException)
            {
              localIOException.printStackTrace();
              // On a missing asset, the pending state is cleared so the lookup is not retried
              // after recreation. The progress dialog is then replaced by the item's title and
              // description.
              this.pendingTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Radio229546TrackInfoFallback(this, localAudioItem));
              }
              return;
            }
          }
          RemoteMetadataTask localRemoteMetadataTask = new RemoteMetadataTask(local16);
          this.pendingTask = localRemoteMetadataTask;
          String[] arrayOfString = new String[1];
          arrayOfString[0] = localAudioItem.uri;
          localRemoteMetadataTask.execute(arrayOfString);
          return;
        }
        // Live items are fetched with Downloader unless their URI equals lastBadHtml. In that case
        // the info is shown at once with the empty LoadResult.
        if (isHtmlChanged(localAudioItem.uri))
        {
          this.pendingItem = localAudioItem;
          Downloader localDownloader = new Downloader(new Radio229546ResultListener(this, localAudioItem));
          this.pendingTask = localDownloader;
          String[] arrayOfString = new String[1];
          arrayOfString[0] = localAudioItem.uri;
          localDownloader.execute(arrayOfString);
        }
        else
        {
          showTrackInfo(localAudioItem, LoadResult.empty());
        }
      }
      else if (this.handler != null) {
        this.handler.post(new Radio229546ToastTask(this));
      }
    }
  }
  
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    case 1: 
      // An empty grant array, as after an interrupted request, counts as denial. The pending
      // request is cleared in every case below.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtoneForItem(this.pendingItemId, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtoneForItem(this.pendingItemId, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtoneForItem(this.pendingItemId, 4);
      }
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
  }
  
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists reload here. EXPANDED re-runs expansion, and SAVED reloads with a
    // 24-hour maximum age.
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus localPlaylistStatus = Radio229546_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change. onPause resets it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        // The scroll offset is read live from the dialog so the restored dialog reopens at the
        // same place.
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
    // These keys must match the ones read in onCreate.
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding blocks a second bind between bindService and onServiceConnected. Flag 1
    // creates the service if needed.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.fennenix.muzica.populara.romaneasca.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 3);
      bindService(localIntent, this.playbackConnection, 1);
    }
    // Receivers are registered only once and are unregistered and nulled in onStop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
      }
    }
    updateNowPlaying();
  }
  
  protected void onStop()
  {
    super.onStop();
    // A save is skipped while the manager is already saving or expanding.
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
      // Both flags are reset so onStart binds again.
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
    // Cached views are dropped so they are looked up again after restart.
    this.trackTitleView = null;
    this.seekBar = null;
    startRefreshAnimation();
  }
  
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch color, and the control bar keeps its background.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColorTheme(paramInt2);
  }
  
  protected void onUserLeaveHint() {}
  
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      // All service broadcasts are ignored while the service plays a playlist other than this
      // activity's.
      if (!Radio229546.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.fennenix.muzica.populara.romaneasca.broadcast.STATE_CHANGED".equals(str1))
      {
        String str5 = paramIntent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.STATE");
        paramIntent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name. Enum.valueOf throws for null or an unknown
        // name.
        switch (AudioService.PlaybackState.valueOf(str5))
        {
        default: 
          break;
        case Preparing: 
          if (Radio229546.this.audioService != null) {
            Radio229546.this.setTrackTitle(Radio229546.this.audioService.getNowPlayingText());
          }
          Radio229546.this.updatePlayPauseButtons(true);
          // The blinker can leave the time view INVISIBLE. Every state except Paused stops it and
          // forces the view visible again.
          if ((Radio229546.this.blinker != null) && (Radio229546.this.currentTimeView != null))
          {
            Radio229546.this.blinker.stop();
            Radio229546.this.currentTimeView.setVisibility(0);
          }
          if (Radio229546.this.seekBar != null) {
            Radio229546.this.seekBar.setProgress(0);
          }
          Radio229546.this.setCurrentTimeText("0:00");
          break;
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
            Radio229546.this.currentTimeView.setVisibility(0);
          }
          // The no_track placeholder is kept, and any other title is cleared on stop.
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
            Radio229546.this.currentTimeView.setVisibility(0);
          }
          break;
        case Paused: 
          Radio229546.this.updatePlayPauseButtons(false);
          if (Radio229546.this.blinker != null) {
            Radio229546.this.blinker.start();
          }
          break;
        }
        // List rows reflect playback state, so every state change redraws them.
        RecyclerView.Adapter localAdapter2 = Radio229546.this.recyclerView.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
      }
      else if ("com.fennenix.muzica.populara.romaneasca.broadcast.POSITION_CHANGED".equals(str1))
      {
        int n;
        if (Radio229546.this.seekBar != null)
        {
          n = paramIntent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
          Radio229546.this.seekBar.setProgress(n);
        }
        else
        {
          n = paramIntent.getIntExtra("com.fennenix.muzica.populara.romaneasca.extra.SEEK_POSITION", 0);
        }
        Radio229546.this.setCurrentTimeText(TimeFormatter.format(n));
      }
      else if ("com.fennenix.muzica.populara.romaneasca.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the no_track placeholder. While stopped, any other text
        // is blanked so a stale title does not come back.
        if ((str3 == null) || (str3.length() == 0)) {
          str3 = Radio229546.this.getString(R.string.no_track);
        } else if ((Radio229546.this.audioService != null) && (Radio229546.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio229546.this.statusText != null) && (!Radio229546.this.statusText.equals(Radio229546.this.getString(R.string.no_track)))) {
          str3 = "";
        }
        Radio229546.this.setTrackTitle(str3);
      }
      else
      {
        if ("com.fennenix.muzica.populara.romaneasca.broadcast.TRACK_CHANGED".equals(str1)) {
          return;
        }
        if ("com.fennenix.muzica.populara.romaneasca.broadcast.ERROR".equals(str1))
        {
          String str2 = paramIntent.getStringExtra("com.fennenix.muzica.populara.romaneasca.extra.ERROR_MESSAGE");
          if (str2 != null) {
            Radio229546.this.setTrackTitle(str2);
          }
        }
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean bool1 = false;
      if ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // Whether the service should take the fresh playlist is decided here, before this.playlist
        // is replaced. The test compares the service's playlist with the playlist the activity
        // held until now. A service with no playlist also qualifies.
        if ((Radio229546.this.audioService != null) && ((Radio229546.this.audioService.getPlaylist() == null) || (Radio229546.this.audioService.getPlaylist().matches(Radio229546.this.playlist)))) {
          bool1 = true;
        }
        Playlist.RepeatMode localRepeatMode1 = Radio229546.this.getSavedRepeatMode();
        Playlist.PlayOrder localPlayOrder1 = Radio229546.this.getPlaylistShuffleMode();
        Playlist localPlaylist3 = Radio229546_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist3 != null)
        {
          Radio229546.this.playlist = localPlaylist3;
          Radio229546.this.playlist.repeatMode = localRepeatMode1;
          Radio229546.this.playlist.playOrder = localPlayOrder1;
          Radio229546.this.syncServicePlaylist(Radio229546.this.playlist);
          Radio229546.this.setupPlaylistView();
          Radio229546.this.savePlaylist();
          if (bool1)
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
      if ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // No saved playlist is available, so one is built by expansion.
        Radio229546.this.expandPlaylist();
        return;
      }
      if ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((Radio229546.this.audioService != null) && ((Radio229546.this.audioService.getPlaylist() == null) || (Radio229546.this.audioService.getPlaylist().matches(Radio229546.this.playlist)))) {
          bool1 = true;
        }
        Playlist.RepeatMode localRepeatMode2 = Radio229546.this.getSavedRepeatMode();
        Playlist.PlayOrder localPlayOrder2 = Radio229546.this.getPlaylistShuffleMode();
        Playlist localPlaylist1 = Radio229546_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Radio229546.this.playlist = localPlaylist1;
          Radio229546.this.playlist.repeatMode = localRepeatMode2;
          Radio229546.this.playlist.playOrder = localPlayOrder2;
          Radio229546.this.syncServicePlaylist(Radio229546.this.playlist);
          Radio229546.this.setupPlaylistView();
          // No save is needed here, since expansion was asked to save afterwards.
          if (bool1)
          {
            Radio229546.this.audioService.setPlaylist(Radio229546.this.playlist);
            Radio229546.this.audioService.playerType = 3;
          }
        }
        Radio229546.this.startRefreshAnimation();
        return;
      }
      if ((!"com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.fennenix.muzica.populara.romaneasca.Radio229546.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.fennenix.muzica.populara.romaneasca.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // Only ERROR_EXPANDING changes anything: it clears the owed refresh-indicator call.
          switch (PlaylistStatus.valueOf(str2))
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET".equals(str1)) {
        "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR".equals(str1);
      }
    }
  }
  
  /**
   * Background pass that reconciles cache entries with the playlist and the service. It returns
   * TRUE when any entry changed, and the list is redrawn only then.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio229546 owner;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      // Reads owner's fields from a background thread while the UI thread may change them.
      Playlist localPlaylist = this.owner.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.owner.cacheService != null))
      {
        boolean bool2 = NetworkState.isWifi();
        boolean bool3 = NetworkState.isDownloadAllowed();
        if (this.owner.audioService != null)
        {
          boolean bool4 = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
          AudioItem localAudioItem1 = bool4 ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.owner.playlist.size();
          bool1 = false;
          // isCancelled is checked for each item so the cancel in onStop ends the loop early.
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = this.owner.playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str = localAudioItem2.uri;
              boolean bool5 = localAudioItem2.isSameAs(localAudioItem1);
              if (this.owner.cacheService.containsItem(str))
              {
                CacheItem localCacheItem = this.owner.cacheService.getItem(str);
                if (localCacheItem.pinned)
                {
                  // A flagged entry keeps its flag only on Wi-Fi with the cached file present. In
                  // every other case the flag is dropped.
                  if (!((bool2) && (this.owner.cachedFileExists(localCacheItem.fileName))))
                  {
                    this.owner.cacheService.setItemFlag(str, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded entry is flagged when on Wi-Fi with its file present. Otherwise
                  // it falls back to NONE.
                  if ((bool2) && (this.owner.cachedFileExists(localCacheItem.fileName))) {
                    this.owner.cacheService.setItemFlag(str, true);
                  } else {
                    this.owner.cacheService.setItemState(str, CacheItem.CacheState.NONE);
                  }
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState1 = localCacheItem.state;
                // Queued entries start downloading only when downloads are allowed and the item is
                // downloadable and not live.
                if ((bool3) && (localCacheState1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
                    this.owner.cacheService.download(localAudioItem2.uri);
                  }
                }
                else if (((localCacheState1 == CacheItem.CacheState.PLAYING) || (localCacheState1 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  this.owner.cacheService.setItemState(str, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              if ((bool4) && (bool5))
              {
                CacheItem.CacheState localCacheState2;
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming()) {
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  } else {
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // Only playing or paused states are recorded for the current item. Other states
                  // leave the entry as it is.
                  if (!this.owner.audioService.isPaused()) {
                    continue;
                  }
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                this.owner.cacheService.setItemState(str, localCacheState2);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          int m = this.owner.playlist.size();
          bool1 = false;
          for (int n = 0; (n < m) && (!isCancelled()); n++)
          {
            AudioItem localAudioItem3 = this.owner.playlist.getItem(n);
            if (localAudioItem3 != null)
            {
              String str = localAudioItem3.uri;
              if (this.owner.cacheService.containsItem(str))
              {
                CacheItem localCacheItem = this.owner.cacheService.getItem(str);
                if (localCacheItem.pinned)
                {
                  if ((bool2) && (this.owner.cachedFileExists(localCacheItem.fileName))) {
                    continue;
                  }
                  this.owner.cacheService.setItemFlag(str, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((bool2) && (this.owner.cachedFileExists(localCacheItem.fileName))) {
                    this.owner.cacheService.setItemFlag(str, true);
                  } else {
                    this.owner.cacheService.setItemState(str, CacheItem.CacheState.NONE);
                  }
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.owner.cacheService;
      }
      // TRUE tells onPostExecute that at least one entry changed.
      return new Boolean(bool1);
    }
    
    protected final void onCancelled() {}
    
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The adapter is redrawn only when the pass finished and changed something.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.owner.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
