/*
 * Runs a playlist screen for radio-style audio: it loads or builds a playlist, shows it in a
 * RecyclerView, and drives a bound audio service through start intents. Broadcasts from that
 * service update the track title, elapsed time, play/pause buttons and a blinking time display
 * while paused. Loading, expanding and saving the playlist go through a separate playlist manager
 * service, whose broadcasts replace the activity's playlist and pass it on to the audio service.
 * The audio binding and all broadcast receivers are set up in onStart and released in onStop. A
 * flag set only on a fresh create starts track 0 once both a playlist and the service are present,
 * and context menus and dialogs cover track info, sharing, cache downloads and system sounds.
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev658380.app648075.MivorioActivity.ActivityHelper;
import com.mivorio.dev658380.app648075.AudioService.PlaybackState;
import com.mivorio.dev658380.app648075.CacheItem.CacheState;
import com.mivorio.dev658380.app648075.Playlist.AdvanceReason;
import com.mivorio.dev658380.app648075.Playlist.LoadMode;
import com.mivorio.dev658380.app648075.Playlist.PlaylistExpander;
import com.mivorio.dev658380.app648075.Playlist.RepeatMode;
import com.mivorio.dev658380.app648075.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's callback for row
 * taps and per-row context menus, so all user input for the list and controls arrives in this
 * class.
 */
public class Radio183672 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener
{
    /**
     * Ids for managed dialogs opened with showDialog and torn down with removeDialog;
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Last text put in the title view by setTrackTitle; it is saved in instance state and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog after a restore.
     */
    int trackInfoScrollY;
    /**
     * Track info fields feed the info dialog and survive recreation through the saved-instance
     * bundle; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; when it comes back
     * non-null from a restore, onCreate treats the launch as just rotated and asks for a playlist
     * load with a max age of zero.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; it is cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in isHtmlChanged and saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Whether the track resources need expanding by the playlist manager; it picks the load path
     * in onCreate, triggers a playlist save in onStop and an ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh create; consumed by whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and the service.
     */
    private boolean autoStartPending;
    /**
     * Set true when the framework asks to retain a non-configuration instance and reset to false
     * in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the refresh menu item is kept and its reference stored; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; it forces a max-age-zero playlist load after
     * recreation and lets onPrepareDialog fill the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader fetchTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the theme id; passed to AppTheme.getAppName for fallback share
     * text.
     */
    int themeColor = -1;
    /**
     * Pending sound action type 1, 2 or 3 (ringtone, notification, alarm) and the playlist
     * position it applies to; -1 in both means nothing is pending, and they are kept across the
     * permission and settings round trips.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the default play mode from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB defaults of opaque-ish white; applyThemeColors overwrites both from the theme or the
     * supplied color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and disconnection or unbind;
     * serviceBindRequested stops onStart from binding a second time before the connection callback
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the context menu entries and their handlers; as initialized here only sharing is
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share option is pinned to the action bar; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInActionBar = false;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static ActivityHelper licenseChecker = new ActivityHelper();
    /**
     * Current phase of the blink; each blinker tick shows the time view when true, hides it when
     * false, then flips.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, so posted runnables run
     * on that thread; dialog and UI updates from background callbacks are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so the controls bar color applied in applyColors is available later.
     */
    private int controlsBackgroundColor;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Binding callbacks for the audio service; onStart and playTrack bind with this connection and
     * onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the result of get() is checked for
            // null before anything uses it below.
            audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away, before the playlist is reconciled, so
            // the controls reflect whatever the service is already doing.
            updatePlaybackUi();
            if (audioService != null)
            {
                if (isPlaylistPlaying())
                {
                    // A service that is paused on this playlist restarts the blinking time display
                    // that onStop's teardown or recreation left off.
                    if ((audioService.getState() == PlaybackState.Paused) && (blinker != null)) blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist with
                // autoplay turned off, so binding alone starts nothing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // When both lists are the same, the service's instance is adopted so the
                    // current index and playback state seen by the list rows are the ones the
                    // service updates.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Fresh launches auto-start track 0 when the service is stopped, or paused on a
                // different playlist; a service paused on this playlist is left alone, and the
                // flag is cleared either way so it fires at most once.
                if (autoStartPending)
                {
                    boolean matching = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !matching))
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for the cache service; on connect the service is pointed at this
     * activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("Radio183672_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops the playlist fetch task reference.
            fetchTask = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Each run toggles the time view between visible and invisible; the blinker is started when
     * playback pauses and stopped, with the view forced visible, on every other state.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once per second while it reports playing, updating the seek bar
     * if one exists and always the time text.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is treated as unknown: the time shows 0:00 and the seek bar
                    // is given -1 as its progress.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Rescheduling stops as soon as the service is not playing, so the loop ends
                    // by itself on pause or stop; updatePlaybackUi restarts it.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    // Without a seek bar the loop is posted on the time view, which setTimeText
                    // has just looked up; the view must be in the layout for this branch to
                    // reschedule.
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the audio service's state, position, title, track and error broadcasts while
     * registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback never changes these controls.
            if (isPlaylistPlaying())
            {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a PlaybackState name; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button, stops blinking and resets the time to 0:00 before the new track
                        // starts reporting positions.
                        case Preparing:
                        {
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                        }
                        break;
                        case Playing:
                        {
                            // Playing refreshes the whole panel, which also restarts the
                            // one-second progress loop.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        case Stopped:
                        {
                            // The seek bar reference is cleared in onStop, so it is looked up
                            // again here before being reset to zero.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // text, which stays as it is.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Paused:
                        {
                            // Paused swaps back to the play button and starts the blink on the
                            // time view.
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                        }
                        break;
                        default:
                            break;
                    }
                    // Every state change re-binds all rows so they reflect the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title shows no_track; a real title is still blanked
                    // while the service is stopped unless no_track is already showing, matching
                    // the Stopped handling above.
                    if ((trackTitle == null) || (trackTitle.length() == 0))
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title with the service's message when one is supplied.
                    String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces this activity's
     * list, and a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service exists and either has no playlist or holds one that is the
                // same as this list. For example, a service with a null playlist gives true, and a
                // service holding another list gives false, so a foreign playlist is never
                // replaced.
                boolean resetPlayerService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists always start with repeat off and take the shuffle mode stored
                // in preferences.
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getShuffleMode();
                // The manager hands its result over through a static current playlist rather than
                // through the intent; a null value leaves the current list untouched.
                Playlist managerPlaylist = Radio183672_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service is synced before the list view is refreshed, and only the LOADED
                    // branch writes the result back to the playlist file.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (resetPlayerService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlaylistPlaying())
                        {
                            if ((audioService.getState() == PlaybackState.Paused) && (blinker != null)) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is rebuilt from resources through the
                // manager's expand action.
                expandPlaylist();
            }
            else if ("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean resetPlayerService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getShuffleMode();
                Playlist managerPlaylist = Radio183672_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (resetPlayerService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when the manager had no playlist to hand
                // over.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus; only a failed expansion has a
                // visible effect, hiding the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so the next save and restore keep it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        // The view reference is looked up lazily because onStop and playTrack clear it.
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeText(String s)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    /**
     * The pause button shows only when playback is reported and the service holds this playlist;
     * every other case shows the play button, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThis = playing && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingThis)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingThis)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main holds a ViewStub for the controls, which onCreate replaces with the radio
        // controls layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        // Delegates to the shared static helper with the fixed key "none".
        return licenseChecker.check(this, "none");
    }

    @Override
    protected final void applyColors(int backgroundColor, int iconColor)
    {
        // 0xFFFFFFFF works as a "no color" value: the controls bar keeps its current background
        // and only the icon colors are applied.
        if (backgroundColor != 0xFFFFFFFF)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(iconColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu at all; an item is needed only for the header
        // title and the track info entry.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // The group id selects the action in onContextItemSelected and the item id carries
                // the row position, so no other state is needed to handle the choice.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone service, since setSystemSound refuses
            // ringtones without one.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position >= 0) playTrack(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen resumes the pending sound action only if the
        // permission is now granted and both pending values are set; otherwise the pending action
        // is discarded.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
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

    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        // Clicks are told apart by view id, so the same listener serves every button in the
        // controls layout.
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play always gives the service this activity's playlist first, so pressing
                    // play after viewing another list switches playback here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null)
                    {
                        // The track index extra is the playlist's current index, or 0 without a
                        // playlist.
                        int index = playlist.getCurrentIndex();
                        intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
                    }
                    else
                    {
                        intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    return;
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // While the service holds this playlist, previous and next go to the service;
                // otherwise they only move the local current index and redraw the list, without
                // starting playback.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and stores the choice in preferences
                // through setShuffleMode, with a confirming toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the current mode counts as OFF, so a tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position put there by onCreateItemContextMenu; -1 means no row
        // and goes to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Sound entries first need the write-settings permission; when it is missing the
                // user is asked and the action resumes from onActivityResult with the stored type
                // and position.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Sharing uses describeTrack, with a listening_to line naming the app when the
                    // track yields no text; the send intent is started only when an item was
                    // found.
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null)
                            {
                                String text = describeTrack(audio);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            // A track with info starts the progress dialog; onPrepareDialog then
                            // runs the lookup for pendingTrackInfoItem.
                            track.type.isLive();
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen row.
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the service's current track
                    // on this same playlist.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrent(index));
                        if (isActiveTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrent(index));
                        if (isActiveTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Restart seeks the active track to zero and clears its saved cache progress;
                    // for other rows only the cache progress is cleared, and the list is redrawn
                    // only if something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrent(index));
                        boolean sendRefresh = false;
                        if (isActiveTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            sendRefresh = true;
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            sendRefresh = true;
                        }
                        if (sendRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete goes straight to the bound cache service when a reference is held,
                    // otherwise through a DELETE intent to the cache service.
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(track.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download skips live streams and items that are not cacheable; group 11 asks
                    // for autoplay after download and group 12 does not.
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && (track.isCacheable()) && (!track.type.isLive()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && (track.isCacheable()) && (!track.type.isLive()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel needs a cache service reference; without one the choice does nothing.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true even
                    // when its guards skip the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate sets the content view through setContentLayout, so the view lookups below
        // find the audio_main views.
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Radio183672_activity_title);
        boolean justRotated = false;
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub becomes the radio controls layout; setting NO_ID as the inflated id keeps
            // the inflated root's own id instead of the stub's.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        // Transport buttons are looked up and wired to onClick; missing buttons are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) themeColor = AppTheme.getThemeId(this);
        if (savedInstanceState != null)
        {
            // After recreation the track info state, status text, spinner flag, refresh flag and
            // expandability are restored before anything is loaded.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) justRotated = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh create, with no saved state, arms the auto-start.
        autoStartPending = savedInstanceState == null;
        if (!Radio183672_PlaylistManager.isLoading(this))
        {
            // With the manager idle, the track type and file resources decide whether the list
            // needs expansion through the manager or can be built here directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183672_track_types, R.array.Radio183672_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Playlists loaded from file may be up to one day old: 1000 × 3600 × 24 =
                // 86,400,000 ms. After recreation with the info dialog open or an info lookup
                // pending, the age is 0.
                long maxAge = 1000 * 3600 * 24;
                if ((showingTrackInfo) || (justRotated)) maxAge = 0;
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.LOAD", null, this, Radio183672_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183672_playlist.json");
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                // Non-expandable lists are built synchronously from the track resource arrays,
                // with repeat off and the stored shuffle mode, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Radio183672/radio_playlist_648075_658380_183672";
                PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio183672_track_files, R.array.Radio183672_track_titles,
                    R.array.Radio183672_track_descriptions, R.array.Radio183672_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While a load is already running, only a fresh create recomputes expandability, and
            // the spinner is requested again if the manager is expanding.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio183672_track_types, R.array.Radio183672_track_files);
            if (Radio183672_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is recorded only when the window manager returns a display.
        if (display != null) displayRotation = display.getRotation();
        // 0xFFFFFFFF equals -1 as a Java int, so this call takes applyThemeColors' branch that
        // resolves the icon color from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Saves the current list to the playlist file through the manager service.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.SAVE", null, this, Radio183672_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183672_playlist.json");
        // The static current playlist is set before the save request goes out, so the manager is
        // handed this activity's list at the moment it is asked to save.
        Radio183672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with a share icon, or removed from the menu
        // entirely.
        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The refresh item reference is kept for the spinner; a spinner requested before the
            // menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base class's createOptionsMenu and returns its result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling with interruption stops a running info lookup so its callback has no dialog
        // to act on after the activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
                String text = "";
                // While the service is active, share text is the now-playing title in listening_to
                // form plus a shareable uri; otherwise it is the current playlist item described
                // by describeTrack.
                if (audioService != null && audioService.isActive())
                {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if ((audio != null) && (audio.hasShareableUri()))
                    {
                        if (text.length() > 0) text = text + " ";
                        text = text + audio.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    text = describeTrack(track);
                }
                // With nothing to describe, the share text names the app itself.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Scroll position and playlist state are saved before the expansion replaces the
                // list.
                savePlaylistState();
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
                // Menu shuffle changes pass a null message, so no toast appears, then fall through
                // to the superclass.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one they fall through to
                // the superclass.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position, playback state and current index are written on every pause, so
        // refreshPlaylistView can scroll back after recreation.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type passed by setSoundWithPermission: 1 maps to ringtone,
        // 2 to notification and 3 to alarm; denied results do nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending type and position are cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads refresh on restart only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // The pending info item is saved only when set, so a restore without it reads null and
        // does not count as just rotated.
        if (pendingTrackInfoItem != null)
        {
            out.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        out.putString("LastBad7Html", lastBad7Html);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored offset is written only if it was set earlier.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The play mode is read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding happens at most once per start cycle; the START action and player type 3 are
        // sent with the bind intent.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and set back to null in onStop, so a repeated
        // onStart does not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the controls in line with the service if it is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // Expandable lists are saved on stop unless the manager is already saving.
            if (!Radio183672_PlaylistManager.isSaving(this)) savePlaylistFile();
        }
        // A running cache sync is cancelled so its loop stops early and onPostExecute skips the
        // redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped so setTrackTitle, setTimeText and the receiver look
        // them up again after restart.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed and the request to show it later is cleared.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(Radio183672.this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Both OK and cancel clear showingTrackInfo so a later recreation does
                            // not force a max-age-zero load.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog stands in while onPrepareDialog runs the
                // lookup.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog so the next request creates a fresh one; without a task the
                        // cancel does nothing more.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while showingTrackInfo is true, so a recreated dialog
            // shows the restored fields.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                // A missing or empty title shows the track_has_no_title text instead.
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together only when its value
                // is non-empty, and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out; scrolling earlier would clamp to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Opening the progress dialog starts the lookup for the pending item; with no item the
            // dialog removes itself.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live items use the metadata task only when isHtmlChanged is true for their uri;
                // otherwise the info dialog opens at once with empty metadata.
                if (item.type.isLive())
                {
                    if (isHtmlChanged(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // The callback object is built with this activity and the item and passed
                        // to the metadata task, which is run with the item's uri.
                        MetadataTask.DownloadListener callback = new Radio183672$15(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]
                        {
                            item.uri
                        });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files get a details lookup: assets are read through an asset file
                    // descriptor, others by uri with the stream info task.
                    pendingTrackInfoItem = item;
                    DetailsCallback callback = new Radio183672$16(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTrackInfoTask;
                        try
                        {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio183672/radio_playlist_648075_658380_183672";
                            // An empty or missing folder uses the uri as the asset name; otherwise
                            // they are joined with a slash, so folder "Radio183672/x" and uri
                            // "a.mp3" open "Radio183672/x/a.mp3".
                            String filename = (folder == null || "".equals(folder)) ? url : folder + "/" + url;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]
                            {
                                this.getAssets().openFd(filename)
                            });
                        }
                        catch (IOException e)
                        {
                            // A missing asset still leads to the info dialog, showing the title
                            // and description with empty metadata; the task and pending item are
                            // cleared first.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]
                        {
                            item.uri
                        });
                    }
                }
            }
            else
            {
                // Removal is posted rather than done here, since this runs while the dialog is
                // being prepared.
                if (handler != null) handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year in brackets, then
     * the url where the item shows urls. Title "Song", artist "A", album "B" give "Song (A, B)".
     * Without a title only the url is used, whether or not the item shows urls. A non-empty result is
     * wrapped in listening_to.
     */
    private String describeTrack(AudioItem track)
    {
        // Year alone gives "Song (1999)", and album with year but no artist gives "Song (B,
        // 1999)"; each present part follows the first with a comma and a space.
        String text = "";
        if (track != null)
        {
            text = track.title;
            if ((text != null) && (text.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                if (showArtist || showAlbum || showYear)
                {
                    text = text + " (";
                    if (showArtist)
                    {
                        text = text + artist;
                        if (showAlbum) text = text + ", " + album;
                        if (showYear) text = text + ", " + year;
                    }
                    else if (showAlbum)
                    {
                        text = text + album;
                        if (showYear) text = text + ", " + year;
                    }
                    else if (showYear)
                    {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (track.hasShareableUri())
                {
                    if (text.length() > 0) text = text + " ";
                    text = text + track.uri;
                }
            }
            else
            {
                text = "";
                String file = track.uri;
                if ((file != null) && (file.length() > 0))
                {
                    text = track.uri;
                }
            }
        }
        // An empty result stays empty so callers can supply their own fallback text.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    private boolean canWriteSettings()
    {
        // The write-settings permission only exists from Android M on; earlier versions count as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The task and pending item are cleared here, on the calling thread, before the dialog
        // work is posted.
        this.trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the handler's thread so dialog changes happen there even when the
                // callback comes from a background task.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Empty metadata is recognized by identity with ShoutcastInfo.empty() or by null;
                // then the title is the item's title and the metadata section stays empty.
                if (info == null || info == ShoutcastInfo.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // A reported song title is added after a blank line, and the metadata text
                    // stacks online status, current and unique listeners, peak, max and bitrate on
                    // separate lines.
                    String crlf = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string
                        .metadata_status_offline)) + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info
                        .uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf + getString(R
                        .string.metadata_max_listeners, info.maxListeners) + crlf + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Artist, album and year are cleared so onPrepareDialog hides those sections, and
                // the scroll offset starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isHtmlChanged(item.uri);
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back-press
     * cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)Radio183672.this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService;
        // A missing telephony service counts as having phone service; otherwise any phone type
        // other than PHONE_TYPE_NONE does.
        if (tm == null) hasPhoneService = true;
        else hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    private boolean isHtmlChanged(String rawPage)
    {
        // False for a null value; otherwise true whenever the value differs from lastBad7Html,
        // including while lastBad7Html is null.
        boolean htmlChanged = (rawPage != null) && (!rawPage.equals(lastBad7Html));
        return htmlChanged;
    }

    /**
     * Stores the action as pending, then either sets the sound at once when storage permission is
     * held or asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog first when the system
     * suggests one.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
            .PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The sound type doubles as the permission request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Radio183672.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the permission is requested straight away, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Types outside 1 to 3 set nothing, and the pending values are cleared after the
            // direct call.
            switch (type)
            {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeText;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                soundTypeText = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeText = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeText;
    }

    /**
     * Stores the action as pending and asks for confirmation before opening the system
     * write-settings screen, whose result is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling the dialog drops the pending action.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages show nothing.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // Updates both this list and the service's list, which may be different objects, then
        // persists the mode under PLAYLIST_MODE for getShuffleMode.
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // The service's repeat mode is set through its setter, this list's field directly, and the
        // choice is stored under REPEAT_MODE.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The comparison is with the activity's current playlist field; when the service
                // already holds an equal list, the index logic is skipped and only the state is
                // copied.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    // A service playlist that is not the same list as the new one is left
                    // untouched and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it points at the item the service is
                    // playing; otherwise that item is searched in the new list, first as an item
                    // and then by uri, so a rebuilt list still marks the right track.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // right away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache records with the playlist off the UI thread, and reports whether any record
     * changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio183672 radio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean dataChanged = false;
            if (radio.playlist != null && radio.cacheService != null)
            {
                // Read once per run so every track in the loop uses the same settings.
                boolean autoDeleteCache = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    boolean matchesService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // service track and the current-track branch is skipped because matchesService
                    // is false.
                    AudioItem serviceTrack = matchesService ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && (!this.isCancelled()); ++i)
                    {
                        AudioItem playlistTrack = radio.playlist.getItem(i);
                        if (playlistTrack != null)
                        {
                            String uri = playlistTrack.uri;
                            boolean isCurrent = playlistTrack.isSameAs(serviceTrack);
                            if (radio.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // A record marked downloaded is reset when isCacheEnabled returns
                                // false, or when the uri is empty or the file at its cache path
                                // does not exist.
                                if (cacheItem.downloaded && (!autoDeleteCache || !(radio.cacheService != null && uri != null && uri
                                    .length() > 0 && new File(radio.cacheService.getPath(uri)).exists())))
                                {
                                    radio.cacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                                CacheState itemState = cacheItem.state;
                                // With auto download on, queued cacheable, non-live tracks are
                                // started without autoplay.
                                if ((queueEnabled) && (itemState == CacheState.QUEUED))
                                {
                                    if ((playlistTrack.isCacheable()) && (!playlistTrack.type.isLive()))
                                    {
                                        radio.cacheService.download(playlistTrack.uri, false, false);
                                    }
                                }
                                else if (((itemState == CacheState.PLAYING) || (itemState == CacheState.STREAMING)) && (!matchesService || !isCurrent))
                                {
                                    radio.cacheService.setStatus(uri, CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused.
                            if (matchesService && isCurrent)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setStatus(uri, CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        radio.cacheService.setStatus(uri, CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setStatus(uri, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded flags are checked; playback
                    // states are left alone.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && (!this.isCancelled()); ++i)
                    {
                        AudioItem serviceTrack = radio.playlist.getItem(i);
                        if (serviceTrack != null)
                        {
                            String uri = serviceTrack.uri;
                            if (radio.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.downloaded && (!autoDeleteCache || !(radio.cacheService != null && uri != null && uri
                                    .length() > 0 && new File(radio.cacheService.getPath(uri)).exists())))
                                {
                                    radio.cacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (radio.playlist != null)
                {
                    AudioCacheService service = radio.cacheService;
                }
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean dataChanged = (Boolean)result;
            // Results from a cancelled run are dropped, and the list is redrawn only when a record
            // changed.
            if (!this.isCancelled())
            {
                if (dataChanged && radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int iconColor)
    {
        // -1 takes the icon color from the toolbar theme's text color; if the theme has no toolbar
        // attribute, the previous icon color stays.
        if (iconColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                this.iconColor = ThemeUtils.getTextColor(toolbarThemeId);
            }
        }
        else
        {
            this.iconColor = iconColor;
        }
        // The highlight starts as the icon color and is replaced by the toolbar theme's text
        // color, with the icon color passed as the fallback.
        this.highlightColor = this.iconColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            this.highlightColor = ThemeUtils.getTextColor(toolbarThemeId, this.iconColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; title and time text take the same color.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.iconColor);
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(this.iconColor);
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the activity class names listed in the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setSystemSound(int index, int ringtoneType)
    {
        // Sounds are written to external storage, so nothing happens beyond an error toast unless
        // the storage is mounted.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted)
        {
            if (playlist != null)
            {
                AudioItem audio;
                if (playlist.isValidIndex(index)) audio = playlist.getItem(index);
                else audio = null;
                if (audio != null)
                {
                    // Live streams and, without phone service, ringtones are refused with a toast
                    // before the service is started.
                    if (audio.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast
                            .LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, which does the work outside this activity.
                    Intent intent = new Intent(Radio183672.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached only when there is no playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and later only given the new playlist, keeping its
            // callbacks to this activity.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, Radio183672.this, playlist, R.layout.audio_list_row_radio183672));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            final int listIndex;
            // Scrolls to the first fully visible row saved by savePlaylistState, or to row 0 when
            // nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same auto-start rule as in onServiceConnected, run here for the case where the
            // playlist arrives after the service is already bound.
            if (autoStartPending && (playlist != null) && (audioService != null))
            {
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !matching))
                {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    private ShuffleMode getShuffleMode()
    {
        // Stored names must match ShuffleMode constants; valueOf throws IllegalArgumentException
        // for any other name.
        String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = (storedMode != null) ? ShuffleMode.valueOf(storedMode) : null;
        // Without a stored mode the order is this playlist's mode, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void playTrack(int index)
    {
        // The current index is set first so the service starts from it, and the play intent
        // carries the same index.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is fetched through the adapter; without an adapter or item nothing is sent to
        // the service.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Dropping the title reference makes updatePlaybackUi write the now-playing text
                // again.
                this.trackTitleView = null;
                // When not yet bound, the play intent itself is used to bind; the connection
                // callback then updates the controls.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    Radio183672.this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else updatePlaybackUi();
            }
        }
    }

    private void expandPlaylist()
    {
        // Sends the resource ids and file name so the manager can rebuild the list from resources
        // and save it after expanding.
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183672_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio183672/radio_playlist_648075_658380_183672";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        // A base playlist from an expander with the folder, modes and activity name is placed in
        // the manager's static slot before the expand request.
        Radio183672_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183672_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183672_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183672_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183672_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183672_playlist.json");
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an expanded or expansion-error broadcast hides it.
        showRefreshProgress();
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service is bound and holds the same playlist as this activity, whether or
        // not anything is playing.
        boolean isPlaylistPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaylistPlaying;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; with no such row, such as in an empty list, 0
            // is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Playback state name and current index are stored beside the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        // Without a menu item yet the request is remembered, and onCreateOptionsMenu shows the
        // spinner once the menu exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // Clears the action view so the plain refresh icon returns, and cancels any request still
        // waiting for the menu.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Only a bound service holding this playlist changes the controls; otherwise they keep
        // their current state.
        if (audioService != null)
        {
            if (isPlaylistPlaying())
            {
                boolean isActive = audioService.isActive();
                if (isActive)
                {
                    // The title is rewritten only when its view reference was cleared, as after
                    // onStop or playTrack.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if ((audioService.isPlaying()) && (currentTimeView != null))
                    {
                        // Removing before posting keeps a single progress loop even when this
                        // method runs many times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // An inactive service shows 0:00.
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
