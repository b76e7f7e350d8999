/*
 * Runs a radio playlist screen: a RecyclerView list of stations or tracks, with play, pause and
 * stop controls, bound to AudioService for playback. The playlist is built from resource arrays in
 * onCreate, or is loaded or expanded by Radio183671_PlaylistManager, whose broadcasts hand the
 * result back through PlaylistManagerReceiver. From there it is shown by refreshList and passed to
 * the service with applyPlaylist or setPlaylist. onStart binds the service and registers three
 * receivers, and onStop reverses all of it, so every callback must cope with a null audioService.
 * Track-info dialogs run background tasks that post back through the shared handler. Setting a
 * ringtone, notification or alarm sound carries pendingType and pendingPosition across permission
 * dialogs and the system settings screen.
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
import android.graphics.Color;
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
 * Activity that implements its own button clicks and the PlaylistAdapter row callbacks, so the
 * adapter built in refreshList calls straight back into onItemClick and onCreateItemContextMenu.
 */
public class Radio183671 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {

    /**
     * Asset folder for the resource-built playlist; onPrepareDialog also uses it as the prefix
     * when opening asset tracks if the playlist has no folder.
     */
    private static final String EXPANDER_OUTPUT_PATH = "Radio183671/radio_playlist_648075_658380_183671";

    /**
     * SharedPreferences keys written by savePosition; of the three, only ARG_LIST_INDEX is read
     * back, by refreshList, to restore the scroll position.
     */
    private final static String ARG_LIST_INDEX = "listIndex";
    private final static String ARG_PLAYER_STATE = "playerState";
    private final static String ARG_CURRENT_TRACK = "currentTrack";

    /**
     * File name the playlist manager uses to load, save and expand this screen's playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio183671_playlist.json";

    /**
     * Status file that the cache service is told to use as soon as cacheConnection connects.
     */
    private final static String STATUSES_FILENAME = "Radio183671_cache.dat";

    /**
     * Starts at -1 and is resolved from AppTheme.getThemeId in onCreate; the share fallback text
     * uses it to look up the app name.
     */
    int playerType = -1;
    /**
     * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and row position while
     * permission dialogs or the settings screen are open; -1 in both means no request is pending,
     * and every finished or cancelled path resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private static boolean firstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this activity; isHelperEnabled asks it on
     * each call.
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
    /**
     * Reused by showToast, so a new message replaces the text of the toast already showing instead
     * of queuing a second one.
     */
    private Toast toast = null;

    private int controlsColor;
    /**
     * Replaced by applyTheme; secondaryColor derives from primaryColor there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Mirrors whatever setTrackTitle last wrote, even while the view is missing, so it survives in
     * the saved state and can be compared against the no_track string.
     */
    private String statusText;

    /**
     * Set as soon as bindService is called, while serviceBound is set only once the connection
     * arrives; onStop unbinds when either is set, which also undoes a bind that never connected.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound = false;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created; it is also saved across
     * recreation.
     */
    private boolean progressShowing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is loaded
     * through the playlist manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a running status pass stops touching the cache service.
     */
    private CacheStateTask cacheTask;
    private PlaylistLoader playlistLoader;

    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager instead of a synchronous build;
     * controls saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Gates for the context-menu entries; onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = false;
    /**
     * True only on a fresh launch with no saved state; refreshList and onServiceConnected use it
     * to start track 0 once.
     */
    private boolean initialLoad;

    /**
     * Alternated by the blinker runnable, so each call does the opposite of the previous one.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on its thread, where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Track-info dialog state; every field from here to lastHtml except infoTask goes into
     * onSaveInstanceState and comes back in onCreate, so the dialog reopens with the same text and
     * scroll offset after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
     * look up, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last stream url whose metadata fetch reported an error; volatile so a write from a task
     * callback is seen by the UI thread when isNewHtml reads it.
     */
    volatile String lastHtml;

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // When the view is missing, the flag is not flipped either, so blinking picks up in
            // the same phase once the view exists.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position, writes it to the seek bar and elapsed-time
     * text, and reposts itself one second later only while the service is still playing, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the text shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with this screen's one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps the service in serviceReference; later code checks audioService for
            // null before use.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            // After a reconnect while paused on this playlist, the elapsed time must blink again,
            // because the blinker was not running while unbound.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null) blinker.start();

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist
                // without auto-play, so binding alone never starts sound.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(pl);
                }

                // This is the other place that consumes initialLoad. Whichever of this callback
                // and refreshList first has both the playlist and the service clears the flag, so
                // track 0 is started at most once per fresh launch. Like refreshList, this path
                // plays only if the service is stopped, or is paused on a different playlist.
                if (initialLoad) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it tells the service which status file to use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile(STATUSES_FILENAME);
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is tied to the cache service, so it is dropped along with the connection.
            playlistLoader = null;
        }
    };

    /**
     * Builds the share text from title and details. For example, title "Song", album "A" and year
     * "1999" give "Song (A, 1999)"; the source uri is appended after a space when the item asks
     * for it. With no title the uri is used, and with neither an empty string. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part appears only when at least one detail exists; with only
                // artist "B" and year "2001", "Song" becomes "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist)
                            s = s + ", " + artist;
                        if (hasYear)
                            s = s + ", " + year;
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear)
                            s = s + ", " + year;
                    } else if (hasYear)
                        s = s + year;
                    s = s + ")";
                }
                if (item.hasShareableUri()) {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + item.uri;
                }
            } else {
                // Without a title the uri alone is used, so the share text still names the source.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    s = item.uri;
                else
                    s = "";
            }
        }

        return s.length() == 0 ? s : getString(R.string.listening_to, s);
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what AudioService is playing. doInBackground returns Boolean true when it
     * changed any record. onPostExecute then redraws the list only in that case and only if the
     * task was not cancelled.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Captured reference to the outer activity; every field the task reads goes through it.
         */
        Radio183671 radio = Radio183671.this;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean ok = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (radio.playlist != null && radio.cacheService != null) {
                // With this setting off, cachedFileExists below is false for every item, so every
                // record marked downloaded is reset to not downloaded.
                boolean deleting = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // The service's current item counts only when the service is playing this
                    // playlist; otherwise AudioItem.empty() stands in for it in the match test.
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int n = radio.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked on each item so the cancel(true) from onStop ends the pass
                        // early.
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (radio.cacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // A record that says downloaded but has no file behind it is
                                    // reset, so the row no longer claims a local copy.
                                    boolean cachedFileExists = deleting && radio.isCachedFile(path);
                                    if (!cachedFileExists) {
                                        // The cached file is missing.
                                        radio.cacheService.setDownloaded(path, false);
                                        ok = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are retried only with auto-download on, and
                                // only for cacheable items that are not live streams, because a
                                // live stream has no file to fetch.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Retry the queued download.
                                    boolean cacheable = item.isCacheable();
                                    boolean stream = item.type.isLive();

                                    if (cacheable && !stream)
                                        radio.cacheService.download(item.uri, false, false);

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(playingThisPlaylist && matchesCurrent)) {
                                    // The item is no longer the one being played.
                                    radio.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    ok = true;
                                }
                            }

                            // The current track's record follows the service: streaming gives
                            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED,
                            // and any other state leaves the record as it is.
                            if (playingThisPlaylist && matchesCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        ok = true;
                                    } else {
                                        radio.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        ok = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    ok = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the audio service only the downloaded-file check runs; play statuses
                    // are left untouched.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (radio.cacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = deleting && radio.isCachedFile(path);
                                    if (!cachedFileExists) {
                                        // The cached file is missing.
                                        radio.cacheService.setDownloaded(path, false);
                                        ok = true;
                                    }
                                }
                            }
                        }

                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return new Boolean(ok);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean ok = (Boolean) result;
            // A cancelled task, or a pass that changed nothing, does not redraw the list.
            if (!isCancelled() && ok && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {

        // A white background is taken to mean no override, so the controls keep their existing
        // background; any other color is stored and painted onto the music_controls layout.
        if (backgroundColor != Color.WHITE) {
            controlsColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }

        // applyTheme treats a white foreground as "use the toolbar theme's text color".
        applyTheme(foregroundColor);
    }

    /**
     * Builds the long-press menu for one row; the group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back. Nothing is added for an
     * invalid position. The track-info entry (group 6) appears only for a non-null item. Ringtone,
     * notification, alarm and share follow the allowed flags, and ringtone also needs the device
     * to have phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            boolean valid = item != null;

            if (valid) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0)
            playTrack(position);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The "none" argument is passed through unchanged to the shared gate.
        boolean allowed = adGate.check(this, "none");
        return allowed;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
        // permission is now granted and a request is still pending, the flow continues to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    requestSaveFilePermission(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, then starts
                    // playback at the playlist's current index (0 when there is no playlist)
                    // through an explicit intent to the service class.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the previous action goes to the
                // service; otherwise only the local playlist's current index moves, and the list
                // is redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Mirrors the previous-track branch, using a manual advance on the local playlist
                // when the service is not on it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL;
                // SEQUENTIAL turns into SHUFFLE.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode
                // reads as OFF, so the first tap picks ONE_TRACK, which is still saved to
                // preferences.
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
                }
            }
        }

    }

    /**
     * Handles the long-press menu. The item id is the row position set in onCreateItemContextMenu,
     * and the group id picks the action. Groups 1 to 3 set a sound, 4 shares, 6 shows track info,
     * 11 to 13 and 19 manage the cache, 14 and 15 play, and 16 to 18 pause, stop or rewind the
     * current track. Every known group reports handled even when it did nothing; unknown groups
     * and position -1 fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each sound type goes straight to the storage-permission step when settings
                    // may already be written, and otherwise first sends the user to the system
                    // write-settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestSaveFilePermission(1, position);
                        else
                            requestSettingsPermission(1, position);
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestSaveFilePermission(2, position);
                        else
                            requestSettingsPermission(2, position);
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestSaveFilePermission(3, position);
                        else
                            requestSettingsPermission(3, position);
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(position);
                            if (clickedItem != null) {
                                // An item with no title, details or uri yields empty text, so the
                                // share falls back to naming the app.
                                shareText = buildNowPlayingText(clickedItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, playerType));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            clickedItem.type.isLive();
                            // Stores the item before showDialog(3), because onPrepareDialog starts
                            // the fetch from pendingItem.
                            pendingItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            // Downloads are only queued for cacheable, non-live items. Group 11
                            // asks for auto-play and group 12 does not. A bound cache service is
                            // called directly; otherwise an explicit intent starts it with the
                            // same uri and auto-play choice.
                            if (clickedItem.isCacheable() && !clickedItem.type.isLive()) {
                                if (cacheService != null)
                                    cacheService.download(clickedItem.uri, false, true);
                                else {
                                    Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", clickedItem.uri);
                                    intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            if (clickedItem.isCacheable() && !clickedItem.type.isLive()) {
                                if (cacheService != null)
                                    cacheService.download(clickedItem.uri, false, false);
                                else {
                                    Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", clickedItem.uri);
                                    intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // Cancelling is only possible through a bound cache service; without one the
                    // entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null)
                            cacheService.cancelDownload(clickedItem.uri);
                    }
                    handled = true;
                    break;

                case 14:
                    playTrack(position);
                    handled = true;
                    break;

                case 15:
                    playTrack(position);
                    handled = true;
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing, so a long press on another row cannot
                        // affect playback.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        boolean handledPosition = false;

                        // Rewind seeks the service to 0 for the playing track, and for any track
                        // also zeroes the stored progress in the cache service. The list is
                        // redrawn only if one of these happened.
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            handledPosition = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                handledPosition = true;
                            }
                        }

                        if (handledPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {

                            // Deletes the cached copy through the bound service, or by starting
                            // AudioCacheService with the DELETE action and the item's uri when it
                            // is not bound.
                            if (cacheService != null)
                                cacheService.deleteItem(clickedItem.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", clickedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores saved state, then chooses how to get the
     * playlist. If the manager is not already expanding and the playlist is expandable, it asks
     * the manager to load the saved file. If it is not expandable, it builds the playlist at once
     * from resource arrays. If the manager is already busy, it only shows the spinner. Theme,
     * volume stream, ad and rotation setup come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio183671_activity_title);

        // The controls stub is swapped for the radio layout; NO_ID leaves the inflated root with
        // the id from its own layout, and the stub is hidden if inflation gives nothing.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(android.view.View.NO_ID);
            View rv = v.inflate();
            if (rv == null)
                v.setVisibility(View.GONE);
        }

        // Each button is looked up only when not cached yet, and the activity is its click
        // listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playerType == -1)
            playerType = AppTheme.getThemeId(this);

        boolean needPlaylist = false;


        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch in progress or an open info dialog needs the playlist quickly, so
            // maxAge drops to 0 further down.
            needPlaylist = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Goes through setTrackTitle so the view and statusText are restored together.
            if (statusText != null) setTrackTitle(statusText);

            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch, with no saved state, is allowed to auto-start track 0.
        initialLoad = savedInstanceState == null;

        // Avoids starting a second load while the manager is still expanding from an earlier
        // instance.
        if (!Radio183671_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183671_track_types, R.array.Radio183671_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000; the manager is passed
                // this as the maximum age for the saved playlist file.
                long maxAge = 86400000;

                if (showingTrackInfo || needPlaylist)
                    maxAge = 0;

                // The manager answers with a LOADED, NOT_LOADED or ERROR broadcast; that broadcast
                // only arrives if the receiver was registered in onStart.
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.LOAD", null, this, Radio183671_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {
                // Non-expandable playlists are built synchronously from the track file, title,
                // description and type arrays, with repeat off and the stored shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = EXPANDER_OUTPUT_PATH;
                expander = expander.withResources(this, R.array.Radio183671_track_files, R.array.Radio183671_track_titles, R.array.Radio183671_track_descriptions, R.array.Radio183671_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = this.getClass().getName();

                playlist = expander.build();
                // audioService is still null in a fresh onCreate, so the initialLoad start in
                // refreshList is deferred to onServiceConnected.
                refreshList();

            }
        } else {
            // On a fresh start the flags are computed again; after recreation they came back from
            // the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio183671_track_types, R.array.Radio183671_track_files);

            if (Radio183671_PlaylistManager.isLoadingOrExpanding(this))
                showRefreshProgress();
        }

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();


        // White means no explicit color, so the controls take the toolbar theme's text color.
        applyTheme(Color.WHITE);
    }

    /**
     * Sets the colors for the play, pause and stop icons and the title and time text. A white
     * primary is replaced by the toolbar theme's text color; if that theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor starts equal to primaryColor and, when
     * the theme exists, is derived from it with primaryColor as the second argument.
     */
    private void applyTheme(int primary) {
        if (primary == Color.WHITE) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the two managed dialogs. Id 3 is the indeterminate progress shown while track info is
     * fetched. Id 2 is the track-info view, which onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog instance, so the next
                        // showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio183671.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag so it is not reopened after
                                // recreation.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar when shareInMenu is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set. A spinner requested earlier,
     * while the item did not exist, is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressShowing)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running track-info task and drops the references it and the service binding left
     * behind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. For share, the service's now-playing text is preferred while the
     * service is active, skipping the no_track placeholder, and a shareable uri is appended. For
     * example, text "X" and uri "u" give listening_to with "X", then " u". Without an active
     * service the playlist's current item is described instead. Empty text falls back to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !(title.equals(getString(R.string.no_track))))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, playerType));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);


                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved first so the rebuilt list can return to it, then the
            // manager is asked to expand the playlist again.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // handled stays false for the two shuffle items, so the item is also passed on to
            // super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Fills the dialogs just before they show. For id 2, each of the artist, album, year, stream
     * and description sections is shown only when its text is non-empty; otherwise its heading,
     * divider and text are hidden. For id 3, the fetch suited to the pending item is started.
     * Results come back through callbacks that post to the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling sooner would be clipped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    boolean isStream = requestedItem.type.isLive();
                    if (isStream) {
                        // A live stream is queried only when its uri differs from lastHtml, which
                        // holds the last url that failed, so a stream that just errored shows the
                        // basic info at once instead of retrying.
                        if (isNewHtml(requestedItem.uri)) {
                            this.pendingItem = requestedItem;
                            AudioItemLoadListener callback = new AudioItemLoadListener(this, requestedItem);
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = requestedItem;
                        TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, requestedItem);
                        // Asset tracks are opened from the APK and read from a file descriptor;
                        // any other non-live item is queried by uri.
                        boolean isLocalFile = requestedItem.isAsset();
                        if (isLocalFile) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            infoTask = task;

                            try {
                                String localPath = requestedItem.uri;
                                // The item uri is relative to the playlist folder: a folder "f"
                                // and uri "x.mp3" open "f/x.mp3", while an empty folder leaves the
                                // uri unchanged.
                                String folder = playlist != null ? playlist.folder : EXPANDER_OUTPUT_PATH;
                                if (folder != null && !"".equals(folder))
                                    localPath = folder + "/" + localPath;

                                AssetFileDescriptor descriptor = getAssets().openFd(localPath);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new DefaultTrackInfoRunnable(this, requestedItem));
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // With nothing pending the progress dialog is closed and a toast says the
                    // metadata is unavailable.
                    if (handler != null)
                        handler.post(new TrackInfoFailedRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group passed to requestPermissions (1, 2 or 3). Group 3
     * maps to sound type 4, which soundTypeName treats as the alarm. Sound is set only when the
     * permission was granted. Pending state is cleared afterwards on every path, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed only for the manager-loaded playlist.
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every track-info field and UI flag that onCreate reads back under the same keys. The
     * scroll offset is taken from the live dialog only while it is showing; otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds AudioService with the START action and player type 3 unless a binding exists or is
     * pending. Registers the service, ringtone and playlist-manager receivers, each only once
     * until onStop clears it. The title and time then refresh from whatever service state is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }


        // Each receiver is registered here and unregistered in onStop; the null checks keep a
        // second onStart from registering it twice.
        if (audioReceiver == null) {

            //register receiver for broadcasts
            IntentFilter w = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            w.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            w.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            w.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            w.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            w.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, w);
        }

        if (ringtoneReceiver == null) {

            //register receiver for broadcasts
            IntentFilter w = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            w.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            w.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, w);
        }

        if (playlistReceiver == null) {

            //register receiver for broadcasts
            IntentFilter w = new IntentFilter("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            w.addAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            w.addAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            w.addAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            w.addAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.ERROR");
            w.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, w);
        }

        // audioService may still be null here, in which case nothing happens and
        // onServiceConnected calls this again.
        updateNowPlaying();
    }

    /**
     * Saves the playlist if it is manager-backed and the manager is not already saving or
     * expanding. Stops the cache pass, unbinds, unregisters the receivers and drops the cached
     * title and seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio183671_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateNowPlaying write the title again, since it
        // only writes when the view is not cached.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with repeat off and the stored shuffle mode, sync it with the service and redraw the list.
     * LOADED also saves the playlist. NOT_LOADED falls back to expanding from resources. An ERROR
     * with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; a service with no playlist also counts.
                boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist pl = Radio183671_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylist(playlist);
                    refreshList();
                    // The freshly loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinker != null) blinker.start();
                }

            } else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was on disk, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying =

                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist pl = Radio183671_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylist(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished whether or not a playlist came back, so the spinner is
                // removed either way.
                hideRefreshProgress();

            } else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this playlist, so broadcasts about another playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isMyPlaylist = isPlayingThisPlaylist();
            if (isMyPlaylist) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant, because valueOf throws
                    // for any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the seek bar and time, shows play, ends blinking with the
                        // time left visible, and clears the title unless it already shows
                        // no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) Radio183671.this.findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateNowPlaying();
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blinking elapsed time; Playing and Preparing stop it
                        // and leave the time visible.
                        case Paused:
                            updateControls(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                    }

                    // Each state change redraws the rows so their status marks follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts update the seek bar when one is cached, and the time
                        // text in either case.
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped and a real title is showing is turned into an empty title
                    // instead.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else {

                        boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
                        boolean hasStatus = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (stopped && hasStatus)
                            nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // Display an error to the user if specified.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml: with lastHtml "a", "b" is new while
     * "a" and null are not.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Called from the metadata listener and the fallback runnable. It clears the fetch state at
     * once, then on the handler's thread swaps the progress dialog for the filled info dialog with
     * its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With stream info present, the song title is appended
     * below the item title after a blank line; for example "Station" and "Tune" give "Station", an
     * empty line, then "Tune". The stats lines list online status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always blank for streams.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and the service's one, and stores its
     * name under PLAYLIST_MODE, where getPlaylistMode reads it; commit writes it synchronously
     * before the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString("PLAYLIST_MODE", mode.name());
                se.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service and this screen's playlist, then stores its name
     * under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString("REPEAT_MODE", mode.name());
                se.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track and
     * playback state. If the service's old playlist is neither equal to the activity's playlist
     * nor the same playlist as the new one, the method returns without handing anything over.
     * Otherwise the current index is carried across, the old playback state is copied, and the new
     * playlist is installed.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.prepare();
                if (!old.isEqualTo((Object) playlist)) {
                    if (!old.isSameAs(newPlaylist))
                        return;

                    // Locate the service's current track in the new playlist.
                    int index = old.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by uri; for example, an item found at position 4 in the new
                    // list makes 4 the current index, and -1 leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }


            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * True when the TelephonyManager is missing or reports any phone type other than none; only a
     * device that reports no phone radio gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True only when both the service and this playlist exist and the service's playlist is the
     * same one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isMyPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isMyPlaylist;
    }

    /**
     * Shows the current playlist, creating the adapter with this activity as its callbacks on
     * first use and swapping the playlist into it afterwards. Then it scrolls to the saved
     * first-visible row, 0 if none was stored, and handles the one-time start on a fresh launch.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183671);
                recyclerView.setAdapter(a);
            } else {
                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                if (a != null)
                    a.setPlaylist(playlist);
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt(ARG_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor se = sp.edit();
                if (se != null) {
                    se.putInt(ARG_LIST_INDEX, i);

                    if (playlist != null) {
                        se.putString(ARG_PLAYER_STATE, playlist.playbackState.name());
                        se.putInt(ARG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    se.commit();
                }
            }
        }
    }

    /**
     * Asks SetRingtoneService to install the item as ringtone (1), notification (2) or alarm (4).
     * External storage must be mounted. Live streams are refused, and a ringtone is refused on a
     * device without phone service; each refusal, a bad position or a missing playlist shows a
     * toast instead.
     */
    private void setAsSound(int position, int audioType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLive())
                        Toast.makeText(Radio183671.this, getString(R.string.unable_to_set_live_stream, soundTypeName(audioType)), Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && audioType == 1)
                        Toast.makeText(Radio183671.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(Radio183671.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Radio183671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Radio183671.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached, so later calls skip the lookup.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title stays in step
     * with what should be displayed.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, only for this playlist. The title is
     * rewritten only when no title view is cached, which happens after onStop or playTrack. The
     * progress loop is restarted on the time view after removing any pending copy, so only one
     * chain of updates runs there.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Starts playback of one row. The index is set on the local playlist, the service gets this
     * playlist without auto-play, and the play action carries the index. The item is taken from
     * the adapter, so nothing plays before refreshList has created it or while audioService is
     * null. If the service is not bound yet, the same intent is used to bind it; otherwise the
     * display refreshes at once.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes updateNowPlaying rewrite the title for the new
            // track.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updateNowPlaying();
        }
    }

    /**
     * Maps the sound type codes used in this class, 1, 2 and 4, to their display names; any other
     * value throws IllegalArgumentException.
     */
    private String soundTypeName(int audioType) {
        String s;
        switch (audioType) {
            case 1:
                s = getString(R.string.ringtone);
                break;
            case 2:
                s = getString(R.string.notification_sound);
                break;
            case 4:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return s;
    }

    /**
     * Receives the stream metadata result for one item. A result opens the info dialog, and an
     * error records the failing url in lastHtml so onPrepareDialog skips a fetch for it next time.
     */
    private class AudioItemLoadListener implements MetadataTask.DownloadListener {

        private Radio183671 activity;
        AudioItem item;

        public AudioItemLoadListener(Radio183671 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }


        @Override
        public void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            activity.lastHtml = url;
        }
    }

    /**
     * Fallback used when an asset cannot be opened: closes the progress dialog and shows the
     * item's own details with empty stream info.
     */
    private class DefaultTrackInfoRunnable implements Runnable {

        private AudioItem item;
        private Radio183671 activity;

        public DefaultTrackInfoRunnable(Radio183671 radioActivity, AudioItem pendingItem) {
            this.activity = radioActivity;
            this.item = pendingItem;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Closes the progress dialog and reports that no metadata is available; posted when track info
     * is requested with no pending item.
     */
    private class TrackInfoFailedRunnable implements Runnable {
        private Radio183671 activity;

        public TrackInfoFailedRunnable(Radio183671 radioActivity) {
            this.activity = radioActivity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.stream_metadata_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives file details from the asset or stream info task. It clears the fetch state at once
     * and moves the dialog work onto the handler's thread.
     */
    private class TrackInfoReadyCallback implements DetailsCallback {

        private Radio183671 activity;
        AudioItem item;

        public TrackInfoReadyCallback(Radio183671 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onDetails(TrackDetails info) {
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new TrackInfoTaskReadyRunnable(activity, item, info));
            }
        }
    }

    private class TrackInfoTaskReadyRunnable implements Runnable {

        private AudioItem item;
        private Radio183671 activity;
        private TrackDetails info;

        public TrackInfoTaskReadyRunnable(Radio183671 radioActivity, AudioItem pendingItem, TrackDetails info) {
            this.activity = radioActivity;
            this.item = pendingItem;
            this.info = info;
        }

        /**
         * Fills the dialog from the details, falling back to the item's title when there are none,
         * and opens it scrolled to the top. Album, artist and year become empty strings when info
         * is null, and the stream section is always cleared.
         */
        @Override
        public void run() {
            activity.removeDialog(3);
            activity.trackInfoTitle = info != null && info.title != null ? info.title : item.title;
            activity.trackInfoAlbum = info != null ? info.album : "";
            activity.trackInfoArtist = info != null ? info.artist : "";
            activity.trackInfoYear = info != null ? info.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * If the refresh item exists, its action view becomes an indeterminate spinner; otherwise the
     * request is remembered in progressShowing for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressShowing = false;
        } else
            progressShowing = true;
    }

    /**
     * Clears both the visible spinner and any spinner still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressShowing = false;

    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * playlist, play in every other case.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request, then makes sure storage may be written. If the permission is
     * missing and a rationale is due, a confirm dialog asks first and OK requests it with
     * pendingType as the request code. If no rationale is due, it is requested directly with
     * audioType as the code. Either way the answer arrives in onRequestPermissionsResult. If it is
     * already granted, the sound is set at once, group 3 mapping to type 4, and the pending
     * request is cleared.
     */
    private void requestSaveFilePermission(int audioType, int position) {
        pendingType = audioType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio183671.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        audioType);
            }
        } else {
            switch (audioType) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Records the pending request and asks for confirmation before opening the system
     * write-settings screen for this package. The result comes back in onActivityResult with
     * request code 50. Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int audioType, int position) {
        pendingType = audioType;
        pendingPosition = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.SAVE", null, this, Radio183671_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio183671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored preference wins. Without one, the mode comes from this playlist, then from the
     * service, then defaults to SEQUENTIAL. A stored name must match a ShuffleMode constant,
     * because valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An expander-built playlist with the stored shuffle mode and repeat off is staged
     * in the manager first. The EXPANDED broadcast then installs the result and hides the spinner
     * shown here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183671_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = EXPANDER_OUTPUT_PATH;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = this.getClass().getName();

        Radio183671_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183671_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183671_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183671_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183671_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded playlist itself, which is why the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

}
