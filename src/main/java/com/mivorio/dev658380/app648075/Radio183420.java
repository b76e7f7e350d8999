/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives a bound AudioService mostly through startService intents built from the service's own
 * action strings. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio183420_PlaylistManager, whose broadcasts are handled by PlaylistManagerReceiver; that
 * receiver swaps the shared playlist field and syncs it into the service. AudioServiceReceiver
 * turns service broadcasts into title, time, seek bar and button updates, but only while the
 * service plays this list. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves the playlist. UI state is kept in the instance Bundle and
 * SharedPreferences, and context-menu groups lead to sharing, track-info dialogs, cache actions
 * and a permission chain for setting tones.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's click and context-menu callback and as the click listener for the
 * transport buttons, so every row tap and button press comes back into this class.
 */
public class Radio183420 extends MivorioActivity
    implements
    PlaylistAdapter.ContextMenuCallback,
    PlaylistAdapter.ItemClickListener,
    View.OnClickListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * about the key "none".
     */
    private static MivorioActivity.ActivityHelper optionCheck = new MivorioActivity.ActivityHelper();

    /**
     * Play, pause and stop act only once the service is connected (audioService non-null), so taps
     * made before binding completes are dropped. Previous and next go to the service when it is
     * playing this list; otherwise they only move the local playlist cursor and redraw the rows,
     * which changes the highlighted track without starting playback.
     */
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist and player type 3 before the play
                    // intent, so it plays from this list; the intent carries the current index, or
                    // 0 when there is no playlist, and repeats type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisList()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode reads the stored preference first, so the toggle flips the
                // persisted value; any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
    protected final void setContentLayout() {
        // The music_controls view in this layout is a ViewStub that onCreate fills with the radio
        // controls layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The answer comes from the shared static helper, with this activity and the key "none".
        return optionCheck.check(this, "none");
    }

    // create a custom ServiceConnection to get a reference to the service
    private AudioService audioService;
    /**
     * On connect the service is taken from the binder, the now-playing area is refreshed, and the
     * time starts blinking if the service is paused on this list. Then the two playlists are
     * reconciled: an empty or missing service list is replaced by ours without autoplay; if the
     * service already holds the same list, its instance is adopted so activity, adapter and
     * service share one object and one current index.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Later code null-checks audioService throughout, so everything below tolerates the
            // reference yielding nothing.
            audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null && isPlayingThisList()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist livePlaylist = audioService.getPlaylist();
                if (livePlaylist == null || livePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {

                    if (playlist.isSameAs(livePlaylist)) {
                        // Taking the service's instance keeps its current index and playback state
                        // instead of the freshly built copy's.
                        playlist = livePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(livePlaylist);
                        }
                    }
                }

                // startupPending is true only on a fresh launch. This block and the matching one
                // in refreshList both need the playlist and the service, so whichever of them
                // becomes ready last starts track 0, when the service is stopped or paused on
                // another list; clearing the flag makes it happen once.
                if (startupPending) {
                    final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(0);
                    }
                    startupPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache data file as soon as it
            // connects.
            audioCacheService.selectFile("Radio183420_cache.dat");
        }

        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // The loader is dropped with the cache connection; nothing else in this class sets it.
            playlistLoader = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Every broadcast is ignored unless the service is playing this playlist, so playback of
     * another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisList()) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws on a missing or unknown state name, so the service must
                    // send one of the PlaybackState constant names.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Playing shows the pause button and stops the blink; the time is forced
                        // visible because the blink may have left it hidden.
                        case Playing:
                            refreshNowPlaying();
                            updateControls(true);
                            // turn off blinking
                            if (blinkController != null && timeCurrent != null)
                            {
                                blinkController.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the time blinking until another
                        // state stops it.
                        case Paused:
                            updateControls(false);
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                            break;
                        // Stopped rewinds the seek bar, looking it up first if onStop dropped the
                        // cached view, and resets the time to 0:00.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            // turn off blinking
                            if (blinkController != null && timeCurrent != null)
                            {
                                blinkController.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it is not already the no_track
                            // placeholder, so that placeholder survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing counts as playing for the buttons, so pause is offered while
                        // the stream buffers, and the title comes from the service at once.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            // turn off blinking
                            if (blinkController != null && timeCurrent != null)
                            {
                                blinkController.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // update list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is in milliseconds and goes straight into the seek bar's
                    // progress; without a seek bar only the time text changes.
                    if (seekBar != null)
                    {
                        final int milliseconds = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        final int milliseconds = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(milliseconds));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String nowPlaying = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    String text;
                    // A null or empty text shows no_track. With the service stopped and a real
                    // title showing, the title is blanked instead, matching the Stopped branch.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        } else {
                            text = nowPlaying;
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    final String error = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Receives cache broadcasts but does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Distinguishes the two ringtone-service results but takes no action on either.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * refreshPending decides whether the refresh item stays in the menu; progressPending remembers
     * a spinner request made before the menu existed. Both are saved in the Bundle.
     */
    private boolean refreshPending;
    private boolean progressPending;

    /**
     * Flipped on each blink tick to alternate the time's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread; track-info callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by manager broadcasts or by the service's instance; most methods null-check it
     * because it can still be null while loading.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True only when onCreate ran without saved state; cleared once startup playback has been
     * decided.
     */
    private boolean startupPending;
    /**
     * Whether the playlist comes from the manager service (load or expand) rather than being built
     * directly from resources.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    /**
     * Default tint until applyIconColor resolves the theme; accentColor starts as the same value.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = iconColor;

    private int backgroundColor;

    /**
     * bindingRequested is set when bindService is called, before the connection arrives; onStop
     * unbinds when either flag is set so a pending bind is released too.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * These flags gate both adding the context-menu entries and handling them; as set, only share
     * is offered.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;

    private boolean showShareAction = false;

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it once.
     */
    int themeColor = -1;
    /**
     * Last title text, kept even when the view is missing so it can be saved and compared with
     * no_track.
     */
    private String statusText;

    /**
     * Non-null only while the refresh item is kept in the menu; showRefresh uses it to decide
     * between showing the spinner now or later.
     */
    private MenuItem refreshItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Overwritten in onStart from the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick shows the time if blinkVisible is set, otherwise hides it, then flips the flag;
     * the controller decides when ticks run.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the loop ends by itself on pause or stop. A position of -1 means none is known
     * and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost uses the seek bar when there is one, otherwise the time view,
                        // so the loop stays tied to a live view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 means take the text colour of the toolbar theme; any other value is used as given. The
     * same colour tints play, pause and stop and colours the title and time text.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }

        accentColor = iconColor;
        // The accent starts as the icon colour and is replaced by the themed text colour when the
        // attribute resolves, with the icon colour as fallback.
        final int accentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentTheme), iconColor);
        }

        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int titleColor) {
        // A background of -1 leaves the controls unchanged; the title colour still goes through
        // applyIconColor, where -1 selects the themed colour.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyIconColor(titleColor);
    }

    /**
     * Fills the controls stub, wires the buttons, sets up the list, restores Bundle state, then
     * either starts a manager load or builds the playlist from resources at once.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Radio183420_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of imposing the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub is inflated, because they live in the inflated
        // controls layout.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is dereferenced without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get page style, if set
        if (themeColor == -1)
        {
            themeColor = AppTheme.getThemeId(this);
        }

        // Records that a track-info fetch was in progress when state was saved, which below forces
        // a fresh playlist load.
        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            // Keys mirror those written in onSaveInstanceState; missing keys give false, null or
            // 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-start playback.
        startupPending = savedInstanceState == null;

        // When the manager is not already busy, the resource arrays decide whether the playlist
        // must be loaded or expanded. An expandable list is requested from the json file with the
        // answer arriving as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers
        // expandPlaylist.
        if (!Radio183420_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio183420_track_types,
                R.array.Radio183420_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000 is the maximum cache
                // age; 0 is used while track info is showing or pending.
                long cacheInterval = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || gettingInfo)
                {
                    cacheInterval = 0;
                }

                final Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.LOAD", null,
                    this, Radio183420_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183420_playlist.json");
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheInterval);
                startService(intent);
            } else {
                // A plain list is built synchronously from the resource arrays with stored shuffle
                // and repeat OFF, and refreshList attaches it at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio183420/radio_playlist_648075_658380_183420";
                final Playlist.PlaylistExpander expander = builder
                    .withResources(this, R.array.Radio183420_track_files,
                        R.array.Radio183420_track_titles,
                        R.array.Radio183420_track_descriptions,
                        R.array.Radio183420_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        } else {
            // The manager is already working, for example after recreation; expandability is
            // recomputed only on a fresh launch because otherwise the Bundle supplied it. The
            // playlist arrives later by broadcast once onStart registers the receiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio183420_track_types,
                    R.array.Radio183420_track_files);
                refreshPending = playlistExpandable;
            }

            if (Radio183420_PlaylistManager.isExpanding(this))
            {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation in the rotation field.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the themed colour to the newly inflated controls.
        applyIconColor(-1);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onRestart()
    {
        super.onRestart();

        // The ad is refreshed on restart only for the expandable, manager-loaded playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's state and current track before the
        // activity may be killed.
        savePrefs();
        retainingInstance = false;
    }

    protected void onStop() {
        super.onStop();

        // Skips saving while the manager is saving or expanding, so its own write is not
        // overlapped.
        if (playlistExpandable && !Radio183420_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Releases the binding even when only requested, so onStart can bind again cleanly.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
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

        // Dropping the cached views makes refreshNowPlaying set the title again on the next start,
        // since it writes the title only when trackTitle is null.
        trackTitle = null;
        seekBar = null;

        // Also clears progressPending, so a spinner is not revived after the activity returns.
        hideRefresh();

    }

    protected void onDestroy() {
        super.onDestroy();
        // An unfinished track-info fetch is cancelled so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The scroll offset of the info dialog is captured only while that dialog shows; otherwise the
     * previously stored value is written back.
     */
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private int rotation = -1;

    protected void onUserLeaveHint() {
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; otherwise the superclass decides. The repeat items count as
     * handled only with a playlist, and the shuffle items never do, so the superclass also sees
     * them.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position is saved before expanding, since the new playlist triggers
                // refreshList, which scrolls back to the stored row.
                savePrefs();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String nowPlaying = "";

                // While the service is active the text is listening_to wrapped around its title,
                // followed by a space and the item URI when shareable; for title "X" and URI "U"
                // it becomes listening_to(X) then " U". Otherwise the local current item is
                // formatted.
                if (audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(currentItem);
                    }
                }

                // With nothing to share, the app name from the theme fills the listening_to
                // template.
                if (nowPlaying.length() == 0)
                {
                    String ownerName = AppTheme.getAppName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, ownerName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The same listener receives both buttons, so callers tell OK from Cancel by `which`; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirm(
        final String text,
        final DialogInterface.OnClickListener okListener,
        final DialogInterface.OnCancelListener cancelListener
    ) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when bound and the service's playlist is the same list as this activity's.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private CacheStatusTask cacheStatusTask;

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll position and
     * view holders stay. It then scrolls to the stored row and, on a fresh launch with a connected
     * service, makes the one-time startup play decision.
     */
    private void refreshList() {

        if (recyclerView != null)
        {
            final PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null)
            {
                adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio183420);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults to row 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startupPending && playlist != null)
            {
                if (audioService != null) {
                    final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    {
                        playTrack(0);
                    }
                    startupPending = false;
                }
            }
        }
    }

    /**
     * Acts only when the service plays this list. The title is written only when the cached view
     * is null, for example right after playTrack or onStop; the progress poll is removed before
     * being reposted so two loops never run together.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingThisList()) {
            if (audioService.isActive()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    setTimeText(TimeFormatter.format(milliseconds));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.removeCallbacks(progressUpdater);
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private static boolean firstLaunch = true;

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row is fully
     * visible, which is stored as 0. commit writes synchronously before onPause returns.
     */
    private void savePrefs() {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pause is shown only when playing and the service holds this list; otherwise play is shown,
     * so another list's playback never shows pause here.
     */
    private void updateControls(boolean isPlaying) {
        boolean thisList = isPlaying && isPlayingThisList();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (thisList)
            {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (thisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The preferences file is shared across audio activities under the AudioActivity name, so
        // shuffle is one setting for all of them.
        String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            } else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
        return result;
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be the same object,
     * persists it, and toasts only non-empty text; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Changes the service through its setter, updates the local list and stores the name under
     * REPEAT_MODE; a null or empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * One Toast is reused so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0)
        {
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
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null)
        {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null)
        {
            trackTitle.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * The group id encodes the action and the item id is the row position; onContextItemSelected
     * decodes both. Invalid positions add nothing, and the info entry needs a real item.
     */
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs the flag and telephony; hasTelephony also treats a missing
            // TelephonyManager as telephony.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Moves the local cursor first so the adapter and the intent agree, then resolves the item
     * through the adapter; without an item or a service nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the cached title view makes refreshNowPlaying write the new title.
                trackTitle = null;
                // When not yet bound the play intent doubles as the bind intent, and
                // onServiceConnected then refreshes the screen.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshNowPlaying();
                }
            }
        }
    }

    /**
     * Every listed group reports handled even when its flag blocks the action; unknown groups go
     * to the superclass and return its answer.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        boolean handled = false;
        if (position != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set ringtone, notification and alarm sounds; without
                // write-settings access the request first goes through the system settings screen
                // and resumes in onActivityResult with code 50.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestSetTone(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSetTone(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSetTone(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares the formatted item text, or the app-name fallback when it is empty.
                case 4:
                    if (showShareMenu) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String nowPlaying = formatNowPlaying(playlistItem);
                                if (nowPlaying.length() == 0)
                                {
                                    String ownerName = AppTheme.getAppName(this, themeColor);
                                    nowPlaying = getString(R.string.listening_to, ownerName);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; its onPrepareDialog starts the
                // actual fetch.
                case 6:
                {
                    if (playlist != null)
                    {

                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Live streams and non-cacheable items are skipped. A bound cache service
                // downloads directly; otherwise a DOWNLOAD intent with the autoplay extra starts
                // the service, and group 12 below differs only by autoplay false.
                case 11: // download and play
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop are sent only when the row is the service's current track in the
                // same list.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        final boolean thisList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                        if (thisList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        final boolean thisList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                        if (thisList)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // The current track is rewound to 0 and its stored progress reset; another row
                // only has its progress reset, which needs the cache service. Rows are repainted
                // only if something changed.
                case 18: // mark as played
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshList = false;
                        final boolean thisList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                        if (thisList)
                        {
                            refreshList = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refreshList = true;
                            }

                        }
                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Reconciles cache flags with the service and the file system off the main thread. The
     * activity field must be assigned before execute because doInBackground dereferences it.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Radio183420 activity;
        protected final void onCancelled() {

        }

        /**
         * Rows are repainted only when the scan changed something and the task was not cancelled.
         */
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean)o;
            if (!isCancelled() && updated.booleanValue() &&  activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A downloaded entry keeps its flag only when CacheSettings.isCacheEnabled() is true and
         * the file exists at getPath; otherwise it is marked not downloaded. A downloaded item
         * whose file was deleted therefore turns not downloaded and sets updated.
         */
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean thisListActive = false;
                final boolean autoRemove = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    thisListActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list the current item is an empty item, so no row matches as
                    // current.
                    AudioItem currentItem = thisListActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            final String url = playlistItem.uri;
                            boolean isRemove = false;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    isRemove = autoRemove;
                                    if (isRemove) {
                                        if (activity.audioCacheService != null && url != null && url.length() > 0) {
                                            String cachedPath = activity.audioCacheService.getPath(url);
                                            if (!new File(cachedPath).exists()) {
                                                isRemove = false;
                                            }
                                        } else {
                                            isRemove = false;
                                        }
                                    }

                                    if (!isRemove) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                // Queued entries start downloading when auto-download is on;
                                // PLAYING or STREAMING marks on rows that are not the service's
                                // current track are reset to STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisListActive || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row of the active list then gets STREAMING, PLAYING or
                            // PAUSED from the live service state; a stopped service leaves it as
                            // it was.
                            if (thisListActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String url = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean isRemove = autoRemove;
                                    if (isRemove) {
                                        if (activity.audioCacheService != null && url != null && url.length() > 0) {
                                            String cachedPath = activity.audioCacheService.getPath(url);
                                            if (!new File(cachedPath).exists()) {
                                                isRemove = false;
                                            }
                                        } else {
                                            isRemove = false;
                                        }
                                    }

                                    if (!isRemove) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask passes an Object, so the flag is boxed for onPostExecute to unbox.
            return new Boolean(updated);
        }

    }

    /**
     * The manager gets a seed playlist carrying folder and modes through its static setter before
     * the EXPAND intent with the resource array ids; the result comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio183420_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio183420/radio_playlist_648075_658380_183420";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        Radio183420_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183420_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183420_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183420_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183420_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183420_playlist.json");
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * With the menu item present the spinner view is shown now; otherwise progressPending makes
     * onCreateOptionsMenu show it.
     */
    private void showRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    // hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
                    {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null)
                        {
                            servicePosition = newPlaylist.indexOf(playerItem);
                            if (servicePosition == -1)
                            {
                                servicePosition = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The new list takes the service's playback state before replacing the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the stored
     * shuffle; only LOADED saves it back and only EXPANDED hides the spinner. NOT_LOADED falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateActiveList = false;
                if (audioService != null)
                {
                    // Decided against the old list before it is replaced: the service is updated
                    // only if it had no list or was playing this one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        updateActiveList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = playlistLoadedRepeat();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio183420_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (updateActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlaying();
                    if (audioService != null && isPlayingThisList()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateActiveList = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        updateActiveList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = playlistLoadedRepeat();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio183420_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter, and the SAVE intent only
     * names the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.SAVE", null,
            this, Radio183420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183420_playlist.json");
        Radio183420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Share is an always-shown action when showShareAction is set and removed otherwise. The
     * refresh item stays only for refreshPending, and a spinner requested earlier is applied now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean showShare = showShareAction;
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to names; any other type throws.
     */
    private String typeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+ ringtoneType);
        }
    }

    /**
     * Carry a tone request across dialogs, the settings screen and the permission callback; -1
     * means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * OK opens this package's write-settings page with request code 50; Cancel or dismiss drops
     * the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingType = ringtoneType;
        pendingTrack = position;

        showConfirm(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            });

    }

    /**
     * Before Android M the permission is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
            {
                // The permission is checked again instead of reading resultCode, and a pending
                // request resumes only when both values are set.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        requestSetTone(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The group id 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult
     * can map back to the tone type. With storage access already granted the tone is set at once.
     */
    private void requestSetTone(final int ringtoneType, final int position) {

        pendingType = ringtoneType;
        pendingTrack = position;

        int requestId = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale a confirm dialog comes first; OK requests the
            // permission with pendingType as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirm(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio183420.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        } else {
            switch (requestId) {
                case 1:
                    setAsTone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Empty grantResults, as from an interrupted request, set nothing. Pending values are cleared
     * for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Requires mounted external storage, a valid row, a non-live item, and telephony for
     * ringtones; then SetRingtoneService receives the item, folder and type, and replies by
     * broadcast.
     */
    private void setAsTone(final int position, final int ringtoneType) {
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loaded playlists always start with repeat OFF.
     */
    private Playlist.RepeatMode playlistLoadedRepeat() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". A
     * space and the URL follow when isShowUrl is set. Without a title only the URL is used. The
     * text is wrapped in R.string.listening_to unless empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }

                    } else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // The URL is appended only when hasShareableUri() holds; a titled item without one
                // gives just the title text.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * Snapshot shown by dialog 2, saved in the Bundle so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastHtml;

    /**
     * True for a non-null value that differs from lastHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Called when a fetch completes. The task and pending item are cleared at once, and the UI
     * work is posted to the main thread, where progress dialog 3 is removed and dialog 2 shown
     * with the new fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // A known song title follows the item title after two line breaks, so
                            // the station name stays first.
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status reads online for any non-zero status, then current and unique,
                        // peak, maximum listener counts and bitrate, one per line.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Info fields are reset so values from an earlier track never leak into this
                    // dialog.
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
    }

    /**
     * Managed dialogs: 2 shows track info and keeps its view for onPrepareDialog and scroll
     * saving; 3 is the progress dialog whose cancel also cancels the running fetch.
     */
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 each section's heading, line and text are shown or hidden together, depending
     * on whether the field has text. For dialog 3 the fetch starts here, so a recreated progress
     * dialog restarts it.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the text is laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch metadata only when the URI is new, otherwise show empty info
                // at once; asset files are read from the playlist folder, and other files use a
                // stream info task.
                final boolean stream = item.type.isLive();
                if (stream) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        MetadataTask.DownloadListener listener = new Radio183420$15(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    DetailsCallback listener = new Radio183420$16(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // A progress dialog without a pending item is closed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds with player type 3 unless a bind is done or pending, registers each receiver once, and
     * then refreshes the now-playing area.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshNowPlaying();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
