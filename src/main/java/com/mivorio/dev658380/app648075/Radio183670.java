/*
 * Shows a playlist of audio items, including live streams, and plays, pauses and stops them
 * through a bound AudioService. It also offers per-track context actions: track information,
 * sharing, and setting a sound as ringtone, notification or alarm. onCreate either builds the
 * playlist straight from array resources or, when those entries need expanding, asks
 * Radio183670_PlaylistManager to load, expand and save it, with results arriving as broadcasts to
 * PlaylistManagerReceiver. onStart binds the playback service and registers the receivers; onStop
 * saves an expandable playlist, unbinds and unregisters. Playback broadcasts then drive the title,
 * elapsed time, play/pause buttons and a time display that blinks while paused.
 */
package com.mivorio.dev658380.app648075;

import android.Manifest;
import android.app.Dialog;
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
import android.view.ViewGroup;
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
 * The activity is its own click listener for the transport ids handled in onClick. It also serves
 * PlaylistAdapter as the context menu builder and as the row click handler, so row taps and long
 * presses both come back here with a row index.
 */
public class Radio183670 extends MivorioActivity implements View.OnClickListener,
         PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
   private static boolean                            initialized        = true;
   /**
    * Static, so it is shared by every instance of this activity; isHelperEnabled passes it this
    * activity and the string "none".
    */
   private static ActivityHelper                     activityHelper     = new ActivityHelper();
   /**
    * Name of the SharedPreferences file that holds the shuffle and repeat mode names under
    * PLAYLIST_MODE and REPEAT_MODE. The scroll position and playback values go instead to
    * getPreferences, which is a separate per-activity file.
    */
   private static final String                       PREFS_NAME         = "com.mivorio.dev658380.app648075.AudioActivity";
   /**
    * Intent extra keys under which expandPlaylist sends the ids of the four track array resources
    * to the playlist manager service.
    */
   private static final String                       FILES_ARRAY_RES_ID    = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
   private static final String                       TITLES_ARRAY_RES_ID   = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
   private static final String                       DESCRIPTIONS_ARRAY_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String                       TRACK_TYPES_ARRAY_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * The same file name is sent with the LOAD, EXPAND and SAVE requests, so a playlist saved after
    * expanding is the one a later LOAD asks for.
    */
   private static final String                       PLAYLIST_FILE      = "Radio183670_playlist.json";
   /**
    * Folder set on every playlist builder here; for asset tracks onPrepareDialog prefixes the
    * playlist's folder to the item uri before opening the file.
    */
   private static final String                       PLAYLIST_FOLDER    = "Radio183670/radio_playlist_648075_658380_183670";

   /**
    * Keys of the saved instance state bundle, written in onSaveInstanceState and read back in
    * onCreate; the album, artist, year, ShoutcastInfo text and scroll keys are written as literals
    * in those two methods instead.
    */
   private static final String                       INFO_TITLE         = "TrackInfoTitle";
   private static final String                       LAST_BAD_HTML      = "LastBad7Html";
   private static final String                       INFO_DESCRIPTION   = "TrackInfoDescription";
   private static final String                       GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String                       SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String                       NOW_PLAYING_TEXT   = "StatusText";
   /**
    * These keys preserve the deferred spinner request and whether the refresh menu item is wanted,
    * so the options menu is rebuilt the same way after recreation.
    */
   private static final String                       START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String                       NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String                       PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * EXTRA_TRACK_INDEX tells the service which track to start. PLAYER_TYPE_RADIO has the same
    * value 3 that is written directly into audioService.playerType throughout this class.
    */
   private static final String                       EXTRA_TRACK_INDEX  = "com.mivorio.dev658380.app648075.extra.TRACK_INDEX";
   private static final String                       EXTRA_PLAYER_TYPE  = "com.mivorio.dev658380.app648075.extra.PLAYER_TYPE";
   private static final int                          PLAYER_TYPE_RADIO  = 3;

   /**
    * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; the getting-info
    * progress dialog is always removed before the info dialog is shown.
    */
   private static final int                          DIALOG_TRACK_INFO  = 2;
   private static final int                          DIALOG_GETTING_TRACK_INFO = 3;

   // Context menu group ids
   private static final int                          MENU_SET_RINGTONE  = 1;
   /**
    * Each menu item added in onCreateItemContextMenu carries one of these as its group id and the
    * playlist row index as its item id. That is how onContextItemSelected recovers both the action
    * and the row from a single MenuItem.
    */
   private static final int                          MENU_SET_NOTIFICATION = 2;
   private static final int                          MENU_SET_ALARM     = 3;
   private static final int                          MENU_SHARE         = 4;
   private static final int                          MENU_TRACK_INFO    = 6;
   /**
    * The download, cache, playback and delete groups are handled in onContextItemSelected the same
    * way, with the row index taken from the item id.
    */
   private static final int                          MENU_DOWNLOAD      = 11;
   private static final int                          MENU_DOWNLOADS     = 12;
   private static final int                          MENU_CANCEL_DOWNLOAD = 13;
   private static final int                          MENU_PLAY          = 14;
   private static final int                          MENU_RESTART       = 15;
   private static final int                          MENU_PAUSE         = 16;
   private static final int                          MENU_STOP          = 17;
   private static final int                          MENU_RESET_PROGRESS = 18;
   private static final int                          MENU_DELETE        = 19;

   // Permission request codes
   private static final int                          REQUEST_RINGTONE   = 1;
   /**
    * The three request codes serve both as the values stored in pendingRequestCode and as the
    * codes passed to requestPermissions, so onRequestPermissionsResult can map each back to a
    * RingtoneManager type. The settings page uses the separate code 50 with
    * startActivityForResult, which keeps it apart from codes 1 to 3.
    */
   private static final int                          REQUEST_NOTIFICATION = 2;
   private static final int                          REQUEST_ALARM      = 3;
   private static final int                          PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

   /*================================================================================
                   P R I V A T E   F I E L D S
     ================================================================================*/

   private AudioService                              audioService;
   /**
    * Each receiver is created and registered in onStart only while its field is null, and
    * unregistered and set back to null in onStop. A non-null field therefore means a current
    * registration.
    */
   private AudioServiceReceiver                      audioServiceReceiver;
   /**
    * Set when cacheConnection connects. Every use checks for null, and the download and delete
    * actions fall back to starting AudioCacheService with an intent when it is absent.
    */
   private AudioCacheService                         audioCacheService;
   private SetRingtoneReceiver                       setRingtoneReceiver;
   private PlaylistManagerReceiver                   playlistManagerReceiver;
   /**
    * Cancelled and cleared in onStop so no pass over the playlist keeps running while the activity
    * is stopped.
    */
   private CacheSyncTask                             cacheSyncTask;
   /**
    * Created in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog to fill the
    * fields and by onSaveInstanceState to read the scroll position.
    */
   private View                                      trackInfoView;
   /**
    * True when the track resources need expanding through the playlist manager. It decides between
    * a LOAD request and a direct resource build in onCreate, whether onStop saves the playlist
    * file, and whether onRestart refreshes the ad.
    */
   private boolean                                   playlistExpandable;
   /**
    * True only for an activity created without saved state. Whichever of onServiceConnected or
    * refreshPlaylistView first sees both a playlist and a connected service runs the auto-play
    * check and clears the flag, so the check happens at most once.
    */
   private boolean                                   firstLaunch;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean                                   retainingInstance;
   protected RecyclerView                            recyclerView;
   protected LinearLayoutManager                     layoutManager;
   /**
    * The refresh item from the options menu. It stays null when needRefreshAction is false or
    * before the menu exists, and showProgress needs it to put the spinner in place.
    */
   private MenuItem                                  refreshMenuItem;
   /**
    * Remembers a showProgress call made before the menu existed; onCreateOptionsMenu replays it
    * once refreshMenuItem has been found.
    */
   private boolean                                   progressWhenActionReady;
   private boolean                                   needRefreshAction;
   /**
    * The playlist shown in the list. After onServiceConnected finds the service on the same
    * playlist, this field holds the service's own instance, so index and state changes are shared
    * between the two.
    */
   private Playlist                                  playlist;
   private PlaylistLoader                            loadTask;
   private SeekBar                                   seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private int controlsColor;

   
   /*================================================================================
                   C O N N E C T I O N S
     ================================================================================*/

   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through serviceReference, and get() can yield null; that
         // is why audioService is null-checked below rather than assumed.
         AudioServiceBinder binder = (AudioServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;
         updateNowPlaying();
         // When the service is paused on this playlist, the time display starts blinking right
         // away instead of waiting for the next state broadcast.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null)
               blinker.start();
         }
         // Three cases. If the service has no playlist or an empty one, it receives ours. If it
         // already holds the same playlist, the activity adopts the service's instance and gives
         // it to the adapter. If it plays a different non-empty playlist, that playlist is left
         // untouched here.
         if (playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(currentPlaylist)) {
               // Taking the service's object rather than keeping a separate one means the list
               // sees the same current index and playback state that the service updates.
               playlist = currentPlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(currentPlaylist);
            }
            // On a fresh launch the first track starts once the service is connected, if it is
            // stopped or paused on a different playlist.
            if (firstLaunch) {
               // For example, a service paused on another playlist gets track 0 of this playlist
               // started. A service paused on this same playlist is left paused.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                  playTrack(0);
               firstLaunch = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps the old reference, and onStop decides on
         // unbinding from serviceBound and serviceBindRequested.
         serviceBound = false;
      }
   };
   private boolean cacheServiceBound;
   /**
    * Connection for the cache service; the same AudioServiceBinder type carries the service
    * reference here as it does for playback.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         AudioServiceBinder binder = (AudioServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheServiceBound = true;
         // Points the cache service at the data file for this playlist before any download,
         // progress or delete call is made on it.
         audioCacheService.selectFile("Radio183670_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         loadTask = null;
      }
   };
   private TextView timeCurrentView;
   private TextView trackTitleView;
   /**
    * Each run flips timeCurrentView between visible and invisible, so repeated runs by
    * BlinkController make the time blink. It is started when playback pauses and stopped on
    * Playing, Preparing and Stopped, each of which forces the view visible again.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if (timeCurrentView != null) {
            // blinkVisible holds the state to apply on this run and is then inverted, so two runs
            // in a row give visible, then invisible.
            if (blinkVisible)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /*================================================================================
                   D A T A   F I E L D S
   ================================================================================*/

   
   /**
    The task that retrieves track information while the progress dialog shows
    */
   TrackInfoTask infoTask;

   /**
    The item whose information is being retrieved
    */
   AudioItem pendingTrackItem;

   /**
    Information held if the dialog is being recreated
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * trackInfoScrollY is read from the dialog's scroll view in onSaveInstanceState and reapplied
    * in onPrepareDialog; showTrackInfo resets it to 0 so a new dialog opens at the top.
    */
   int trackInfoScrollY;

   /**
    Whether the track information dialog is showing
    */
   boolean showingTrackInfo;

   /**
    The stream URL for which metadata is not requested again
    */
   volatile String lastBadHtml;

   /**
    * The last text passed to setTrackTitle. It is saved across recreation and compared with the
    * no_track string to decide whether a stopped state blanks the title.
    */
   private String statusText;
   // This extra field holds the request code for permissions that have not yet been granted
   private int pendingRequestCode = -1;
   // This extra field holds the index for permissions that have not yet been granted
   private int pendingItemIndex = -1;
   /**
    * Stays -1 until onCreate fills it from AppTheme.getThemeId; both share actions pass it to
    * AppTheme.getAppName for the fallback message.
    */
   int defaultTitleId = -1;
   /** The type of player to use */
   private PlayerType playerType = PlayerType.STREAM;
   /** The toast reused for status messages */
   private Toast toast = null;
   /**
    * themeColor and accentColor start at this value and are replaced in applyThemeColors when the
    * toolbar theme attribute resolves or an explicit text color is given.
    */
   private int themeColor = 0xdfffffff;
   private int accentColor = 0xdfffffff;
   /**
    * serviceBound is set by the connection callback, and serviceBindRequested when bindService is
    * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
    * bind still in progress is also released.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /** set to <code>true</code> if the player should display ring tones handling */
   private boolean ringtoneEnabled = false;
   /** set to <code>true</code> if the player should display notification handling */
   private boolean notificationEnabled = false;
   /** set to <code>true</code> if the player should display alarm handling */
   private boolean alarmEnabled = false;
   /** set to <code>true</code> if the player should display track sharing */
   private boolean shareEnabled = true;
   private boolean shareOnToolbar = false;
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity, the main thread, so the runnables posted
    * from lookup callbacks change dialogs and fields there.
    */
   private final Handler handler = new Handler();
   /** The rotation of the display at creation */
   private int displayRotation = -1;

   /*================================================================================
   P R I V A T E   M E T H O D S
   ================================================================================*/

   private String buildTrackLabel(final AudioItem item) {
      String label = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist, album = item.album, year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            label = title;
            // The bracket is added only when at least one of the three parts is present, so a
            // title alone stays as "Morning" with no empty brackets.
            if (hasArtist || hasAlbum || hasYear) {
               label += " (";
               if (hasArtist) {
                  label += artist;
                  if (hasAlbum)
                     label += ", " + album;
                  if (hasYear)
                     label += ", " + year;
               }
               else if (hasAlbum) {
                  label += album;
                  if (hasYear)
                     label += ", " + year;
               }
               else if (hasYear) {
                  label += year;
               }
               label += ")";
            }
            if (item.hasShareableUri()) {
               if (label.length() > 0)
                  label += " ";
               label += item.uri;
            }
         }
         else {
            // In this branch the uri is used whether or not hasShareableUri holds, since it is the
            // only text available.
            String url = item.uri;
            if (url != null && url.length() > 0)
               label += item.uri;
            else
               label = "";
         }
      }
      // The label is wrapped in R.string.listening_to unless it is empty.
      return label.length() == 0 ? label : getString(R.string.listening_to, label);
   }

   /**
    Displays metadata shoutcast in a dialog.

    @param item  The item whose track information is to be displayed.
    @param track The information to be displayed. Specify ShoutcastInfo.empty() if no information is available.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo track) {
      // Clearing infoTask and pendingTrackItem first marks the lookup as finished, so a later
      // cancel of the progress dialog finds no task to cancel. The dialog work is posted to
      // handler so it runs on the main thread after the current callback returns.
      infoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // The comparison is by reference against the shared empty instance, which the
               // metadata path passes when no lookup was made.
               if (track != null && track != ShoutcastInfo.empty()) {
                  String lineBreak = System.getProperty("line.separator");
                  // For example, an item titled "Jazz" whose stream reports the song "Blue" gives
                  // "Jazz", two line breaks, then "Blue"; with no song title, the item title is
                  // used alone.
                  if (track.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + lineBreak + lineBreak + track.getSongTitle();
                  else
                     trackInfoTitle = item.title;
                  // Builds one line each for online or offline status (any non-zero status counts
                  // as online), current and unique listeners, peak listeners, maximum listeners
                  // and bitrate, joined with the system line separator.
                  trackInfoShoutcast = (track.status != 0 ? getString(R.string.metadata_status_online) :
                           getString(R.string.metadata_status_offline)) + lineBreak +
                           getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineBreak +
                           getString(R.string.metadata_peak_listeners, track.peakListeners) + lineBreak +
                           getString(R.string.metadata_max_listeners, track.maxListeners) + lineBreak +
                           getString(R.string.metadata_bitrate, track.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // This path has no artist, album or year, so these are blanked, and onPrepareDialog
               // then hides their rows instead of showing values left over from an earlier track.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog leads to onPrepareDialog, which copies the fields set above into the
               // dialog views.
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    Sets and saves the shuffle mode.
    
    @param mode    The new shuffle mode.
    @param message The message to display when the mode change has been completed. If <code>null</code> is specified
                   then no message is displayed.
    */
   private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
      // The mode is written to both the local playlist and the service's playlist, which may be
      // one object, so the change takes effect whether or not this playlist is playing. The enum
      // name is stored under PLAYLIST_MODE, and getShuffleMode reads it back with valueOf.
      if (playlist != null)
         playlist.shuffleMode = mode;
      Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (currentPlaylist != null)
         currentPlaylist.shuffleMode = mode;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a getShuffleMode call right after this sees the new
            // value.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    Sets and saves the new repeat mode.
    
    @param mode    The new repeat mode.
    @param message The message to display when the mode change has been completed. If <code>null</code> is specified
                   then no message is displayed.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
      // The service is told through setRepeatMode rather than by writing its playlist field.
      // Loaded and expanded playlists are set to OFF in PlaylistManagerReceiver whatever is stored
      // here.
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * OK and Cancel share one listener, which tells them apart by its which argument. Back, or a
    * touch outside the dialog, goes to cancelListener instead.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button replaces the play button only while the service is playing and the playing
    * playlist is this one; in every other case play is shown and pause is hidden. Views are looked
    * up on first use and cached in the fields.
    */
   private void updatePlayButtons(boolean isPlaying) {
      boolean showPauseButton = isPlaying && isPlayingPlaylist();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         if (showPauseButton)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showPauseButton)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    Whether the cached file of the specified item exists.
    */
   private boolean cachedFileExists(String url) {
      // False when no cache service is bound or the url is null or empty; otherwise it checks the
      // file at the path the cache service gives for the url.
      return audioCacheService != null && url != null && url.length() > 0 &&
               new File(audioCacheService.getPath(url)).exists();
   }

   /**
    * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
    * non-null url counts as new. onPrepareDialog uses it to skip a metadata fetch for the stream
    * recorded there.
    */
   private boolean isNewBadHtml(final String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Sets the specified item as the specific type of ringtone once the external storage
    * permission has been granted or confirmed to be already granted.
    * @param requestCode One of the REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM codes
    * @param index The index of the item to set as a ringtone
    */
   private void setRingtoneWithPermission(int requestCode, final int index) {
      // Note the index and type in an instance variable in case this is recreated while the
      // permission is being requested.
      pendingRequestCode = requestCode;
      pendingItemIndex = index;
      // Three outcomes. If the storage permission is missing and a rationale is due, a confirm
      // dialog asks first. If it is missing without a rationale, the system prompt opens and
      // onRequestPermissionsResult finishes the work. If it is granted, the sound is set now and
      // the pending values are cleared.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
               PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Display a rationale to the user and await the response
            String attribution = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                     }
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request uses the field, not the parameter, so it sends the code
                        // stored on entry to this method.
                        ActivityCompat.requestPermissions(Radio183670.this,
                                 new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                     }
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Same processing as clicking Cancel
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            };
            showConfirmDialog(attribution, listener, cancelListener);
         }
         else {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                     new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // Permission has already been granted
         switch (requestCode) {
            // Maps each request code to its RingtoneManager type; any other code sets nothing but
            // still clears the pending values.
            case REQUEST_RINGTONE:
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_NOTIFICATION:
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_ALARM:
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         // Clear the pending info
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * One Toast is created lazily and reused, so a new message replaces the text of the one on
    * screen instead of queueing another. Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    Requests the WRITE_SETTINGS permission for the specified ringtone type.
    @param requestCode One of the REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM codes
    @param index       The index of the item to set as a ringtone
    */
   private void requestWriteSettings(int requestCode, final int index) {
      // Note the index and type in an instance variable in case this is recreated
      // while the permission is being requested.
      pendingRequestCode = requestCode;
      pendingItemIndex = index;
      // Prompt the user to allow altering system settings
      String attribution = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
               }
               case DialogInterface.BUTTON_POSITIVE: {
                  // Opens the system page where the user can allow this package to modify system
                  // settings. The outcome returns to onActivityResult under code 50, where
                  // canWriteSettings is checked again.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                  startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                  break;
               }
               default: {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            // Same processing as clicking Cancel
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      };
      showConfirmDialog(attribution, listener, cancelListener);
   }

   /**
    * The view is looked up on first use and cached; if the layout has no such view, the text is
    * dropped without error.
    */
   private void setTimeText(String time) {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(time);
   }

   /**
    * Sets the theme colors for the controls
    *
    * @param textColor The color to apply, or -1 to use the toolbar theme's color
    */
   private void applyThemeColors(int textColor) {
      // Set the color for play, pause and stop
      if (textColor == -1) {
         int colorThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         // check in case it's missing in a custom theme
         if (colorThemeRes != 0) {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeRes));
         }
      }
      else {
         themeColor = textColor;
      }
      // accentColor starts equal to themeColor and is replaced by the toolbar theme's text color,
      // with themeColor passed as the second argument to getTextColor.
      accentColor = themeColor;
      int colorThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      // check in case it's missing in a custom theme
      if (colorThemeRes != 0) {
         accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeRes), themeColor);
      }
      // SRC_IN keeps each icon's shape and fills it with the color, so the play, pause and stop
      // images take the theme color.
      ImageView view = (ImageView)findViewById(R.id.play);
      if (view != null)
         view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      view = (ImageView)findViewById(R.id.pause);
      if (view != null)
         view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(themeColor);
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(themeColor);
      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if (stopView != null)
         stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Sets the item at the specified index as the specified type of ringtone.
    *
    * @param index      The index of the item to set
    * @param ringToneType The type of ringtone that is being set.
    */
   private void setAsSound(int index, int ringToneType) {
      // check if external storage is available
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
               if (item.type.isLive()) {
                  // A live item is refused with a message that names the requested sound type
                  // through soundTypeName.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                           soundTypeName(ringToneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
               }
               else {
                  // Set the specified index as the specified ringtone type
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER",
                           playlist.folder);
                  setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE",
                           ringToneType);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                  soundTypeName(ringToneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * statusText is updated even when no title view is found, so the text still reaches the saved
    * state and is reapplied in onCreate.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Marks the index as current, then starts playback only when the adapter has an item at that
    * index and the service is connected; without audioService nothing is started. The service
    * receives this playlist, auto-play off and player type 3, and the play action carries the
    * index.
    */
   private void playTrack(int index) {
      if (playlist != null)
         playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying fetch the service's now-playing text
            // again, because it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // An activity that is not yet bound binds here, and onServiceConnected then calls
            // updateNowPlaying, so both branches end with the display refreshed.
            if (!serviceBound) {
               serviceBindRequested = true;
               // This will call updateNowPlaying once bound
               bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updateNowPlaying();
            }
         }
      }
   }

   /**
    * Only the three RingtoneManager types used in this class are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String soundTypeName(int ringtoneType) {
      String name;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }

   /**
    * Registers a fresh playlist shell with the playlist manager through its static
    * setCurrentPlaylist. It then sends the array resource ids and file name with an EXPAND request
    * that asks for the result to be saved. The spinner shown here stays until
    * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent loadPlaylistIntent = new Intent(
               "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.EXPAND",
               null, getApplicationContext(), Radio183670_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.folder = PLAYLIST_FOLDER;
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.activityClassName = getClass().getName();
      // The shell is handed over through a static field before startService sends the EXPAND
      // request.
      Radio183670_PlaylistManager.setCurrentPlaylist(builder.build());
      loadPlaylistIntent.putExtra(FILES_ARRAY_RES_ID, R.array.Radio183670_track_files);
      loadPlaylistIntent.putExtra(TITLES_ARRAY_RES_ID, R.array.Radio183670_track_titles);
      loadPlaylistIntent.putExtra(DESCRIPTIONS_ARRAY_RES_ID, R.array.Radio183670_track_descriptions);
      loadPlaylistIntent.putExtra(TRACK_TYPES_ARRAY_RES_ID, R.array.Radio183670_track_types);
      loadPlaylistIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      loadPlaylistIntent.putExtra(
               "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(loadPlaylistIntent);
      showProgress();
   }

   /**
    * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
    * the listIndex saved by savePlaybackPrefs, or 0 when none is stored. On a fresh launch with
    * the service already connected, it makes the same auto-play decision as onServiceConnected.
    */
   private void refreshPlaylistView() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                     this, this, this, playlist, R.layout.audio_list_row_radio183670));
         else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(index);
         }
         // On a fresh launch start the first track unless this playlist is already paused in the service
         if (firstLaunch && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // For example, a stopped service starts track 0, while a service paused on this same
            // playlist is left paused; either way firstLaunch is cleared.
            boolean active =
                     audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
            if (active)
               playTrack(0);
            firstLaunch = false;
         }
      }
   }

   /**
    * Order of preference: the mode saved under PLAYLIST_MODE, then the current playlist's mode,
    * then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
    * valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      String savedMode = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (mode == null) {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION), together
    * with the playlist's state name and current index. Nothing is saved before layoutManager
    * exists.
    */
   private void savePlaybackPrefs() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;
         // Store values between instances here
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
    * True only when the service is connected and holds the same playlist as this activity; most UI
    * updates driven by the service are gated on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * On API 23 and later, writing system settings needs the user's explicit grant, checked with
    * Settings.System.canWrite. Earlier versions rely on the manifest permission alone, so true is
    * returned.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }
      else {
         canWrite = true;
      }
      return canWrite;
   }

   /**
    * Defaults to true when no TelephonyManager is available; false only when the phone type is
    * PHONE_TYPE_NONE.
    */
   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
         int phoneType = telephonyManager.getPhoneType();
         result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
      }
      return result;
   }

   /**
    * Replaces the refresh item's icon with the indeterminate progress layout. When the menu is not
    * built yet, the request is remembered and replayed by onCreateOptionsMenu.
    */
   private void showProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         progressWhenActionReady = false;
      }
      else {
         // Can only show the progress when the menu item is ready.
         progressWhenActionReady = true;
      }
   }

   /**
    * Restores the refresh icon and drops any deferred request, so a later menu rebuild does not
    * show the spinner again.
    */
   private void hideProgress() {
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, (View)null);
      progressWhenActionReady = false;
   }

   /**
    * Does nothing unless this playlist is the one the service holds. While the service is active,
    * it shows the position, or "0:00" for -1. While playing, it restarts the one-second
    * progressUpdater, removing any queued run first so that only one chain of updates is running.
    */
   private void updateNowPlaying() {
      if (audioService != null && isPlayingPlaylist()) {
         if (audioService.isActive()) {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getPosition();
            if (pos != -1)
               setTimeText(TimeFormatter.format(pos));
            else
               setTimeText("0:00");
            // Set a timer to get the time in a second
            if (audioService.isPlaying()) {
               if (timeCurrentView != null) {
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
         else {
            setTimeText("0:00");
         }
         updatePlayButtons(audioService.isPlaying());
      }
   }

   /**
    * Hands the current playlist to the manager through its static field, then asks it to write
    * PLAYLIST_FILE; the manager answers with PLAYLIST_SAVED.
    */
   private void savePlaylistFile() {
      Intent savePlaylistIntent = new Intent(
               "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.SAVE", null,
               this, Radio183670_PlaylistManager.class);
      savePlaylistIntent.putExtra(
               "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      Radio183670_PlaylistManager.setCurrentPlaylist(playlist);
      startService(savePlaylistIntent);
   }

   /**
    Hands the specified playlist to the service, keeping the track that the service has current.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // When the service holds another instance of the same playlist, the new playlist takes over
      // the service's current track. It first uses the stored index if that still points at the
      // service's current item, otherwise it finds that item, or failing that its uri, in the new
      // list. A service on an unrelated playlist is left unchanged by the early return.
      if (audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            Playlist.prepare();
            // The callers in PlaylistManagerReceiver assign the new playlist to the playlist field
            // before calling, so this compares the service's list with the same list that was
            // passed in as newPlaylist.
            if (!currentPlaylist.isEqualTo(playlist)) {
               if (!currentPlaylist.isSameAs(newPlaylist))
                  return;
               int currentIndex = currentPlaylist.getCurrentIndex();
               // For example, if service index 4 no longer matches the service's current item, the
               // index becomes that item's position in the new list, say 6. If the item is found
               // nowhere, the index becomes -1 and the new list's own index is left as it was.
               if (currentIndex == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem trackItem = audioService.getCurrentItem();
                  if (trackItem != null) {
                     currentIndex = newPlaylist.indexOf(trackItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(trackItem.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The playback state is copied whenever the service had any playlist, including when
            // the two were already equal, so the list shows the service's state.
            newPlaylist.playbackState = audioService.getState();
         }
         // A connected service receives the new playlist here even when it held none before.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Reschedules itself every 1000 ms only while the service is playing, so the chain ends on
    * pause or stop. It updates the seek bar when one is cached, and otherwise only the time text,
    * whose view then carries the repeat.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /*================================================================================
         O V E R R I D A B L E   M E T H O D S
   ================================================================================*/

   @Override
   protected final void applyColors(int controlsColor, int textColor) {
      // -1 means keep the current controls background; the text color is passed on to
      // applyThemeColors, where -1 means take it from the theme.
      if (controlsColor != -1) {
         this.controlsColor = controlsColor;
         LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
         if (container != null)
            container.setBackgroundColor(this.controlsColor);
      }
      applyThemeColors(textColor);
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null) {
         if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
               menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
               menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
               menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
               menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Returns the class names listed in the activity_000_classes array resource.
    */
   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public final void onItemClick(int index) {
      if (index >= 0) {
         playTrack(index);
      }
   }

   @Override
   protected final boolean isHelperEnabled() {
      return activityHelper.check(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
      switch (requestCode) {
         case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                  setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
               }
            }
            else {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
               startService(intent);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               // Only the local cursor moves here; nothing is played until the user starts a
               // track.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The toggle starts from getShuffleMode, so a mode saved in preferences decides the
            // direction even if the playlist holds another value.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode; with no playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      int index = item.getItemId();
      if (index != -1) {
         switch (item.getGroupId()) {
            case MENU_SET_RINGTONE:
               if (ringtoneEnabled) {
                  // For versions smaller than M (23), only the manifest permission is needed.
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(REQUEST_RINGTONE, index);
                  }
                  else {
                     requestWriteSettings(REQUEST_RINGTONE, index);
                  }
               }
               break;
            case MENU_SET_NOTIFICATION:
               if (notificationEnabled) {
                  // For versions smaller than M (23), only the manifest permission is needed.
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                  }
                  else {
                     requestWriteSettings(REQUEST_NOTIFICATION, index);
                  }
               }
               break;
            case MENU_SET_ALARM:
               if (alarmEnabled) {
                  // For versions smaller than M (23), only the manifest permission is needed.
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(REQUEST_ALARM, index);
                  }
                  else {
                     requestWriteSettings(REQUEST_ALARM, index);
                  }
               }
               break;
            case MENU_SHARE:
               if (shareEnabled) {
                  Intent sendIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        // An empty label, from an item with neither title nor uri, is replaced by
                        // "listening to" the app name from AppTheme.
                        String message = buildTrackLabel(audioItem);
                        if (message.length() == 0) {
                           String title = AppTheme.getAppName(this, defaultTitleId);
                           message = getString(R.string.listening_to, title);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                     }
                     else {
                        Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                     Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  if (sendIntent != null)
                     startActivity(sendIntent);
               }
               break;
            case MENU_TRACK_INFO:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioItem.type.isLive();
                     // Only the pending item is recorded here; onPrepareDialog for the progress
                     // dialog starts the actual lookup.
                     pendingTrackItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case MENU_DOWNLOAD:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  // Only non-live cacheable items are downloaded. MENU_DOWNLOAD passes true where
                  // MENU_DOWNLOADS passes false for the third argument and for the AUTOPLAY extra;
                  // without a bound cache service, a DOWNLOAD intent carries the same request.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                     }
                     else {
                        // The cache service is not bound
                        Intent cacheIntent = new Intent(
                                 "com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            case MENU_DOWNLOADS:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, false);
                     }
                     else {
                        // The cache service is not bound
                        Intent cacheIntent = new Intent(
                                 "com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            case MENU_CANCEL_DOWNLOAD:
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case MENU_PLAY:
               playTrack(index);
               break;
            case MENU_RESTART:
               playTrack(index);
               break;
            case MENU_PAUSE:
               if (audioService != null && playlist != null) {
                  // Pause and stop act only when the row is the current track of the playlist the
                  // service holds; for any other row nothing is sent.
                  boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                  if (isCurrentIndex) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case MENU_STOP:
               if (audioService != null && playlist != null) {
                  boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                  if (isCurrentIndex) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case MENU_RESET_PROGRESS:
               if (audioService != null && playlist != null) {
                  boolean save = false;
                  // For the current track, playback also seeks to 0; for other rows, only the
                  // cache service's stored progress is reset. Rows are redrawn only when something
                  // was reset.
                  boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                  if (isCurrentIndex) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                     save = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(index), 0);
                     save = true;
                  }
                  if (save) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            case MENU_DELETE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        // Without a bound cache service, the deletion is sent as a DELETE intent
                        // for the item's uri instead.
                        audioCacheService.deleteItem(audioItem.uri);
                     }
                     else {
                        // The cache service is not bound
                        Intent cacheIntent = new Intent(
                                 "com.mivorio.dev658380.app648075.AudioCache.action.DELETE",
                                 null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
      }
      else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Inflates the radio controls, wires the buttons and list, restores dialog and menu state,
      // then picks the playlist source, so that source is settled before onStart binds the
      // service.
      super.onCreate(savedInstanceState);
      setActivityTitle(R.string.Radio183670_activity_title);
      ViewStub playbackControls = (ViewStub)findViewById(R.id.music_controls);
      if (playbackControls != null) {
         playbackControls.setLayoutResource(R.layout.radio_controls);
         // NO_ID leaves the inflated root with the id from its own layout; if inflation yields no
         // view, the stub is hidden.
         playbackControls.setInflatedId(ViewGroup.NO_ID);
         View v = playbackControls.inflate();
         if (v == null)
            playbackControls.setVisibility(View.GONE);
      }
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }
      // The layout must contain the recycler; it is used without a null check here, in playTrack
      // and in the receivers.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean tracking = false;
      if (defaultTitleId == -1) {
         defaultTitleId = AppTheme.getThemeId(this);
      }
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         tracking = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         // tracking is true when the info dialog was showing or a lookup was pending when state
         // was saved; it sets the maximum age sent with the LOAD request below to 0.
         tracking = tracking || pendingTrackItem != null;
         trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString(NOW_PLAYING_TEXT);
         // The saved title is shown at once instead of waiting for the service to connect.
         if (statusText != null)
            setTrackTitle(statusText);
         progressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      // Only a creation without saved state counts as a first launch, so the auto-play check never
      // runs after a rotation.
      firstLaunch = savedInstanceState == null;
      // When the manager is not already loading or expanding, an expandable playlist is requested
      // from it and any other playlist is built right here from the array resources; when it is
      // busy, no new request is sent.
      if (!Radio183670_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio183670_track_types, R.array.Radio183670_track_files);
         if (playlistExpandable) {
            // An expandable playlist keeps the refresh item in the options menu.
            needRefreshAction = true;
            // Start loading the playlist in the background; a saved playlist up to one day old is used
            long maxAgeMillis = showingTrackInfo || tracking ? 0 : 24 * 60 * 60 * 1000;
            Intent loadPlaylistIntent = new Intent(
                     "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.LOAD",
                     null, this, Radio183670_PlaylistManager.class);
            loadPlaylistIntent.putExtra(
                     "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            loadPlaylistIntent.putExtra(
                     "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            // The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
            // PlaylistManagerReceiver start an expansion.
            startService(loadPlaylistIntent);
         }
         else {
            // audioService is still null during onCreate, so refreshPlaylistView here only fills
            // the list, and the first-launch auto-play check then runs in onServiceConnected.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.folder = PLAYLIST_FOLDER;
            Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                     R.array.Radio183670_track_files,
                     R.array.Radio183670_track_titles,
                     R.array.Radio183670_track_descriptions,
                     R.array.Radio183670_track_types);
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.activityClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         // On a fresh launch the expandable flag is computed again; after recreation the values
         // restored from the bundle are kept. The spinner is requested if the manager is currently
         // expanding.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                     R.array.Radio183670_track_types, R.array.Radio183670_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio183670_PlaylistManager.isExpanding(this))
            showProgress();
      }
      // Use the volume keys to control the playback volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Show the ad banner
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
      // Passing -1 takes the text color from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog gettingInfoDialog = new ProgressDialog(this);
            dialog = gettingInfoDialog;
            gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingInfoDialog.setIndeterminate(true);
            gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent because the AlertDialog hosts it; the view is kept in
            // trackInfoView for onPrepareDialog and onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                           // Both OK and cancel clear showingTrackInfo, so the dialog is not
                           // treated as open when state is saved.
                           showingTrackInfo = false;
                        }
                     }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                        }
                     }).create();
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareOnToolbar) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // Can only show the progress when the menu item is ready.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenActionReady)
            showProgress();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // Final menu setup goes through the base class's createOptionsMenu with the same inflater
      // and menu.
      boolean showing = super.createOptionsMenu(inflater, menu);
      return showing;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId())
      {
         case R.id.share: {
            String message = "";
            if (audioService != null && audioService.isActive()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                        getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUri()) {
                  if (message.length() > 0)
                     message += " ";
                  message += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               message = buildTrackLabel(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
               String title = AppTheme.getAppName(this, defaultTitleId);
               message = getString(R.string.listening_to, title);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            handled = true;
            break;
         }
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.refresh:
            // Store values between instances here
            savePlaybackPrefs();
            expandPlaylist();
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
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
         case R.id.goto_current_track:
            // This item shows the no_current_track message in every case.
            Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      // super is consulted only for items not already handled.
      handled = handled || super.onOptionsItemSelected(item);
      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Store values between instances here
      savePlaybackPrefs();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  titleView.setText(trackInfoTitle);
               else
                  titleView.setText(getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistView != null) {
                  artistView.setText(trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistView != null) {
                  artistView.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumView != null) {
                  albumView.setText(trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumView != null) {
                  albumView.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearView != null) {
                  yearView.setText(trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearView != null) {
                  yearView.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastView != null) {
                  shoutcastView.setText(trackInfoShoutcast);
                  shoutcastView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastView != null) {
                  shoutcastView.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionView != null) {
                  descriptionView.setText(trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
               }
            }
            else {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // A live item fetches stream metadata unless its uri is the one recorded in lastBadHtml,
         // in which case the dialog opens with empty info. Other items read their details from an
         // asset file descriptor or from the stream url, and the listener built for the item
         // reports the result.
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            if (item.type.isLive()) {
               if (isNewBadHtml(item.uri)) {
                  pendingTrackItem = item;
                  MetadataTask.DownloadListener listener = new Radio183670$15(this, item);
                  MetadataTask metadataTask = new MetadataTask(listener);
                  infoTask = metadataTask;
                  metadataTask.execute(new String[] {item.uri});
               }
               else {
                  // don't request the metadata again for the same stream
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            }
            else {
               pendingTrackItem = item;
               // File-based lookups report through this listener, which the tasks call on the
               // main thread.
               final DetailsCallback listener = new Radio183670$16(this, item);
               if (item.isAsset()) {
                  AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                  infoTask = assetInfoTask;
                  try {
                     String asset = item.uri;
                     String folder = playlist.folder;
                     // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                     // empty folder leaves the uri as it is.
                     if (folder != null && !"".equals(folder)) {
                        asset = folder + "/" + asset;
                     }
                     // openFd can throw IOException; the catch then opens the info dialog with the
                     // item's own title, artist, album, year and description, with nulls turned
                     // into empty strings.
                     assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(asset)});
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           public void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              trackInfoTitle = item.title;
                              trackInfoArtist = item.artist != null ? item.artist : "";
                              trackInfoAlbum = item.album != null ? item.album : "";
                              trackInfoYear = item.year != null ? item.year : "";
                              if (item.description == null)
                                 trackInfoDescription = "";
                              else
                                 trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              trackInfoShoutcast = "";
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                           }
                        });
                     }
                  }
               }
               else {
                  StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                  infoTask = streamInfoTask;
                  streamInfoTask.execute(new String[] {item.uri});
               }
            }
         }
         else {
            // A progress dialog with no pending item has nothing to wait for, so it is removed at
            // once.
            if (handler != null) {
               handler.post(new Runnable() {
                  public void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      switch(requestCode)
      {
         case REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart() {
      // The ad is refreshed on restart only for an expandable playlist.
      super.onRestart();
      if (playlistExpandable)
         AdManager.refresh();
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
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being kept across a configuration change; onPause clears the
      // flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrackItem != null)
         outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
      outState.putString(LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString(INFO_TITLE, trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString(INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(NOW_PLAYING_TEXT, statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The default play mode is read again on every start.
      playerType = PodcastPreferences.getDefaultPlayMode(this);
      // Binds with the START action and the radio player type; BIND_AUTO_CREATE creates the
      // service if it is not running. The closing updateNowPlaying call can already use a service
      // reference kept from an earlier binding.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         // create the player service in case this is the first entry to the streamer
         Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null,
                  this, AudioService.class);
         intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
         // track change and error.
         IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            registerReceiver(setRingtoneReceiver, filter);
      }
      // Replies of the playlist manager to load, save and expand requests.
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
                  "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, filter);
      }
      updateNowPlaying();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist may be saved to allow caching
      if (playlistExpandable && !Radio183670_PlaylistManager.isSavingOrExpanding(this))
         savePlaylistFile();
      // Stop syncing with the cache service
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel( true);
         cacheSyncTask = null;
      }
      if (serviceBound || serviceBindRequested) {
         unbindService( playbackConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver( audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         unregisterReceiver( setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver( playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      trackTitleView = null;
      seekBar = null;
      hideProgress();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /*================================================================================
   P R I V A T E   C L A S S E S
   ================================================================================*/

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Walks the playlist in the background and updates the cache service's records for downloaded
    * files and playing state. It returns whether any record changed so onPostExecute can redraw
    * the rows. The activity field must be assigned before execute, since doInBackground reads it
    * directly.
    */
   final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
      Radio183670 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean verifyFiles = CacheSettings.isCacheEnabled();
            boolean autodownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, isCurrent is false, so the block below
               // that sets PLAYING, STREAMING or PAUSED does not run for any item.
               AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count && ! isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     boolean isCurrentTrack = item.isSameAs(audioItem);
                     if (activity.audioCacheService.hasItem(
                              fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        boolean downloaded = cacheItem.downloaded;
                        // A downloaded flag is cleared unless file verification is enabled and the
                        // cached file exists; with verification off, every downloaded flag in the
                        // list is cleared.
                        if (downloaded && !(verifyFiles && activity.cachedFileExists(fromUri))) {
                                activity.audioCacheService.setDownloaded( fromUri, false);
                                changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are downloaded when auto-download is on, skipping
                        // non-cacheable and live ones. An item marked PLAYING or STREAMING that is
                        // not the service's current track is set to STOPPED.
                        if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && (! item.type.isLive())) {
                              activity.audioCacheService.download( item.uri, false, false);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           // A track marked as playing that is not the service's current track is stopped
                           if (!isCurrent || !isCurrentTrack) {
                              activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The current track is marked STREAMING or PLAYING while playing, PAUSED
                     // while paused, and left as it is when stopped.
                     if (isCurrent && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // With no service connected, only the downloaded flags are checked.
               int count = activity.playlist.size();
               for (int i = 0; i < count && ! isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                        boolean downloaded = cacheItem.downloaded;
                        if (downloaded && !(verifyFiles && activity.cachedFileExists(fromUri))) {
                                activity.audioCacheService.setDownloaded( fromUri, false);
                                changed = true;
                        }
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               AudioCacheService service = activity.audioCacheService;
            }
         }
         return new Boolean( changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean changed) {
         // Rows are redrawn only after an uncancelled pass that changed something.
         if (! isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Applies the playlist manager's results. LOADED and EXPANDED take the manager's playlist, set
    * repeat to OFF and the saved shuffle mode, sync it with the service and redraw. LOADED also
    * saves it and refreshes the now-playing display, and EXPANDED ends the spinner. NOT_LOADED
    * starts an expansion instead, and an ERROR with ERROR_EXPANDING status ends the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it tests whether the service had
            // no playlist or the previous one.
            boolean servicePlaylistIsLoadedPlaylist = audioService != null &&
                     (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // If the manager has no playlist to give, the current playlist and list stay as they
            // are.
            Playlist tempPlaylist = Radio183670_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null) {
               playlist = tempPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               // Save the loaded playlist
               savePlaylistFile();
               // In that case the service receives the new playlist again, after
               // syncServicePlaylist has set its index and state.
               if (servicePlaylistIsLoadedPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlaying();
               // Blinking starts at once if the service is paused on the newly loaded playlist.
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null)
                     blinker.start();
               }
            }
         }
         else if ("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if ("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean servicePlaylistIsLoadedPlaylist = audioService != null &&
                     (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist tempPlaylist = Radio183670_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null) {
               playlist = tempPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               if (servicePlaylistIsLoadedPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideProgress();
         }
         else if ("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
         }
         else if ("com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws for a status name that is not a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Every broadcast is ignored unless the service is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingPlaylist()) {
            if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
               intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
               // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
               // name throws IllegalArgumentException.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               switch (state) {
                  case Paused:
                     updatePlayButtons(false);
                     if (blinker != null)
                        blinker.start();
                     break;
                  // Playing restarts the position updates and stops the blinking with the time
                  // forced visible; Preparing also shows the service's text and resets the time to
                  // "0:00".
                  case Playing:
                     updateNowPlaying();
                     updatePlayButtons(true);
                     if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     break;
                  case Preparing:
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                     updatePlayButtons(true);
                     if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setTimeText("0:00");
                     break;
                  case Stopped:
                     // The seek bar is looked up here on first use; if there is no such view, only
                     // the time text is reset.
                     if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setTimeText("0:00");
                     updatePlayButtons(false);
                     if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     // A title equal to no_track is kept; any other title is blanked when playback
                     // stops.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;
                  default:
                     break;
               }
               // After any state change the rows are redrawn so their per-track state follows the
               // service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
               // The position comes from the SEEK_POSITION extra, 0 when absent; the seek bar is
               // updated only when it has already been looked up.
               if (seekBar != null) {
                  int pos = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  int pos = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                  setTimeText(TimeFormatter.format(pos));
               }
            }
            else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
               // An empty text becomes no_track. For example, when the service is stopped and the
               // title shows a track name, a new non-empty text is replaced by "" so the stopped
               // display stays blank.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     nowPlayingText = "";
               }
               setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
               // An error message replaces the title; a broadcast without a message changes
               // nothing.
               String errorMessage = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }
}
