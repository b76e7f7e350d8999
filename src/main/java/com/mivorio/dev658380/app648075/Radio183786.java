/*
 * Runs a track-list player screen. It gets a playlist in one of two ways: it builds one from
 * resource arrays, or it asks Radio183786_PlaylistManager to load or expand one and waits for the
 * reply broadcast. The list is shown in a RecyclerView, and the transport buttons and row actions
 * become start-service intents whose action strings come from the bound AudioService. The activity
 * and the service can hold the same Playlist object. isPlayingCurrentPlaylist decides whether
 * service state and service broadcasts apply to this screen. Context-menu actions pass through
 * write-settings and storage permission steps before reaching SetRingtoneService, or they open a
 * track-info dialog that background tasks fill.
 */
package com.mivorio.dev658380.app648075;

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
 * The activity also acts as the button click listener and as both adapter callbacks, so
 * refreshTrackList passes this activity to PlaylistAdapter three times.
 */
public class Radio183786
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ContextMenuCallback,
PlaylistAdapter.ItemClickListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled checks it with
     * this activity and the string "none".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * instance bundle and compared against the no_track string before the title is blanked.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The playlist shown in the list. It can be swapped for the service's own instance in
     * onServiceConnected, after which both sides share one object.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share actions use it to
     * look up the app name for fallback text.
     */
    int themeColor = -1;
    /**
     * -1 means no permission flow is in progress. Otherwise it holds the context-menu group (1, 2
     * or 3) that started the flow, and that value is also used as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending permission flow applies to; -1 when none. Every exit path of
     * the flow, granted or refused, resets it.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced in onStart with PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    private int layoutBackgroundColor;
    private AudioService audioService;
    private SeekBar seekBar;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    TrackInfoTask trackInfoTask;
    private boolean showShareAction = false;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the progress then. It is also saved across recreation.
     */
    private boolean refreshRunning;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist comes
     * from the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests playback of track 0 once both the playlist and the service are available. Only a
     * fresh creation (null bundle) sets it, and it is cleared after the first check that has both.
     */
    private boolean autoplayPending;
    /**
     * Text shown in track-info dialog 2. These fields are filled by showTrackInfo and stored in
     * the instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description ScrollView. It is captured in
     * onSaveInstanceState and restored in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched for progress dialog 3. It is saved as a parcelable so the
     * fetch can restart when the dialog is re-prepared after recreation.
     */
    AudioItem pendingTrack;
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewBadHtml. It is volatile so a write from another thread is visible to
     * the main thread, and it is carried across recreation in the bundle.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Each run flips the current-time view between visible and invisible, which makes the time
     * blink. The paused state starts it; preparing, playing and stopped stop it and force the view
     * visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            if (Radio183786.this.currentTimeView != null) {
                if (Radio183786.this.blinkVisible) {
                    Radio183786.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio183786.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio183786.this.blinkVisible = !Radio183786.this.blinkVisible;
            }
        }
    });
    /**
     * onCreate calls applyThemeColors(-1), which overwrites both colors, so these starting values
     * only hold until then.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set once the connection callback delivers the service.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but not yet completed. onStart and playTrackAt check it,
     * together with serviceBound, so the service is not bound twice.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries and the handling of their selections.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Gets the running service through the reference held by its binder.
            Radio183786.this.audioService = (AudioService)((AudioServiceBinder)iBinder).serviceReference.get();
            Radio183786.this.serviceBound = true;
            // Updates the title, time and buttons right away, because service broadcasts sent
            // before the bind completed were not received.
            Radio183786.this.updateNowPlaying();
            // The blinker is not running after a rebind, so a paused service restarts it here.
            if (Radio183786.this.audioService != null && Radio183786.this.isPlayingCurrentPlaylist() && Radio183786.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio183786.this.blinker != null) {
                Radio183786.this.blinker.start();
            }
            if (Radio183786.this.playlist != null && Radio183786.this.audioService != null) {
                Playlist servicePlaylist = Radio183786.this.audioService.getPlaylist();
                // An empty service takes over this activity's playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio183786.this.audioService.setPlaylist(Radio183786.this.playlist);
                    Radio183786.this.audioService.playerType = 3;
                    Radio183786.this.audioService.setAutoPlay(false);
                } else if (Radio183786.this.playlist.isSameAs(servicePlaylist)) {
                    Radio183786.this.playlist = servicePlaylist;
                    Radio183786.this.audioService.playerType = 3;
                    Radio183786.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio183786.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // refreshTrackList can only autoplay once the service is known, so a playlist
                // built in onCreate before the bind completes leaves the flag set and playback
                // starts here instead. The same state rule as in refreshTrackList decides whether
                // track 0 plays.
                if (Radio183786.this.autoplayPending) {
                    // servicePlaylist was read before any setPlaylist above. For example, a
                    // stopped service plays track 0; a service paused on another playlist plays
                    // track 0; a service paused on this playlist is left alone.
                    boolean samePlaylist = Radio183786.this.playlist.isSameAs(servicePlaylist);
                    if (Radio183786.this.audioService.isStopped() || Radio183786.this.audioService.isPaused() && !samePlaylist) {
                        Radio183786.this.playTrackAt(0);
                    }
                    Radio183786.this.autoplayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio183786.this.serviceBound = false;
        }
    };
    /**
     * Refreshes the seek bar and time text once a second. It reposts itself only while the service
     * reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio183786.this.audioService != null) {
                int position;
                if (Radio183786.this.seekBar != null) {
                    position = Radio183786.this.audioService.getPosition();
                    // -1 means the service has no position, which shows as "0:00".
                    if (position != -1) {
                        Radio183786.this.seekBar.setProgress(position);
                        Radio183786.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio183786.this.seekBar.setProgress(position);
                        Radio183786.this.setCurrentTimeText("0:00");
                    }
                    if (Radio183786.this.audioService.isPlaying()) {
                        Radio183786.this.seekBar.postDelayed(Radio183786.this.positionUpdater, 1000L);
                    }
                } else {
                    position = Radio183786.this.audioService.getPosition();
                    if (position != -1) {
                        Radio183786.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio183786.this.setCurrentTimeText("0:00");
                    }
                    if (Radio183786.this.audioService.isPlaying()) {
                        // setCurrentTimeText has just looked up currentTimeView, so the repost can
                        // go through that view when there is no seek bar.
                        Radio183786.this.currentTimeView.postDelayed(Radio183786.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Connection for the cache service. On connect it selects the cache data file for this screen;
     * on disconnect it clears the flag and drops pendingLoad.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio183786.this.audioCacheService = (AudioCacheService)((AudioServiceBinder)iBinder).serviceReference.get();
            Radio183786.this.cacheBound = true;
            Radio183786.this.audioCacheService.selectFile("Radio183786_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio183786.this.cacheBound = false;
            Radio183786.this.pendingLoad = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoader pendingLoad;

    /**
     * Builds the share text for a track. The title is followed by any non-empty artist, album and
     * year, comma-separated inside parentheses, and then by the uri if it is shareable. Example:
     * title "T", artist "A", album "B" gives "T (A, B)", which is passed as the argument of
     * listening_to. With no title, the uri alone is used, without extras.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + audioItem.artist;
                        if (hasAlbum) {
                            text = text + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            text = text + ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        text = text + audioItem.album;
                        if (hasYear) {
                            text = text + ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        text = text + audioItem.year;
                    }
                    text = text + ")";
                }
                if (audioItem.hasShareableUri()) {
                    // The space is only added after existing text; the title is non-empty in this
                    // branch.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        // An empty result stays empty, so callers can detect it and substitute the app name.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.layoutBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.layoutBackgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled) {
            // The ringtone entry also requires a phone radio; the notification and alarm entries
            // only need their flags.
            if (this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Share is last and is skipped when disabled; the entries above still stay.
        if (!this.shareEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Ends a track-info fetch. It clears the task and pending track at once, so the progress
     * dialog's cancel listener has nothing to cancel. The rest is posted to the handler, so the
     * dialog work runs on the UI thread even when a background task calls this method.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
                    // it again and onPrepareDialog starts a new fetch.
                    Radio183786.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // means "no server data".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "X" with server song "Y" becomes "X", a blank line, then
                        // "Y". An empty song title leaves just "X".
                        Radio183786.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
                        // Lists the server status, using online when status is non-zero, followed
                        // by current/unique, peak and max listeners and bitrate, one per line.
                        Radio183786.this.trackInfoShoutcast = new StringBuilder().append(shoutcastInfo.status != 0 ? Radio183786.this.getString(R.string.metadata_status_online) : Radio183786.this.getString(R.string.metadata_status_offline)).append(lineSeparator).append(Radio183786.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator).append(Radio183786.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator).append(Radio183786.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator).append(Radio183786.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
                    } else {
                        Radio183786.this.trackInfoTitle = audioItem.title;
                        Radio183786.this.trackInfoShoutcast = "";
                    }
                    // These are blanked so onPrepareDialog hides the artist, album and year rows.
                    Radio183786.this.trackInfoArtist = "";
                    Radio183786.this.trackInfoAlbum = "";
                    Radio183786.this.trackInfoYear = "";
                    Radio183786.this.trackInfoDescription = audioItem.description;
                    Radio183786.this.trackInfoScrollY = 0;
                    Radio183786.this.showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies the fields set above
                    // into the views.
                    Radio183786.this.showDialog(2);
                    Radio183786.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * different objects. The name is then stored so getPlaylistMode can read it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously before the method goes on.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so a mode change made there shows no toast.
        if (!(message == null || message.length() <= 0)) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist directly. It is stored
     * under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (!(message == null || message.length() <= 0)) {
            this.showToast(message);
        }
    }

    /**
     * The listener receives DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2) in which.
     * Dismissing with back goes to the cancel listener, and both callers reset their pending state
     * there.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service is on this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Last step before setting a sound. If storage write permission is missing it asks for it,
     * after an explanation dialog when the system recommends one. The request code equals the
     * permission type, so onRequestPermissionsResult can continue. If permission is already
     * granted, it sets the sound at once.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is not
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Radio183786.this.pendingPermissionType = -1;
                                Radio183786.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Radio183786.this.pendingPermissionType = -1;
                                Radio183786.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                // The request code is the stored type, which is 1, 2 or 3, and
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions(Radio183786.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio183786.this.pendingPermissionType);
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio183786.this.pendingPermissionType = -1;
                        Radio183786.this.pendingTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // Context-menu types map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and
            // 3 to 4 (alarm). getRingtoneTypeName uses the same numbers.
            switch (permissionType) {
                case 1: {
                    this.setTrackAsRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsRingtone(trackIndex, 4);
                    break;
                }
            }
            // Pending state is cleared even for a type outside 1 to 3.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One Toast is reused so that rapid messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored, and the single Toast is created on first use.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the user for the system write-settings permission, which a ringtone change needs. OK
     * opens the system settings page for this package with request code 50, and onActivityResult
     * then continues the flow.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Radio183786.this.pendingPermissionType = -1;
                        Radio183786.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Radio183786.this.pendingPermissionType = -1;
                        Radio183786.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        Radio183786.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio183786.this.pendingPermissionType = -1;
                Radio183786.this.pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Looks up the view lazily and caches it; positionUpdater and blinker depend on this cached
     * reference.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Resolves the foreground color: -1 takes the text color of the toolbar theme, any other value
     * is used as given. It then tints the play, pause and stop icons and colors the title and time
     * text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.toolbarColor = color;
        }
        // The accent defaults to the toolbar color and is replaced only if the toolbar theme
        // attribute resolves.
        this.toolbarAccentColor = this.toolbarColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.toolbarColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.stop)) != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and has an item at
     * the index, that the track is not live, and that a phone radio exists for a ringtone. Each
     * failed check shows its own long toast. Only when all pass does it start SetRingtoneService.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type travel as extras. The
                        // service reports back with the RINGTONE_SET or ERROR broadcasts that
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the last title still survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position as current, then hands the playlist to the service and sends its play
     * action with the track index. The item is taken from the adapter, and recyclerView must
     * already be set by onCreate. Without a service or an item, only the playlist's current index
     * changes.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached view makes updateNowPlaying read the title from the service
            // again, because it only sets the title when this reference is null.
            this.trackTitleView = null;
            // A service reached through a stale reference is bound with the same play intent;
            // serviceBinding stops onStart from binding again.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound text. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to expand the track resources and save the result. The manager
     * receives the playlist through its static current-playlist slot, so that slot is filled
     * before the intent is sent. PlaylistManagerReceiver handles the EXPANDED or ERROR reply.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio183786_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio183786/radio_playlist_648075_658380_183786";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = this.getClass().getName();
        Radio183786_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183786_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183786_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183786_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183786_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183786_playlist.json");
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the refresh menu item does not exist yet, this only marks progress as pending for
        // onCreateOptionsMenu.
        this.showRefreshProgress();
    }

    /**
     * Attaches the adapter on first use or points it at the new playlist. It scrolls to the row
     * stored by savePreferences, then tries the pending autoplay.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio183786));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Without a bound service the flag stays set, and onServiceConnected runs the same
            // state rule later.
            if (this.autoplayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.autoplayPending = false;
            }
        }
    }

    /**
     * The stored preference wins. Without it, the mode comes from the local playlist, then the
     * service, and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // Enum valueOf needs an exact constant name; setShuffleMode stores name(), which matches.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, along with the
     * playlist's state and current index. commit writes synchronously, so the values are on disk
     * before refresh starts.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, and that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard most UI updates use. It is false without a service or playlist, or when the
     * service plays a playlist that isSameAs does not match.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Otherwise any phone type other
     * than 0 (TelephonyManager.PHONE_TYPE_NONE) counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows an indeterminate progress view in place of the refresh item. If the menu is not built
     * yet, it sets refreshRunning so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshRunning = false;
        } else {
            this.refreshRunning = true;
        }
    }

    /**
     * Restores the refresh icon and clears any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.refreshRunning = false;
    }

    /**
     * Updates title, time and buttons from the service, but only when the service is on this
     * screen's playlist. While playing it restarts the once-a-second position updater.
     */
    private void updateNowPlaying() {
        if (this.audioService != null) {
            int position;
            if (!this.isPlayingCurrentPlaylist()) return;
            if (this.audioService.isActive()) {
                // The title is only read again when the cached view was cleared, as by playTrackAt
                // or onStop. Otherwise the broadcasts keep it current.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                if ((position = this.audioService.getPosition()) != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Pending callbacks are removed first, so repeated calls keep a single update
                    // chain.
                    this.currentTimeView.removeCallbacks(this.positionUpdater);
                    this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /* Hands the given playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set this.playlist to newPlaylist just before calling, so the equality check
        // below compares the service's playlist with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    // For an unrelated playlist the method returns early, and the service keeps
                    // playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. An item found nowhere leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // play or pause state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only with a connected cache service, a non-empty uri and a file at the path the cache
     * service gives for it.
     */
    private boolean fileExists(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Sends the playlist to the manager through its static slot and asks it to save under the same
     * JSON filename that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.SAVE", null, this, Radio183786_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183786_playlist.json");
        Radio183786_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 without a
                    // playlist.
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Only the local current index moves; the adapter is redrawn so the
                    // highlighted row follows.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than the
                // playlist's field.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                // Without a playlist, the switch starts from OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    default: {
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // On API 23 and above without write-settings permission, the user is sent
                        // to the settings screen first, and onActivityResult resumes the flow.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                // An empty description falls back to listening_to with the app
                                // name.
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Dialog 3 is shown after pendingTrack is set, because its
                            // onPrepareDialog reads pendingTrack to start the fetch.
                            this.pendingTrack = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Only cacheable, non-live tracks are downloaded. The third argument is
                        // true here and false in group 12, matching the AUTOPLAY extra of the
                        // intent fallback.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            // Without a bound cache service, the download is requested through a
                            // start-service intent instead.
                            Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the selected row.
                case 14: {
                    this.playTrackAt(itemId);
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewinds a track. The current track is sought to 0 and its cached progress reset;
                // any other row only has its cached progress reset, which needs the cache service.
                // The list redraws only if something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // Deletes the cached copy, directly or through a DELETE intent
                                // when the cache service is not bound.
                                this.audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setActivityTitle(R.string.Radio183786_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub inflates to null, it is hidden, and the button lookups below find
            // nothing.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppTheme.getThemeId(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was pending or the info dialog was open at the time the
            // state was saved.
            gettingTrackInfo = this.pendingTrack != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Only a fresh creation autoplays; recreation after a rotation or similar change leaves
        // playback as it was.
        this.autoplayPending = bundle == null;
        // If the manager is already loading, no second load is started; its broadcast will deliver
        // the playlist.
        if (!Radio183786_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio183786_track_types, R.array.Radio183786_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Allows a saved playlist up to one day old (86,400,000 ms = 24 × 60 × 60 × 1000).
                // When a track-info dialog is shown or pending, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.LOAD", null, this, Radio183786_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183786_playlist.json");
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                // Without expansion, the playlist is built straight from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio183786/radio_playlist_648075_658380_183786";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Radio183786_track_files, R.array.Radio183786_track_titles, R.array.Radio183786_track_descriptions, R.array.Radio183786_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = this.getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.activityClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshTrackList();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio183786_track_types, R.array.Radio183786_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Continues the progress display of an expansion started before recreation.
            if (Radio183786_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // getSystemService("window") gives the WindowManager, whose default display supplies the
        // rotation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        Radio183786.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio183786.this.showingTrackInfo = false;
                    }

                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so a later
                        // request builds a new one.
                        if (Radio183786.this.trackInfoTask != null) {
                            Radio183786.this.trackInfoTask.cancel(true);
                            Radio183786.this.trackInfoTask = null;
                            Radio183786.this.pendingTrack = null;
                            Radio183786.this.removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshRunning) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.share: {
                String text = "";
                // An active service supplies the now-playing text, except the no_track
                // placeholder, plus a shareable uri of its current item. Otherwise the playlist's
                // current item is described by buildNowPlayingText.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                return true;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case R.id.refresh: {
                // The list position is stored first, so refreshTrackList can scroll back to it
                // after the expanded playlist arrives.
                this.savePreferences();
                this.refreshPlaylist();
                return true;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView can
                        // reach the saved offset.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio183786.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // Live tracks query the stream server with MetadataTask unless isNewBadHtml rejects
            // the uri, in which case the dialog opens with no server data. Other tracks read their
            // details from an asset or the stream.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLive()) {
                    if (this.isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        MetadataTask.DownloadListener metadataDelegate = new Radio183786$15(this, track);
                        MetadataTask metadataTask = new MetadataTask(metadataDelegate);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    DetailsCallback trackInfoDelegate = new Radio183786$16(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoDelegate);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Radio183786/radio_playlist_648075_658380_183786";
                            // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                            // folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException exception) {
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Radio183786.this.showTrackInfo(track, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoDelegate);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio183786.this.removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for any request code, including those passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The live scroll offset is read only while the dialog is showing; otherwise the last
            // stored value is saved.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked so that a bind already requested by playTrackAt is not repeated.
        // Context.BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.registerReceiver(this.stateReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Updates the display from an already bound service; a new bind updates it again in
        // onServiceConnected.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio183786_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, since bindService was already called for
        // it.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears any deferred refresh progress, because the refresh item is rebuilt with the
        // next menu.
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the service's broadcasts to the screen, but only while the service is on this
     * screen's playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio183786.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState name, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Radio183786.this.audioService != null) {
                                Radio183786.this.setTrackTitle(Radio183786.this.audioService.getNowPlayingText());
                            }
                            Radio183786.this.updatePlayPauseButtons(true);
                            if (Radio183786.this.blinker != null && Radio183786.this.currentTimeView != null) {
                                Radio183786.this.blinker.stop();
                                Radio183786.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio183786.this.seekBar != null) {
                                Radio183786.this.seekBar.setProgress(0);
                            }
                            Radio183786.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Radio183786.this.seekBar == null) {
                                Radio183786.this.seekBar = (SeekBar)Radio183786.this.findViewById(R.id.seekbar);
                            }
                            if (Radio183786.this.seekBar != null) {
                                Radio183786.this.seekBar.setProgress(0);
                            }
                            Radio183786.this.setCurrentTimeText("0:00");
                            Radio183786.this.updatePlayPauseButtons(false);
                            if (Radio183786.this.blinker != null && Radio183786.this.currentTimeView != null) {
                                Radio183786.this.blinker.stop();
                                Radio183786.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no_track text.
                            if (Radio183786.this.statusText != null && !Radio183786.this.statusText.equals(Radio183786.this.getString(R.string.no_track))) {
                                Radio183786.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Radio183786.this.updateNowPlaying();
                            Radio183786.this.updatePlayPauseButtons(true);
                            if (Radio183786.this.blinker != null && Radio183786.this.currentTimeView != null) {
                                Radio183786.this.blinker.stop();
                                Radio183786.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // A pause starts the blinking time display, which the other states stop.
                        case Paused: {
                            Radio183786.this.updatePlayPauseButtons(false);
                            if (Radio183786.this.blinker != null) {
                                Radio183786.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the rows so their play and pause indicators
                    // match.
                    RecyclerView.Adapter adapter = Radio183786.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio183786.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        Radio183786.this.seekBar.setProgress(position);
                        Radio183786.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        Radio183786.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Radio183786.this.audioService != null && Radio183786.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio183786.this.statusText != null && !Radio183786.this.statusText.equals(Radio183786.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Radio183786.this.getString(R.string.no_track);
                    }
                    Radio183786.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio183786.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Checks the cache records against the playlist on a background thread. Missing files clear
     * the downloaded flag, queued items start when auto-download is on, and the service's current
     * item gets a streaming, playing or paused status. radio is used without a null check, so it
     * must be set before execute.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio183786 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, and
                    // samePlaylist being false keeps every row from counting as current.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded && !(cacheEnabled && radio.fileExists(uri))) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        radio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.hasItem(uri) && radio.audioCacheService.getItem(uri).downloaded && !(cacheEnabled && radio.fileExists(uri))) {
                                radio.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes playlists from the manager's static slot after load or expansion. It applies the
     * default repeat mode and the stored shuffle mode, syncs the service and redraws the list. A
     * missing saved playlist triggers expansion, and the refresh progress ends on expansion or an
     * expansion error.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This runs before this.playlist is replaced, so the service's playlist is
                // compared with the list shown until now. The service gets the new list only if it
                // had none or was playing that list.
                if (Radio183786.this.audioService == null || Radio183786.this.audioService.getPlaylist() != null && !Radio183786.this.audioService.getPlaylist().isSameAs(Radio183786.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Radio183786.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Radio183786.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio183786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio183786.this.playlist = loadedPlaylist;
                    Radio183786.this.playlist.repeatMode = repeatMode;
                    Radio183786.this.playlist.shuffleMode = shuffleMode;
                    Radio183786.this.syncServicePlaylist(Radio183786.this.playlist);
                    Radio183786.this.refreshTrackList();
                    // The loaded playlist is written back at once under the same filename.
                    Radio183786.this.savePlaylist();
                    if (handToService) {
                        Radio183786.this.audioService.setPlaylist(Radio183786.this.playlist);
                        Radio183786.this.audioService.playerType = 3;
                    }
                    Radio183786.this.updateNowPlaying();
                    // The blinker is restarted because the display was rebuilt while the service
                    // is paused on this list.
                    if (Radio183786.this.audioService != null && Radio183786.this.isPlayingCurrentPlaylist() && Radio183786.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio183786.this.blinker != null) {
                        Radio183786.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the track
                // resources.
                Radio183786.this.refreshPlaylist();
            } else if ("com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio183786.this.audioService == null || Radio183786.this.audioService.getPlaylist() != null && !Radio183786.this.audioService.getPlaylist().isSameAs(Radio183786.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Radio183786.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Radio183786.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio183786_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio183786.this.playlist = expandedPlaylist;
                    Radio183786.this.playlist.repeatMode = repeatMode;
                    Radio183786.this.playlist.shuffleMode = shuffleMode;
                    Radio183786.this.syncServicePlaylist(Radio183786.this.playlist);
                    Radio183786.this.refreshTrackList();
                    if (handToService) {
                        Radio183786.this.audioService.setPlaylist(Radio183786.this.playlist);
                        Radio183786.this.audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager supplied no playlist.
                Radio183786.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold an exact PlaylistStatus name; only ERROR_EXPANDING
                // changes the screen.
                String status = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Radio183786.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the result broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
