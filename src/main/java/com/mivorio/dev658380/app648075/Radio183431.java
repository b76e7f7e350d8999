/*
 * Runs a radio screen with one playlist. It builds or requests that playlist, binds to
 * AudioService for playback, and mirrors the service's state in a list, a title, an elapsed-time
 * label and the play and pause buttons. Playlist data comes one of two ways: it is built at once
 * from resource arrays, or it is requested from Radio183431_PlaylistManager, which answers by
 * broadcast to PlaylistManagerReceiver. Playback state comes from AudioServiceReceiver broadcasts
 * and from the bound ServiceConnection, and both are set up in onStart and torn down in onStop.
 * Context-menu actions cover a track info dialog, sharing, cache downloads, and assigning a track
 * as a system sound through a chain of permission prompts that carry the choice in
 * pendingRingtoneType and pendingTrackIndex.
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
 * The adapter reports row taps and long-presses back through the two PlaylistAdapter callbacks,
 * passing the row index, while View.OnClickListener serves the transport and indicator buttons.
 */
public class Radio183431 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCallback {

    /**
     * Starts at -1 as an unset marker, and onCreate replaces it with AppTheme.getThemeId. The
     * share text then uses it to look up the app name. It is separate from the value 3 that is
     * assigned to audioService.playerType throughout.
     */
    int playerType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It can be swapped for the service's own instance on connect, or
     * for a newly loaded one from the playlist manager, so code that needs it must read the field
     * again rather than keep an old reference.
     */
    private Playlist playlist;
    private PlaylistLoader playlistRequest;
    /**
     * Set only on a fresh launch, when there is no saved state. Whichever of onServiceConnected
     * and refreshList first sees both the playlist and the service plays track 0 and clears the
     * flag, so autoplay happens at most once per launch.
     */
    private boolean autoPlayPending;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Null until the bind made in onStart connects, and set back to null in onDestroy. Every use
     * is guarded for null.
     */
    private AudioService audioService;
    /**
     * Assigned only in cacheConnection. When it is null, the download and delete menu actions send
     * intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * True when the resource arrays describe a playlist that Radio183431_PlaylistManager has to
     * load or expand. It gates the playlist save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is available. needRefreshAction decides
     * whether the refresh item is kept in the menu at all.
     */
    private boolean progressRequested;
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * Default tint 0xDFFFFFFF is white with alpha 0xDF (223 of 255, about 87% opaque), used until
     * applyThemeColor resolves a color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int controlsColor;
    private int accentColor = 0xDFFFFFFF;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation so the title reappears
     * before the service reconnects, and it is compared with no_track when playback stops.
     */
    private String statusText;
    /**
     * Static, so every instance of this activity in the process shares one helper.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean firstLaunch = true;

    /**
     * Track info dialog state: showingTrackInfo is true while the dialog is open, and the
     * trackInfo strings are its contents. All of them go through the saved-state bundle, so a
     * recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * The inflated dialog body, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set while the progress dialog is up and saved as
     * a Parcelable, so a recreated activity still knows which item it was.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI in hasNewHtml, and an equal value skips the metadata fetch.
     * It is volatile so a write made on another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;

    private boolean retainingConfig;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    private AudioServiceReceiver receiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean shareMenuShown = false;
    /**
     * A pending sound assignment, made of the request constant (1 to 3) and the row index. It is
     * kept while the user passes through the settings and permission prompts, and -1 means nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags gate the context-menu entries. With the three sound flags false, only track info
     * and share are offered, and the sound cases in onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private CacheRefreshTask cacheTask;

    private static final String PLAYLIST_NAME =
            "Radio183431/radio_playlist_648075_658380_183431";

    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Request codes 1 to 3 serve twice: as the sound selector in requestSetAsSound and as the
     * runtime-permission request code. That lets onRequestPermissionsResult tell which assignment
     * to finish. Code 50 is used only with startActivityForResult and is checked in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids. The Activity calls onCreateDialog once per id and onPrepareDialog on
     * every showDialog, until removeDialog discards the dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected. Because of
     * it, onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The current phase of the time-label blink, flipped on each blinker tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created during construction on the main thread, so anything posted to it runs there. Task
     * results and error toasts are moved onto the UI thread through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Connect the screen to the active audio service
    private ServiceConnection connection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack connects. It first updates the controls and
        // starts the blink if the service is paused on this playlist. It then reconciles the two
        // playlists: an empty service receives this screen's list, while a service that already
        // holds an equivalent list (isSameAs) lends its own instance. Sharing the instance means
        // the screen and the service keep one current index and one state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            showsElapsedTime();
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist aP = audioService.getPlaylist();

                    // Empty covers both a null list and a list of zero items. In either case this
                    // screen's list becomes the service's.
                    if ((aP == null) || (aP.size() == 0)) {

                        // Nothing is loaded in the service yet, so hand it this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // isCachingEnabled returns false, so the service is told not to autoplay
                        // here.
                        audioService.setAutoPlay(isCachingEnabled());
                    } else {
                        if (playlist.isSameAs(aP)) {
                            // The screen adopts the service's instance and points the adapter at
                            // it, so the rows show the service's current track instead of a
                            // separate copy.
                            playlist = aP;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(isCachingEnabled());
                            isCachingEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(aP);
                            }
                        }
                    }
                    isCachingEnabled();
                    // First-launch autoplay starts track 0 when the service is stopped, or when it
                    // is paused on some other playlist. A service paused on this list stays
                    // paused. The flag is cleared either way, so a later connect does not retry.
                    if (autoPlayPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingThisPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. The audioService reference and serviceBindRequested
            // keep their values.
            serviceBound = false;
        }
    };

    // Connect the screen to the active audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at this screen's own entry file right after connect,
            // before any cache action from this screen reaches it.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache entries of this screen are kept in their own file
            audioCacheService.selectFile("Radio183431_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending playlist request object is dropped together with the connection.
            playlistRequest = null;
            isCachingEnabled();
        }
    };

    // Fixed feature switches of this screen
    private static boolean isSeekable() {
        // No seeking on this screen. The seek-bar branches below run only when a seekbar view is
        // found by id in the Stopped state.
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        // Passed to setAutoPlay in onServiceConnected, so the service is always given false there.
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // The starting repeat mode for freshly loaded playlists, and for the repeat button when no
        // playlist exists. From OFF, the first tap selects ONE_TRACK.
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected final void applyColors(int controlsBackgroundColor, int themeColor) {
        // 0xffffffff (the int -1) means "keep the current controls background". Any other value is
        // stored and painted on the music_controls container if the layout has one. The theme
        // color is applied in both cases.
        if (controlsBackgroundColor != 0xffffffff)
        {
            this.controlsColor = controlsBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColor(themeColor);
    }

    private void applyThemeColor(int themeColor) {

        // -1 asks for the text color of the toolbar_theme attribute. If that attribute resolves to
        // resource id 0, the previous themeColor is kept. Any other argument is used directly.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.themeColor = themeColor;
        }

        // accentColor starts as themeColor. It is then replaced by the toolbar theme's text color,
        // with themeColor passed to getTextColor as the second argument.
        this.accentColor =
                this.themeColor;
        int accentThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            this.accentColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, accentThemeResId),
                    this.themeColor);
        }

        // Tints the play, pause and stop icons and colors the title and time text. Each view is
        // looked up by id and skipped when the layout lacks it.
        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.themeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.themeColor);
        }
        i = (ImageView) findViewById(R.id.stop);
        if (i != null) {
            i.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI, restores saved state, obtains the playlist, and finally applies theme
        // colors. On the manager path the playlist arrives later through PlaylistManagerReceiver,
        // so playlist can still be null when this method returns.
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Radio183431_activity_title);

        // Inflate the radio controls into the stub
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // If the stub is found but inflating it yields null, the stub is hidden. Without a stub
        // nothing is inflated, and the button lookups below may find nothing.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID as the inflated ID, the inflated root keeps the ID from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            final View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Clicking the play button starts playback
        if (playButton == null) {
            // Each button lookup is null-checked so that a layout without that control still
            // starts. The same buttons are looked up again lazily in updateControls.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Clicking the pause button just
        // pauses playback (does not stop)
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Clicking the stop button stops playback
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used without a null check here and
        // in playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improves performance if the size of the RecyclerView does not change
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playerType == -1) {
            playerType = AppTheme.getThemeId(this);
        }

        boolean restoreSavedState = false;
        if (savedInstanceState != null) {
            // Restores the dialog, title and menu flags after recreation. restoreSavedState
            // becomes true when an info fetch was in progress or the info dialog was open, and
            // that lowers the load's maximum age to 0.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            restoreSavedState = (gettingTrackInfo != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the last title back on screen before the service reconnects.
                setTrackTitle(statusText);
            }
            progressRequested = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // True only on a fresh launch, so recreation after rotation never autoplays.
        autoPlayPending = (savedInstanceState == null);

        // Initialize the playlist
        if (!Radio183431_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist can be expanded from its sources
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183431_track_types,
                    R.array.Radio183431_track_files);
            // Expandable: the manager is asked to LOAD from Radio183431_playlist.json and answers
            // by broadcast, and PLAYLIST_NOT_LOADED makes the receiver start a full expansion. Not
            // expandable: the playlist is built from the four resource arrays right here and shown
            // at once.
            if (playlistExpandable) {
                needRefreshAction = true;

                // If we're going to refresh in the background, refresh only once every 24 hours
                long maxAge = (!showingTrackInfo && !restoreSavedState) ? 24 * 60 * 60 * 1000l : 0l;
                // maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms on a plain start, and 0 when the
                // dialog was open or a fetch was pending.
                Intent i = new Intent(
                        "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.LOAD",
                        null,
                        this, Radio183431_PlaylistManager.class);
                i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183431_playlist.json");
                i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
            } else {
                // Synchronous path: repeat is fixed at OFF, shuffle comes from the stored
                // preference, and activityClassName records this screen on the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_NAME;
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio183431_track_files,
                        R.array.Radio183431_track_titles,
                        R.array.Radio183431_track_descriptions,
                        R.array.Radio183431_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.activityClassName = getClass().getName();
                playlist = loadedExpander.build();
                // Attaches the adapter. Its autoplay step fires only if the service has already
                // connected.
                refreshList();
            }
        } else {
            // A load or expansion is already running, for example one started before recreation,
            // so no new one is started. On a fresh launch the menu flags are recomputed here;
            // otherwise they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183431_track_types,
                        R.array.Radio183431_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner. If the menu is not built yet,
            // showProgressIndicator defers it through progressRequested.
            if (Radio183431_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad area
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve the colors from the theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an always-visible action with its icon only when shareMenuShown is
        // true; otherwise it is removed. Refresh is kept only when needRefreshAction is set, and a
        // spinner requested before the menu existed is shown now that the item can be found.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.createOptionsMenu(inflater, menu));
    }

    private void showProgressIndicator() {
        // When the menu item exists, the spinner layout replaces its icon and the request is used
        // up. Otherwise progressRequested defers it until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    private void hideProgressIndicator() {
        // Clearing the action view brings back the refresh icon. Any deferred request is dropped
        // as well.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRequested = false;
    }

    // Handles the options menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        switch (id) {
            // The first match wins in building the share text. While the service is active, it
            // uses the now-playing text (skipped if empty or equal to no_track) wrapped in
            // listening_to, plus a space and the item URI when shareable. Otherwise it uses
            // describeItem on the screen's current item. Failing both, it uses listening_to with
            // the app name.
            case R.id.share:
                String msgText = "";
                if ((audioService != null) && audioService.isActive()) {
                    String s = audioService.getNowPlayingText();
                    if ((s != null) && (s.length() > 0) && (s.equals(getString(R.string.no_track)) == false)) {
                        msgText = getString(R.string.listening_to, s);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (msgText.length() > 0) msgText = msgText + " ";
                        msgText = msgText + currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        msgText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (msgText.length() == 0) {
                    msgText = getString(R.string.listening_to, AppTheme.getAppName(this, playerType));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(sendIntent);
                handled = true;
                break;

            // The repeat items act only when a playlist exists. They pass no message, so no toast
            // appears from the menu.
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

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Sends the service's stop action as a start command, addressed to the class of the
            // live service instance.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the list position first, then starts a full expansion, which shows the spinner
            // until the manager reports back.
            case R.id.refresh:
                savePreferences();
                startPlaylistManager();
                handled = true;
                break;

            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and to the screen's playlist, then persists REPEAT_MODE
        // by name in the app-wide AudioActivity preferences file. commit writes synchronously. A
        // toast appears only for a non-empty message, which the indicator button supplies and the
        // menu does not.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle is set on the screen's playlist and separately on the service's playlist object,
        // which may be another instance. PLAYLIST_MODE is persisted by name and read back by
        // getPlaylistMode, so the choice outlives the screen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist ap = (audioService != null ? audioService.getPlaylist() : null);
        if (ap != null) {
            ap.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void savePreferences() {
        // Writes to this activity's own getPreferences file, which is separate from the shared
        // AudioActivity file. listIndex is the first fully visible row, and -1 (no row fully
        // visible, as in an empty list) is stored as 0. refreshList scrolls back to it.
        if (layoutManager != null) {

            // Take a snapshot of which track and where the list view is
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Various menu selections are handled here
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The menu item's id carries the row index and its group id carries the action, as added
        // in onCreateItemContextMenu. An id of -1 is not a row and goes to the base class.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {   // is list index?
            switch (item.getGroupId()) {
                // Sound assignment, groups 1 to 3. Without write-settings access the user is first
                // sent to the system settings page, and onActivityResult resumes from there. With
                // access, requestSetAsSound goes on to the storage permission. When the matching
                // flag is false, the selection is consumed with no action.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(PERMISSION_REQUEST_SET_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(PERMISSION_REQUEST_SET_ALARM, itemIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                // Builds the share text for the chosen row with describeItem, falling back to the
                // app name. A missing item or playlist gets an error toast, and no share is sent.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                            if (selectedAudioItem != null) {
                                String msgText = describeItem(selectedAudioItem);
                                if (msgText.length() == 0) {
                                    msgText = getString(R.string.listening_to, AppTheme.getAppName(this, playerType));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                // Stores the item and opens the progress dialog. onPrepareDialog then starts the
                // actual fetch for gettingTrackInfo.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if (selectedAudioItem != null) {
                            boolean isLiveStreamOrPodcast = (selectedAudioItem.type.isLive());
                            gettingTrackInfo = selectedAudioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                // Groups 11 and 12 queue a download of a cacheable, non-live item, with autoplay
                // true and false respectively. The download goes through the bound cache service,
                // or else through a DOWNLOAD intent carrying the URI.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if ((selectedAudioItem != null) && selectedAudioItem.isCacheable() &&
                                (selectedAudioItem.type.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedAudioItem.uri, false, true);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedAudioItem.uri);
                                i.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if ((selectedAudioItem != null) && selectedAudioItem.isCacheable() &&
                                (selectedAudioItem.type.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedAudioItem.uri, false, false);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedAudioItem.uri);
                                i.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling a download acts only through a bound cache service.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                            if (selectedAudioItem != null) {
                                audioCacheService.cancelDownload(selectedAudioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(itemIndex);
                    handled = true;
                    break;

                case 15:
                    playTrack(itemIndex);
                    handled = true;
                    break;

                case 16:
                    // If we're playing and this was the playing track, pause it
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
                        if (isPlayingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // If we're playing and this was the playing track, stop it
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
                        if (isPlayingThisItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    // Rewind. The playing row is sought to 0 and its cached progress reset.
                    // Another row only has its cached progress reset, which needs the cache
                    // service. changed stays false when nothing was touched, which skips the
                    // redraw.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = true;
                        boolean isPlayingThisItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
                        if (isPlayingThisItem) {
                            // If we're playing and this was the playing track, rewind it
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    handled = true;
                    break;

                case 19:
                    // Deletes the row's cached copy, through the bound service or a DELETE intent.
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if (selectedAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedAudioItem.uri);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev658380.app648075.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedAudioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Adds entries only for a valid row, each with the row index as its item id so
        // onContextItemSelected can recover it. Track info needs a non-null item. The ringtone
        // entry also needs a phone radio, so a device without one never offers it.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem selectedAudioItem = playlist.getItem(index);
            if (selectedAudioItem != null) {
                menu.setHeaderTitle(selectedAudioItem.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Let users assign a track as an alarm, notification, or incoming call tone
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result;
        // Settings.System.canWrite exists from API 23. On older releases true is returned and the
        // storage check follows directly.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE rules one out.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startPlaylistManager() {
        // Full expansion. A playlist built with the current modes is handed to the manager through
        // its static setter. The intent carries the four resource array ids and the file name, and
        // SAVE_AFTER_EXPANDING is set. The spinner shows until PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING arrives.
        Intent i = new Intent(
                "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio183431_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_NAME;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();

        // This local variable shadows the field. The field is replaced only when the manager's
        // broadcast comes back.
        Playlist playlist = expander.build();
        Radio183431_PlaylistManager.setCurrentPlaylist(playlist);

        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183431_track_files);
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183431_track_titles);
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183431_track_descriptions);
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183431_track_types);
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183431_playlist.json");
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showProgressIndicator();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return (activityHelper.check(this, "none"));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Resumes a pending sound assignment once write settings access was granted
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the system write-settings page. If access is now granted and a choice is
        // pending, the assignment continues to the storage-permission step; otherwise the pending
        // choice is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the transport control buttons
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the screen's playlist to the service and starts at its current index, or
            // 0 without a playlist. It also sends 3 as PLAYER_TYPE, matching the value assigned to
            // the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go through the service.
                // Otherwise only the screen's cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, which prefers the stored preference over the
                // in-memory mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                // its own toast. For example, a tap while on ALL_TRACKS gives OFF and shows
                // repeat_is_off.
                switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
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

    private Playlist.ShuffleMode getPlaylistMode() {
        // Sources are tried in order: stored PLAYLIST_MODE, then the screen's playlist, then the
        // service, then SEQUENTIAL. A stored value must be a ShuffleMode constant name, because
        // valueOf is used.
        String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing; otherwise isSameAs decides.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Preserve the state of the activity across configuration changes
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // gettingTrackInfo is written only when non-null, so on restore it reads back as null
        // otherwise.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is open. Otherwise no offset is
        // stored, and onCreate falls back to 0.
        if (showingTrackInfo) {
            // On screen rotate, we need to record the position at the time
            if ((trackInfoView != null)) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressRequested);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    private void savePlaylist() {
        // The manager takes the playlist from its static slot, so setCurrentPlaylist has to come
        // before startService.
        Intent i = new Intent(
                "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.SAVE",
                null,
                this,
                Radio183431_PlaylistManager.class);

        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183431_playlist.json");

        Radio183431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    protected void onStop() {
        // Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
        // expanding, and the cache task is cancelled. The service is unbound even if it has not
        // connected yet, and all three receivers are unregistered so none fires while the screen
        // is stopped. The progress ticker is removed from both views it may be posted on.
        super.onStop();

        if (playlistExpandable && (!Radio183431_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(connection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Disconnect the broadcast listeners
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null; // Force refresh later

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        seekBar = null; // Force refresh later
        // Hiding the spinner also clears progressRequested, so a stopped screen carries no
        // deferred request.
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only when the playlist is expandable.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a changed preference applies when the user comes back.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already waiting. BIND_AUTO_CREATE creates the service
        // if it is not running.
        if ((!serviceBound) && (!serviceBindRequested)) {
            // Connect to the music player service
            // and set this screen to receive state variables
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has cleared it, so each is
        // registered once per start.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the broadcast receiver to get status
            // from the streaming service
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                registerReceiver(receiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service reference held from an earlier connect. On a first start nothing
        // happens until onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is on this playlist. When active, the title is set only
        // if titleView was reset (after onStop or playTrack), and the time shows the position, or
        // 0:00 when it is -1. The one-second ticker is also restarted, and removing it first keeps
        // only one tick pending. When inactive, the time resets to 0:00.
        if ((audioService != null) && isPlayingThisPlaylist()) {

            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The play and pause buttons swap according to whether the service is playing.
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running info fetch and drops the service reference. Unbinding already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    private boolean hasNewHtml(String currentHtml) {
        // True for a non-null URI that differs from lastBadHtml; null always gives false.
        return (currentHtml != null && (currentHtml.equals(lastBadHtml) == false));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The Activity calls this once per id until removeDialog. The info dialog is created empty
        // here and filled by onPrepareDialog. OK or cancel clears showingTrackInfo, so the dialog
        // is not restored after the next recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running. With no task, the dialog is simply
                        // cancelled and kept for the next showDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // Dismiss the dialog so it is created afresh next time
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds "Title (artist, album, year) uri" with empty parts left out, e.g. "Song (Band,
     * 1999)". With no title, the URI alone is used and nothing else is added. A non-empty result is
     * wrapped in listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String msgText = "";
        if (audioItem != null) {
            msgText = audioItem.title;
            if ((msgText == null) || (msgText.length() == 0)) {
                String s = audioItem.uri;
                if ((s != null) && (s.length() > 0)) {
                    msgText = audioItem.uri;
                } else {
                    msgText = "";
                }
            } else {
                // Present details are joined with ", " in artist, album, year order. For example,
                // album "Live" and year "2001" without an artist give " (Live, 2001)".
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean doArtist = ((artist != null) && (artist.length() > 0));
                boolean doAlbum = ((album != null) && (album.length() > 0));
                boolean doYear = ((year != null) && (year.length() > 0));
                if (doArtist || doAlbum || doYear) {
                    msgText += " (";
                    if (doArtist) {
                        msgText += artist;
                        if (doAlbum) {
                            msgText += ", " + album;
                        }
                        if (doYear) {
                            msgText += ", " + year;
                        }
                    } else if (doAlbum) {
                        msgText += album;
                        if (doYear) {
                            msgText += ", " + year;
                        }
                    } else if (doYear) {
                        msgText += year;
                    }
                    msgText += ")";
                }
                // A shareable URI is appended after a space, and after the details if there were
                // any.
                if (audioItem.hasShareableUri()) {
                    if (msgText.length() > 0) {
                        msgText += " ";
                    }
                    msgText += audioItem.uri;
                }
            }
        }
        // The wrapping is skipped for an empty description.
        return msgText.length() == 0 ? msgText : getString(R.string.listening_to, msgText);
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText even when the view cannot be found, so it is still
        // saved across recreation.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // Looks the time view up lazily and keeps it, because onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is true only from this call until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Play the track that corresponds with the row
    // clicked on in the list (pos = 0-based row number)
    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored, and any other position plays that row.
        if (pos >= 0) {
                playTrack(pos);
        }
    }

    // Attaches the playlist to the list and restores the scroll position
    private void refreshList() {

        // Creates the adapter on the first call and later only swaps its playlist. It then scrolls
        // to the saved listIndex, and on a fresh launch with the service already connected it
        // autoplays from track 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183431));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the remembered position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Start from the first track if the service is idle
                    if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingThisPlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the screen's playlist first. The track itself comes from the
            // adapter, so nothing plays before refreshList has attached one.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedAudioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedAudioItem = adapter.getItem(trackIndex);
        }

        // The play intent carries the index and is reused to bind when the screen is not yet
        // bound. titleView is cleared so refreshPlaybackUi fetches the new title.
        if ((selectedAudioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by which. Back or an outside tap
        // goes to onCancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                Radio183431.this);

        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    private void requestSetAsSound(int ringtoneType, int trackIndex) {
        // Records the choice first so every later callback can use it. Without storage permission,
        // a rationale dialog comes before the request when the system asks for one, and the
        // request code is the sound constant answered in onRequestPermissionsResult. With
        // permission, the constant maps to the RingtoneManager type (for example 3 to TYPE_ALARM),
        // the assignment starts, and the choice is cleared.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio183431.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        // Sends the user to this package's write-settings page, and the result returns to
        // onActivityResult with code 50. Declining or cancelling clears the pending choice.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                write_settings_intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                                startActivityForResult(write_settings_intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        // Maps only the three RingtoneManager types used in this class. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, item not
        // live, and for ringtones a phone radio. Each failure shows its own toast. On success the
        // item, the playlist folder and the type go to SetRingtoneService, whose result broadcasts
        // reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedAudioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedAudioItem = playlist.getItem(trackIndex);
                }
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((hasCellularRadio() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(
                                this,
                                SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                        i.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Set the ringtone in a background service
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A ticker that shows the position and reposts itself after 1000 ms while the service is
     * playing, so it stops by itself when playback stops. With a seek bar it posts on the seek
     * bar, otherwise on currentTimeView. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if ((seekBar != null)) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    showsElapsedTime();
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. It is started while paused,
     * and stopped with the label forced visible on Playing, Preparing and Stopped.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound constant chosen in requestSetAsSound, and a grant finishes
        // the assignment with pendingTrackIndex. The pending choice is cleared after every answer,
        // granted or not, including unknown codes passed to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs on every show while the dialog is flagged open. The title falls back to
            // track_has_no_title when empty. Artist, album, year, the listener block and the
            // description each show with their heading and divider only when non-empty, and are
            // hidden with them otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            v.setText(trackInfoTitle);
                        } else {
                            v.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the text
                            // height is known. trackInfoScrollY is 0 unless it was restored after
                            // rotation.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Each show of the progress dialog starts a fetch for gettingTrackInfo. The final
                // local copy keeps the item fixed for the callbacks even after the field is
                // cleared.
                final AudioItem xgettingTrackInfo = gettingTrackInfo;
                if (xgettingTrackInfo != null) {

                    // A live item gets a metadata request for its stream URI. When the URI equals
                    // lastBadHtml, empty info is shown at once instead.
                    if (xgettingTrackInfo.type.isLive()) {
                        if (hasNewHtml(xgettingTrackInfo.uri)) {
                            gettingTrackInfo = xgettingTrackInfo;

                            MetadataTask metadataTask =
                                    new MetadataTask(new Radio183431$15(this, xgettingTrackInfo));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(xgettingTrackInfo.uri);
                        } else {
                            showTrackInfo(xgettingTrackInfo, ShoutcastInfo.empty());
                        }
                    } else {
                        // For a non-live item, an asset is opened as a file descriptor under the
                        // playlist folder, so folder "music" and file "a.mp3" give "music/a.mp3".
                        // A null or empty folder leaves the bare file name. Anything else is read
                        // from its URI.
                        gettingTrackInfo = xgettingTrackInfo;
                        DetailsCallback callback = new Radio183431$16(this, xgettingTrackInfo);

                        if (xgettingTrackInfo.isAsset()) {
                            AssetTrackInfoTask xtrackInfoTask = new AssetTrackInfoTask(
                                    callback);
                            trackInfoTask = xtrackInfoTask;
                            try {
                                String fileName = xgettingTrackInfo.uri;
                                String subFolder = playlist.folder;
                                String path = ((subFolder == null) || ("".equals(subFolder))) ? fileName : subFolder + "/" + fileName;
                                xtrackInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // A failed open clears the fetch state and posts an error toast
                                // naming the file.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msgFormat = getString(R.string.error_could_not_stream_asset_file);
                                            String msg = java.lang.String.format(msgFormat, xgettingTrackInfo.uri);
                                            Toast.makeText(Radio183431.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask xtrackInfoTask = new StreamInfoTask(
                                    callback);
                            trackInfoTask = xtrackInfoTask;
                            xtrackInfoTask.execute(xgettingTrackInfo.uri);
                        }
                    }
                } else {
                    // With no item to fetch, an internal error toast is posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio183431.this, R.string.internal_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    void showTrackInfo(final AudioItem xgettingTrackInfo, final ShoutcastInfo trackResult) {
        // Called when a fetch ends. It clears the fetch state at once, then on the main thread
        // closes the progress dialog, composes the dialog fields and shows the info dialog.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    final String newlineStr = System.getProperty("line.separator");
                    // A non-empty result, compared by reference with ShoutcastInfo.empty(), puts
                    // its song title under the item title after a blank line. It also builds a
                    // block with status, current and unique listeners, peak, maximum and bitrate,
                    // one per line. A status of 0 reads as offline.
                    if ((trackResult != null) && (trackResult != ShoutcastInfo.empty())) {
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = xgettingTrackInfo.title + newlineStr + newlineStr +
                                    trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = xgettingTrackInfo.title;
                        }
                        trackInfoShoutcast =
                                (trackResult.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newlineStr +
                                        getString(R.string.metadata_current_listeners,
                                                trackResult.currentListeners,
                                                trackResult.uniqueListeners) + newlineStr +
                                        getString(R.string.metadata_peak_listeners,
                                                trackResult.peakListeners) + newlineStr +
                                        getString(R.string.metadata_max_listeners,
                                                trackResult.maxListeners) + newlineStr +
                                        getString(R.string.metadata_bitrate,
                                                trackResult.bitrate);
                    } else {
                        trackInfoTitle = xgettingTrackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those rows stay hidden.
                    // The description comes from the item, and scrolling starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = xgettingTrackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(xgettingTrackInfo.uri);
                }
            });
        }
    }

    // Shows a message in a reused toast
    private void showToast(String msg) {
        // Reuses one toast, so rapid button taps update a single message instead of queuing
        // several. Null or empty messages are ignored.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio183431.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no list, the new
        // list is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.prepare();
                // If the service's list differs from the screen's old one, the method goes on only
                // when it matches the new one. An unrelated service list is left alone and nothing
                // is handed over.
                if (!ap.isEqualTo((Object) playlist)) {
                    if (!ap.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first with indexOf,
                    // then by URI. For example, service index -1 with the playing item at row 5 of
                    // the new list gives 5. An index that is not valid in the new list is not
                    // applied.
                    int apTrackIndex = ap.getCurrentIndex();
                    if (apTrackIndex == -1 || !AudioItem.areSame(ap.getItem(apTrackIndex), audioService.getCurrentItem())) {
                        AudioItem apCurrentItem = audioService.getCurrentItem();
                        if (apCurrentItem != null) {
                            apTrackIndex = newPlaylist.indexOf(apCurrentItem);
                            if (apTrackIndex == -1) {
                                apTrackIndex = newPlaylist.indexOfUri(apCurrentItem.uri);
                            }
                        } else {
                            apTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(apTrackIndex)) {
                        newPlaylist.setCurrentIndex(apTrackIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a list, and the
                // new list then becomes the service's.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Receive playback state messages from the streaming service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this screen's playlist.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, because valueOf is used.
                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the UI and stops the blink. Paused starts the blink.
                        // Preparing shows the new title and resets the time to 0:00. Stopped
                        // resets the time, seek bar and controls, and blanks the title unless it
                        // already shows no_track.
                        case Playing:
                            isSeekable();
                            showsElapsedTime();
                            refreshPlaybackUi();

                            updateControls(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused: {
                            updateControls(false);
                            if (blinker != null) blinker.start();
                            break;
                        }

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // The service is providing streaming status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after every state change, whatever the state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position defaults to 0 when the extra is absent, and it is formatted
                    // with TimeFormatter for display.
                    if (seekBar != null) {
                        // The service is providing the seek bar position
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // The service is providing the time position
                        showsElapsedTime();
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else
                    // The service is providing the current artist and track title
                    if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        showsNowPlayingText();
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");

                        // Empty text shows no_track. While stopped, any fresh text blanks the
                        // title unless no_track is showing.
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false)) {
                            nowPlayingText = "";
                        }
                        setTrackTitle(nowPlayingText);
                    } else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title, and a null extra leaves the title
                        // unchanged.
                        String s = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                        if (s != null) {
                            setTrackTitle(s);
                        }
                    }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the success and the error broadcasts are received here, and neither changes the
            // screen.
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished load installs the manager's playlist on the screen and hands it to the
            // service when the service was on the old list or had none.
            if ("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service with the old
                // list. It is also true when the service has no list yet.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // A loaded list always starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio183431_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes first so the new list carries the service's index and state.
                    // The list is then shown and saved back through the manager.
                    syncPlaylistWithService(playlist);
                    refreshList();

                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    showsElapsedTime();
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion, which shows the spinner.
                startPlaylistManager();
            } else if ("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as a load, but without the save call, because the expand intent
                // already carried SAVE_AFTER_EXPANDING. The spinner is hidden even when no list
                // arrived.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio183431_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                hideProgressIndicator();
            } else if ("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
                // screen, by hiding the spinner.
                String statusVal = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusVal != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback in the background, then
     * redraws the list if anything changed. activity must be set before execute, because the
     * playlist and both services are read from it at the start of the run.
     */
    final static class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
        Radio183431 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            final Playlist playlist = activity.playlist;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Cache settings are read once per run. With checkFileExistence, a downloaded
                // record survives only if its file exists; without it, every downloaded record has
                // its flag cleared.
                final boolean checkFileExistence = CacheSettings.isCacheEnabled();
                final boolean enableUseOfCache =
                        CacheSettings.isAutoDownloadEnabled();
                final int itemCount = playlist.size();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    AudioItem currentItem = null;
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of a playing item.
                    if (isPlayingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // ends the loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean deleteFromDb = true;
                                    if (checkFileExistence) {
                                        if ((audioCacheService != null) &&
                                                (uri != null) && (uri.length() > 0)) {
                                            File file = new File(audioCacheService.getPath(uri));
                                            if (file.exists()) {
                                                deleteFromDb = false;
                                            }
                                        }
                                    }
                                    if (deleteFromDb) {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued records start downloading when auto-download is on and
                                // the item is cacheable and not live. Records marked playing or
                                // streaming are reset to STOPPED unless they belong to the current
                                // item of this playlist.
                                if (enableUseOfCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && item.type.isLive() == false) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayingThisPlaylist) || (!isCurrentItem)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's record is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched otherwise.
                            if (isPlayingThisPlaylist) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            result = true;
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file check runs.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean deleteFromDb = true;
                                    if (checkFileExistence) {
                                        if ((audioCacheService != null) &&
                                                (uri != null) && (uri.length() > 0)) {
                                            File file = new File(audioCacheService.getPath(uri));
                                            if (file.exists()) {
                                                deleteFromDb = false;
                                            }
                                        }
                                    }
                                    if (deleteFromDb) {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is true when any record changed.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the run finished uncancelled and changed something.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void updateControls(boolean isActive) {
        // Hides play and shows pause while active on this playlist, and does the reverse
        // otherwise. The stop button is never changed here.
        boolean isLiveStream = (isActive && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isLiveStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isLiveStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
