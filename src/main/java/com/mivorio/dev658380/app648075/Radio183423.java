/*
 * Drives a radio playlist screen: it gets a playlist either built straight from resource arrays or
 * loaded and expanded by Radio183423_PlaylistManager, shows it in a RecyclerView and controls
 * playback through a bound AudioService. Broadcasts from the audio service, the playlist manager
 * and SetRingtoneService flow back through inner receivers that update the title, time text,
 * play/pause buttons and list rows. The playlist field and the audioService reference are the
 * shared state almost every method checks, and the current track only counts as ours when
 * isCurrentPlaying matches the two. onStart binds the service and registers the receivers, and
 * onStop undoes both and saves the playlist file. The row context menu leads to a track-info
 * dialog, to a permission flow that ends in SetRingtoneService, to sharing, and to cache actions
 * sent to AudioCacheService.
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

public class Radio183423 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstRun = true;

    // Constants for saving state in Bundle:
    private static final String SAVED_PENDING_ITEM = "GettingTrackInfo";
    /**
     * Each key pairs a value written in onSaveInstanceState with its read in onCreate; both sides
     * use these constants, so only the constant names matter for matching, not the string
     * contents.
     */
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_FILES = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";


    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the value "none".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Both stay -1 while nothing is waiting, and every path that finishes or abandons a request
     * resets both; onActivityResult resumes only when both hold real values.
     */
    private int pendingRequest = -1; // ringtone, notification, or alarm while a permission is requested.
    private int pendingIndex = -1; // playlist index while a permission is requested.

    /**
     * Set true in onCreate only on a fresh launch; the first of refreshList or onServiceConnected
     * that has both a playlist and a service checks it, may start track 0, then clears it so
     * playback starts at most once.
     */
    private boolean pendingStart; // if playback should begin automatically.

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share actions pass it to
     * AppTheme.getAppName for the fallback text.
     */
    int theme = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private PlaylistLoader playlistLoader;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; true only when the playlist can
     * be expanded from files.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports file-backed tracks; it picks the load path in
     * onCreate, and enables the playlist save in onStop and the ad refresh in onRestart.
     */
    private boolean hasPlaylistFiles;
    private boolean retaining;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Both get recomputed by applyThemeColor, which onCreate calls; toolbarColor then tints the
     * play, pause and stop icons and colors the title and time text.
     */
    private int toolbarColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and stays so until onStop, so onStart never binds twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceReference on connection; null before that and again after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * The list's data; onServiceConnected may swap it for the service's own instance when the two
     * are the same playlist, so both sides then share one index and state.
     */
    private Playlist playlist;

    /**
     * These flags gate the context menu entries and their handlers; ringtone, notification and
     * alarm start off, share starts on, and showShare decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = false;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped on every blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    private TextView timeCurrent;
    private final Handler handler = new Handler();
    private TextView titleView;
    private String statusText;

    /**
     * While playback is paused, the blinker runs this tick. Every place that stops it also forces
     * the time text visible, so it never stays hidden halfway through a blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Held so onStop can cancel it and drop the reference.
     */
    private CacheRefreshTask cacheTask;

    // context menu group IDs
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * These group ids also serve as the permission request codes in requestSound, so the ringtone,
     * notification and alarm values must stay distinct from each other; the menu item id carries
     * the row index.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_JUMP_TO_START = 14;
    private static final int MENU_GROUP_JUMP_TO_END = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;


    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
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
     * Non-null exactly while registered; onStart and onStop test it to avoid registering or
     * unregistering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * with live playback state, off the UI thread. It returns a Boolean saying whether anything
     * changed, and onPostExecute redraws the list only then. It reads everything through the radio
     * reference.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio183423 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any setDownloaded or setStatus call below, and is never reset, so
            // one change anywhere is enough to redraw.
            boolean refresh = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // With caching off, the test below marks every downloaded entry as not downloaded,
                // whether or not its file exists; with it on, only entries whose file is gone are
                // reset.
                boolean cleanEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                // Update all items' cache states.
                if (radio.audioService != null) {
                    // When the service holds another playlist, the comparison below is made
                    // against an AudioItem.empty() placeholder rather than the service's real
                    // current item.
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();

                    // Checking isCancelled on every pass lets onStop end a long scan early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                // See if cache files have been deleted.
                                if (cacheItem.downloaded) {
                                    // Example: caching on and the file deleted gives !(true &&
                                    // false), which is true, so the entry is marked not downloaded
                                    // and the list refreshes.
                                    if (!(cleanEnabled && radio.isCacheFilePresent(url))) {
                                        radio.cacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // Be sure that every cache item in the queue actually has a download
                                // enqueued.
                                if (queueEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items get re-enqueued; the
                                    // arguments match the queue menu action, which requests no
                                    // autoplay.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        radio.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track, for example after the service moved
                                    // to another playlist, falls back to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        currentState = CacheItem.CacheState.STOPPED;
                                        radio.cacheService.setStatus(url, currentState);
                                        refresh = true;
                                    }
                                }
                            }

                            // See whether the current track is playing or paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The audio service is not bound.
                    int trackCount = radio.playlist.size();
                    // Without a bound audio service only the missing-file check runs; playback
                    // states are left as stored.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                // See if cache files have been deleted.
                                if (cacheItem.downloaded) {
                                    if (!(cleanEnabled && radio.isCacheFilePresent(url))) {
                                        radio.cacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (radio.playlist != null) {
                    // No cache.
                }
            }

            // Boxed because the raw AsyncTask type passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(refresh);
        }  // doInBackground()

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // Results from a cancelled task, or with no changes, skip the full redraw.
            if (!isCancelled() && refresh && radio.recycler != null) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }  // onPostExecute()

    }  // class CacheRefreshTask

    /**
     * These fields hold the track-info dialog's contents, so onPrepareDialog can fill the view and
     * onSaveInstanceState can keep them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before DIALOG_TRACK_INFO_WAITING is shown,
     * because onPrepareDialog starts the fetch from it, and cleared when a result arrives, on
     * cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the waiting dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * A live item whose uri equals this value skips the metadata fetch in onPrepareDialog. It is
     * volatile so a write from any thread is visible to the reads in isNewHtml.
     */
    volatile String lastBadHtml;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAITING = 3;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; OK or cancel clears it, and onCreate restores it so the
     * saved fields are reused.
     */
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * seekBar and the other cached views are looked up lazily and nulled in onStop, so they are
     * found again after the layout changes.
     */
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private int controlsColor;

    // ---- Listener for changes from AudioService. ----
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this activity's playlist is the one the service holds,
         * so playback started from another playlist never drives these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other value.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState) {
                    // Stopped resets the seek bar and time to zero, shows the play button, stops
                    // the blinking and clears the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPause(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and switches to the pause
                    // button before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // updatePlayerUi restarts the one-second ticker, which a pause or stop had let
                    // lapse.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPause(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Redrawing every row after any state change keeps each row's playing or paused
                // marker in step with the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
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
                String nowPlayingMessage = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. Otherwise, while the service is
                // stopped, a title that shows anything but no_track is blanked; for example,
                // statusText "Song A" and a new message "Song B" give "".
                if (nowPlayingMessage == null || nowPlayingMessage.length() == 0) {
                    nowPlayingMessage = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingMessage = "";
                        }
                    }
                }

                // Show it.
                setTrackTitle(nowPlayingMessage);
            }

            else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so onSaveInstanceState keeps the text even when
     * the view is not found. Nulling titleView elsewhere forces a fresh lookup here.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }  // setTrackTitle()

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connection it takes the service instance from the binder's weak-style reference and
     * points it at this screen's data file; disconnecting clears cacheBound and the playlistLoader
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("Radio183423_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * On connection it refreshes the controls, resumes blinking if our track is paused, then lines
     * up the playlist between this screen and the service before the pendingStart check.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isCurrentPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // The service already has tracks. When they are the same playlist, its instance
                // replaces ours so both share one index and state; a different playlist in the
                // service is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // audioService already has a playlist.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // An empty or absent service playlist is given ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (pendingStart) {
                    // Autoplay starts track 0 only when the service is stopped, or paused on
                    // another playlist; a service that is already playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(currentPlaylist))) {
                        playTrack(0);
                    }
                    pendingStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays true, so onStart will not rebind
            // until onStop resets both flags.
            serviceBound = false;
        }
    };

    /**
     * Each run reads the service position, shows it, and reposts itself 1000 ms later only while
     * the service is playing. The chain therefore ends on its own after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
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

                    // Continue the indefinite ticker.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Continue the indefinite ticker.
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressTicker, 1000L);
                    }

                }
            }
        }
    };


    /**
     * Builds the share text: title, then "(album, artist, year)" using only the non-empty parts,
     * then the uri, all wrapped in the listening_to string. For example, title "Song", album "",
     * artist "Band" and year "1999" give "Song (Band, 1999)" plus " " and the uri when the item
     * has one. With no title, only the uri is used. A null item, or one with neither title nor
     * uri, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String text;

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for an empty result
        // and fall back to the app name.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }  // describeItem()

    /**
     * The task bookkeeping is cleared at once on the calling thread, while the dialog work is
     * posted to the handler so that it runs on the UI thread.
     */
    void showTrackResult(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_TRACK_INFO_WAITING);

                // Null or the empty() value gives a dialog with only the item title and no stream
                // section.
                if (result != null && result != ShoutcastInfo.empty()) {
                    String spacer = System.getProperty("line.separator");
                    // Example: item title "Radio", song title "Tune" gives "Radio", a blank line,
                    // then "Tune".
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + spacer + spacer + result.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // A nonzero status reads as online. The following lines give the current and
                    // unique listeners, then the peak, maximum and bitrate, one per line.
                    trackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + spacer + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + spacer +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + spacer +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + spacer +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Live results carry no artist, album or year, so those sections are emptied and
                // onPrepareDialog hides them; the scroll starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }

        });
    }  // showTrackResult()

    /**
     * Takes the playlist manager's replies to the LOAD, EXPAND and SAVE requests and installs the
     * resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, because it must compare against the
                // old instance; a service with no playlist also counts.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat off and with the shuffle mode read
                // from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio183423_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new playlist, with its current track carried over,
                    // before the list redraws, and the file is saved last.
                    changeExistingPlaylist(playlist);
                    refreshList();
                    savePlaylistFile();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, so the playlist is rebuilt from resources;
                // startExpansion shows the spinner until PLAYLIST_EXPANDED or ERROR arrives.
                startExpansion();
            }
            else if ("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the loaded case except for the save, which startExpansion already
                // asks the manager to do after expanding; the spinner is hidden even when no
                // playlist came back.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio183423_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    changeExistingPlaylist(playlist);
                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideProgress();
            }
            else if ("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // hides the spinner, and other statuses change nothing here.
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
    }  // class PlaylistManagerReceiver

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * The mode goes to our playlist and to the service's, which may be a separate instance. It is
     * stored as PLAYLIST_MODE, which currentShuffleMode reads first, and a toast appears only for
     * a non-empty message, so options-menu calls passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences appPrefs = this.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }  // setShuffleMode()

    /**
     * The service is changed through setRepeatMode rather than through a field. The mode is stored
     * as REPEAT_MODE, though playlist loads in this class reset repeat to OFF whatever was stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences appPrefs = this.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }  // setRepeatMode()

    private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }  // showConfirm()

    private void updatePlayPause(boolean is_playing) {
        // The playing flag counts only for our own playlist, so another playlist's playback leaves
        // the play button showing. Exactly one of play and pause is visible.
        is_playing = is_playing && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }  // updatePlayPause()

    private boolean isNewHtml(String html) {
        // A null uri is never new; with lastBadHtml null, every non-null uri is.
        return html != null && !html.equals(lastBadHtml);
    }  // isNewHtml()

    // Returns true when the cached file of the given item exists on disk.
    private boolean isCacheFilePresent(String uri) {
        // False without a bound cache service or for a null or empty uri; otherwise the service
        // maps the uri to a path that is tested on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }  // isCacheFilePresent()

    // Theme color may be -1 to indicate "use default".
    @Override
    protected final void applyColors(int controlsColor, int theme) {
        // -1 leaves controlsColor and the background as they were; the theme value goes on to
        // applyThemeColor, which treats -1 as the default too.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColor(theme);
    }  // applyColors()

    /**
     * The request is stored first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingIndex. If storage access is missing, the user
     * gets either an explanation first or the system prompt at once, with the type as request
     * code. If it is already granted, the sound is set now and both values are reset.
     */
    private void requestSound(int type, int rowIndex) {
        boolean ok = false;
        pendingRequest = type;
        pendingIndex = rowIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest still holds the type here, so the result comes
                                // back under the matching menu group code.
                                ActivityCompat.requestPermissions(Radio183423.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequest);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }  // onClick()

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }

                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            ok = true;
        }

        if (ok) {
            // The switch reads pendingRequest, which holds the type passed in, so the three group
            // ids map to the three RingtoneManager types.
            switch (pendingRequest) {
                case MENU_GROUP_RINGTONE:
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingIndex = -1;
        }
    }  // requestSound()

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }  // showToast()

    /**
     * The request code for the system write-settings screen; onActivityResult matches it to resume
     * the pending sound request.
     */
    private static final int SOUND_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The row and kind are stored, the user is asked, and on OK the system screen for this package
     * opens. On return, onActivityResult checks canWriteSettings again and re-enters requestSound
     * with the stored values.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequest = requestCode;
        pendingIndex = index;

        showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri makes the settings screen show this application's own
                        // toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        startActivityForResult(intent, SOUND_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }  // onClick()

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        });

    }  // requestWriteSettings()

    /**
     * The view is looked up lazily, so early broadcasts after onStop cleared the cache still find
     * it.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }  // setTimeText()

    private void applyThemeColor(int themeColor) {
        // -1 resolves the color from the toolbar_theme attribute's text color. If the attribute
        // does not resolve to a nonzero id, toolbarColor keeps its earlier value.
        if (themeColor == -1) {
            int toolbarColorAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarColorAttrId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorAttrId));
            }
        }
        else {
            toolbarColor = themeColor;
        }

        // tintColor starts as toolbarColor and is replaced by the themed text color when the
        // attribute resolves, with toolbarColor as that lookup's fallback.
        tintColor = toolbarColor;
        int toolbarTintThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTintThemeAttrId != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTintThemeAttrId), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }  // applyThemeColor()

    private boolean canWriteSettings() {
        boolean ok = true;

        // Below API 23 writing system settings needs no runtime grant, so this returns true; from
        // 23 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                ok = true;
            }
            else {
                ok = false;
            }
        }

        return ok;
    }  // canWriteSettings()

    private boolean hasPhoneService() {
        boolean has = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device whose TelephonyManager reports PHONE_TYPE_NONE, such as a Wi-Fi-only tablet,
        // counts as having no phone, while a null manager counts as having one.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            has = true;
        }

        return has;
    }  // hasPhoneService()

    private void setSystemSound(int rowIndex, int soundType) {
        // The checks run in order: storage mounted, playlist present, valid index, item not live,
        // and for ringtones a phone present. Only after all of them is SetRingtoneService started
        // with the item, its folder and the sound type; its outcome comes back as a broadcast.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(rowIndex)) {
                    selectedItem = playlist.getItem(rowIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        // soundTypeName throws for anything but the three RingtoneManager types,
                        // and every caller here passes one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }  // setSystemSound()

    /**
     * The playlist's current index is moved first, so the list reflects the choice even when the
     * service is not connected and nothing else happens.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter's item at the same index is read only to confirm that the row exists
            // before playback is requested.
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling titleView makes the next updatePlayerUi call take the title from the service
            // again, since it only sets the title when the view reference is null.
            titleView = null;
            // Without a binding yet, the same play intent is also used to bind, and
            // onServiceConnected refreshes the controls when it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }  // playTrack()

    private String soundTypeName(int soundType) {
        String name;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }  // soundTypeName()

    private void startExpansion() {
        // An empty playlist shell with this screen's folder, modes and class name is registered
        // with the manager first, then EXPAND names the resource arrays to fill it from. The
        // manager saves the result to the JSON file and replies PLAYLIST_EXPANDED or ERROR.
        Intent expanderIntent = new Intent("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183423_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio183423/radio_playlist_648075_658380_183423";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        // This must be set before startService, because the manager works on whatever playlist is
        // registered as current.
        Radio183423_PlaylistManager.setCurrentPlaylist(builder.build());

        expanderIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183423_track_files);
        expanderIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183423_track_titles);
        expanderIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183423_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183423_track_types);
        expanderIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183423_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        showProgress();
    }  // startExpansion()

    // Hands the new playlist to the audio service, keeping the current track if it is still in it.
    private void changeExistingPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service still holds a playlist equal to our old one, index recovery is
                // skipped. Otherwise the service must hold one that is the same as the new
                // playlist, or the method returns and leaves the service's unrelated playlist
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in the new list by identity, then by
                    // uri. For example, current item moved from row 4 to row 2 gives index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the list show the current row as playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }  // changeExistingPlaylist()

    /**
     * The first call creates the adapter, with this activity as click and context-menu listener;
     * later calls only swap the playlist. The list then scrolls to the row savePosition stored,
     * which defaults to 0.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183423));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);

            if (appPrefs != null) {
                int listIndex = appPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // This mirrors the autoplay check in onServiceConnected: whichever of the two runs
            // with both a playlist and a service starts track 0 and clears the flag.
            if (pendingStart && playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                boolean same_playlist = playlist.isSameAs(service_playlist);
                boolean service_is_idle = audioService.isStopped();
                boolean service_is_paused = audioService.isPaused();

                if (service_is_idle || (service_is_paused && !same_playlist)) {
                    playTrack(0);
                }

                pendingStart = false;
            }
        }
    }  // refreshList()

    private boolean isCurrentPlaying() {
        // True only when the bound service holds a playlist that isSameAs ours; every receiver and
        // control update goes through this test.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }  // isCurrentPlaying()

    private Playlist.ShuffleMode currentShuffleMode() {
        // A stored name must match a ShuffleMode constant, because valueOf throws otherwise.
        // Without a stored name, the playlist's mode is used, then the service's, then SEQUENTIAL.
        String storedMode = this.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }  // currentShuffleMode()

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so
            // refreshList always scrolls to a valid row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state name and the current index are saved under the same
                        // preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }  // savePosition()

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(rowIndex)) {
                AudioItem selectedItem = playlist.getItem(rowIndex);

                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);

                    menu.add(MENU_GROUP_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(MENU_GROUP_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, rowIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }  // onCreateItemContextMenu()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the row index from onCreateItemContextMenu; -1 means none, and the
        // item goes to the superclass.
        int rowIndex = item.getItemId();

        if (rowIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for the waiting dialog starts the fetch from it.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }

                    handled = true;
                    break;

                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Writing a system sound needs the write-settings grant first, so without
                        // it the user is sent to the settings screen, which later re-enters
                        // requestSound. A disabled entry is consumed silently.
                        if (canWriteSettings()) {
                            requestSound(MENU_GROUP_RINGTONE, rowIndex);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, rowIndex);
                        }
                    }

                    handled = true;
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSound(MENU_GROUP_NOTIFICATION, rowIndex);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION, rowIndex);
                        }
                    }

                    handled = true;
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSound(MENU_GROUP_ALARM, rowIndex);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_ALARM, rowIndex);
                        }
                    }

                    handled = true;
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(rowIndex);

                            if (selectedItem != null) {
                                String shareString = describeItem(selectedItem);
                                // An item with neither title nor uri gives an empty description,
                                // so the app name is shared instead.
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppTheme.getAppName(this, theme));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }

                    handled = true;
                    break;

                case MENU_GROUP_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it, and AUTOPLAY true matches the direct
                            // call's last argument.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        // This matches the play case but without autoplay: false in the direct
                        // call and in the intent extra.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both jump entries start the chosen row from the beginning through playTrack.
                case MENU_GROUP_JUMP_TO_START:
                    playTrack(rowIndex);
                    handled = true;
                    break;

                case MENU_GROUP_JUMP_TO_END:
                    playTrack(rowIndex);
                    handled = true;
                    break;

                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track in
                        // our playlist; on any other row they are consumed without effect.
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowIndex);

                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowIndex);

                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowIndex);
                        boolean itemChanged = false;

                        // The current track is seeked to 0 and its stored cache progress cleared;
                        // any other row only has its stored progress cleared, which needs the
                        // cache service. The list redraws only if something changed.
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(rowIndex), 0);
                            }

                            itemChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(rowIndex), 0);
                            itemChanged = true;
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        if (selectedItem != null) {
                            // With the cache service bound the entry is deleted directly;
                            // otherwise a DELETE intent carries the uri to it.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }  // onContextItemSelected()

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }  // onItemClick()

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }  // getActivityClasses()

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.check(this, "none");
    }  // isHelperEnabled()

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }  // setContentLayout()

    private void savePlaylistFile() {
        // Our playlist is registered as the manager's current playlist before SAVE is sent, so the
        // manager writes this instance; it answers with PLAYLIST_SAVED.
        Intent saverIntent = new Intent("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.SAVE", null, this, Radio183423_PlaylistManager.class);
        saverIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183423_playlist.json");
        Radio183423_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saverIntent);
    }  // savePlaylistFile()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the stored request resumes if the grant now
        // holds and both values are set; otherwise they are cleared. The superclass always sees
        // the result.
        if (requestCode == SOUND_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    requestSound(pendingRequest, pendingIndex);
                }
            }
            else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }  // onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }  // onBackPressed()

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int nowIndex = 0;
                    if (playlist != null) {
                        nowIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", nowIndex);
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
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
                // With our playlist in the service, previous and next go through the service.
                // Otherwise only the local selection moves and the rows redraw, and with no
                // playlist at all a toast is shown.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                // SEQUENTIAL turns shuffle on; any other stored mode turns it off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }  // onClick()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio183423_activity_title);

        // The controls stub is filled with the radio layout; NO_ID keeps whatever id the inflated
        // root declares. If inflation gives no view, the stub is hidden.
        ViewStub forLayout = (ViewStub) findViewById(R.id.music_controls);
        if (forLayout != null) {
            forLayout.setLayoutResource(R.layout.radio_controls);
            forLayout.setInflatedId(View.NO_ID);

            View controls = forLayout.inflate();
            if (controls == null) {
                forLayout.setVisibility(View.GONE);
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

        // The recycler and layout manager must exist before any refreshList call, which both the
        // load path below and later broadcasts make.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (theme == -1) {
            theme = AppTheme.getThemeId(this);
        }

        boolean hasSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_PENDING_ITEM);
            // A fetch in progress or an open info dialog counts as saved state, which later forces
            // the playlist age limit to 0.
            hasSavedState = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVED_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
            hasPlaylistFiles = savedInstanceState.getBoolean(SAVED_PLAYLIST_FILES);
        }

        // Autoplay applies only to a fresh launch, never to recreation after rotation or process
        // restore.
        pendingStart = savedInstanceState == null;

        // Load or build a playlist only while the playlist manager isn't already working on one.
        if (!Radio183423_PlaylistManager.isLoading(this)) {
            // File-backed playlists go through the manager's LOAD request, which answers
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expansion.
            // Resource-only playlists are built here at once and shown.
            hasPlaylistFiles = Playlist.isExpandable(this, R.array.Radio183423_track_types, R.array.Radio183423_track_files);

            if (hasPlaylistFiles) {
                refreshNeeded = true;

                // Load the saved playlist if it's less than 24 hours old.
                long maxPlaylistAge = 1000 * 60 * 24 * 60; // milliseconds.
                // The product is 86,400,000 ms, or 24 hours; it drops to 0 when the activity comes
                // back with track-info state.
                if (showingTrackInfo || hasSavedState) {
                    maxPlaylistAge = 0;
                }

                Intent playlistLoadIntent = new Intent("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.LOAD", null, this, Radio183423_PlaylistManager.class);
                playlistLoadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183423_playlist.json");
                playlistLoadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(playlistLoadIntent);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio183423/radio_playlist_648075_658380_183423";
                builder = builder.withResources(
                        this,
                        R.array.Radio183423_track_files,
                        R.array.Radio183423_track_titles,
                        R.array.Radio183423_track_descriptions,
                        R.array.Radio183423_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh launch recomputes the file flags and a recreation
            // keeps its restored values. A running expansion gets its spinner back, queued until
            // the menu exists.
            if (savedInstanceState == null) {
                hasPlaylistFiles = Playlist.isExpandable(this, R.array.Radio183423_track_types, R.array.Radio183423_track_files);
                refreshNeeded = hasPlaylistFiles;
            }

            if (Radio183423_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.rotation = display.getRotation();
        }

        // This runs after the controls are inflated, so the views to color exist.
        applyThemeColor(-1);

    }  // onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // These are managed dialogs. The info dialog keeps its content view for onPrepareDialog,
        // and OK or cancel clears showingTrackInfo. Cancelling the waiting dialog stops the task
        // and removes the dialog, so the next showDialog builds and prepares it anew.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_INFO_WAITING:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }  // onCancel()

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }  // onCreateDialog()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays only when showShare is set, and it is then shown as an action with
        // the share icon.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for file-backed playlists, and a spinner queued earlier
        // through progressPending is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }  // onCreateOptionsMenu()

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled and the references dropped, so a late result finds no task or
        // pending item to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }  // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The scroll position is saved before rebuilding, so refreshList can return to the
            // same row.
            case R.id.refresh:
                savePosition();
                startExpansion();
                break;

            case R.id.share:
                String latestTitle = "";

                // Share text prefers the service's now-playing text, unless it is empty or
                // no_track, plus the playing item's shareable uri. Otherwise it describes our
                // current item. The app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0) {
                        if (!serviceTitle.equals(getString(R.string.no_track))) {
                            latestTitle = getString(R.string.listening_to, serviceTitle);
                        }
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (latestTitle.length() > 0) latestTitle += " ";
                        latestTitle += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    latestTitle = describeItem(playlist.getCurrentItem());
                }

                if (latestTitle.length() == 0) {
                    latestTitle = getString(R.string.listening_to, AppTheme.getAppName(this, theme));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, latestTitle);
                startActivity(share);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle choices apply the mode and still pass the item to the superclass.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists; otherwise they
                // fall through to the superclass.
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }  // onOptionsItemSelected()

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so refreshList can restore it after the
        // activity returns.
        savePosition();
        retaining = false;
    }  // onPause()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // This runs each time a managed dialog is shown. Each section of the info dialog, with its
        // heading, divider and text, is visible only when its text is non-empty, and an empty
        // title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView bodyText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoArtist);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) {
                        bodyText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoAlbum);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) {
                        bodyText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoYear);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) {
                        bodyText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoShoutcast);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) {
                        bodyText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoDescription);
                        bodyText.setVisibility(View.VISIBLE);

                        // Set the scroll position of the dialog.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll is applied after the dialog's views are laid
                            // out.
                            scroller.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }  // run()

                            });
                        }
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) {
                        bodyText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_WAITING) {
            // The waiting dialog starts the fetch for pendingItem. Live streams use
            // MetadataTask unless the uri matches lastBadHtml. Assets are read through an
            // AssetFileDescriptor, and other items use StreamInfoTask. A live result ends in
            // showTrackResult, track details in Radio183423$16.
            final AudioItem item = pendingItem;

            // With no pending item there is nothing to fetch, so the waiting dialog is removed on
            // a later pass of the message loop.
            if (item != null) {
                if (item.type.isLive()) {
                    // A live uri equal to lastBadHtml skips the network fetch and shows the result
                    // without stream info at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataTask.DownloadListener notifier = new Radio183423$15(this, item);

                        MetadataTask shoutcastTask = new MetadataTask(notifier);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackResult(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;

                    DetailsCallback notifier = new Radio183423$16(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(notifier);
                        infoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prefixed to the asset uri; folder "f"
                            // and uri "t.mp3" open "f/t.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the bookkeeping is cleared and the
                            // info dialog still appears, without stream details.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackResult(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    else {
                        StreamInfoTask remoteTask = new StreamInfoTask(notifier);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                if (handler != null) handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_WAITING);
                    }

                });
            }
        }
    }  // onPrepareDialog()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }  // onPrepareOptionsMenu()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id that requestSound passed. A grant sets the sound
        // for pendingIndex, and every outcome clears both pending values.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }  // onRequestPermissionsResult()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only for file-backed playlists.
        if (hasPlaylistFiles) {
            AdManager.refresh();
        }
    }  // onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }  // onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    }  // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }  // onRetainCustomNonConfigurationInstance()

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when present, so onCreate's getParcelable returns null
        // otherwise and no fetch resumes.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVED_PENDING_ITEM, pendingItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVED_PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_FILES, hasPlaylistFiles);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }  // onSaveInstanceState()

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a changed preference applies when
        // the user returns.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with the player-type extra binds the service, and the flag blocks a
        // second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart never registers twice; onStop nulls them after unregistering.
        if (audioReceiver == null) {
            // Audio service state changes:
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone receivers:
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist receivers:
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls update here only if the service is already bound; otherwise
        // onServiceConnected does it on arrival.
        updatePlayerUi();
    }  // onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving.
        if (hasPlaylistFiles && !Radio183423_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still in progress is unbound too, and both flags are reset so the next onStart
        // binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again, and the spinner is hidden because
        // the menu may be rebuilt.
        titleView = null;
        seekBar = null;

        hideProgress();
    }  // onStop()

    @Override
    protected void onUserLeaveHint() {
    }  // onUserLeaveHint()

    /**
     * With the refresh item present the spinner replaces its icon; otherwise progressPending
     * records the request for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(
                    refreshItem,
                    R.layout.actionbar_indeterminate_progress
            );
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }  // showProgress()

    private void hideProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // The flag is cleared even without a menu item, so a spinner is never replayed after the
        // work has finished.
        progressPending = false;
    }  // hideProgress()

    private void updatePlayerUi() {
        // Only our own playlist drives these controls. While the service is active, the title is
        // filled only when the view reference is null, and the time comes from the service
        // position, with -1 shown as "0:00".
        if (audioService != null && isCurrentPlaying()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                // Continue the indefinite ticker.
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Removing pending ticks before posting keeps exactly one ticker chain
                    // running, however often this method runs.
                    timeCurrent.removeCallbacks(progressTicker);
                    timeCurrent.postDelayed(progressTicker, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPause(audioService.isPlaying());
        }
    }  // updatePlayerUi()
}
