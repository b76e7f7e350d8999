/*
 * Drives a playlist screen for audio streams: it builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to a bound AudioService as
 * intents. The playlist comes either straight from resource arrays in onCreate or from
 * Radio183406_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with broadcasts that
 * PlaylistManagerReceiver turns back into this.playlist. Once the service is bound, its playlist
 * and this one are reconciled so both refer to the same tracks. AudioServiceReceiver then updates
 * the title, time, seek bar and play/pause buttons, but only while the service plays a playlist
 * that isSameAs this one. onStart binds the service and registers the three receivers, and onStop
 * must undo both, because each step is guarded by a flag or a null field.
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
 * The activity is its own click listener for the control buttons and, through the adapter built in
 * refreshList, the row-click and row-context-menu callback, so row indexes arriving in onItemClick
 * and onCreateItemContextMenu are positions in this.playlist.
 */
public class Radio183406 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
    private static boolean debugEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled is its
     * only use in this class.
     */
    private static MivorioActivity.ActivityHelper adChecker = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when startProgressIndicator runs before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once it finds the item. It is saved and restored
     * under "StartProgressWhenActionReady", so a rotation during expansion keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist is found expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = false;
    /**
     * Set to true when a non-configuration instance is retained and back to false in every
     * onPause.
     */
    private boolean lastRotation;
    /**
     * True when the track resource arrays describe a playlist that the manager service loads and
     * expands, rather than one built in place; it gates the file save in onStop and the ad refresh
     * in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private Playlist playlist;
    private int controlsColor;
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested becomes true as soon as
     * bindService is called, before any connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row index while a
     * rationale dialog, system prompt or settings screen is open. A value of -1 in either means
     * nothing is pending, and each path that ends the chain resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it set, so code that needs to know whether the connection is live checks
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * The track info fields below hold the text that dialog 2 shows. applyShoutcastInfo fills them
     * and onPrepareDialog reads them, and they are written to and read back from the saved state
     * so the dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
     * Parcelable so a restored activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task; it is cancelled in onDestroy and when progress dialog 3 is cancelled,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL compared by hasNewHtml: a live item whose URL equals it skips the metadata download
     * and gets empty info. Declaring it volatile makes a write on one thread visible to reads on
     * other threads.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio183406.CacheRefreshTask cacheTask;
    private PlaylistLoader playerExpander;
    /**
     * True only for a fresh start with no saved state. Whichever of onServiceConnected and
     * refreshList first sees both a playlist and a service consumes it, so playback starts
     * automatically at most once per creation.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int themeId;
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int lastRotationValue;
    /**
     * Created together with the activity, so it posts to the main thread's looper. showTrackInfo
     * and the error paths of the info fetch post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking of the time text while playback is paused. onServiceConnected,
     * PlaylistManagerReceiver and the Paused broadcast start it, and stopBlinking stops it.
     */
    private BlinkController blinker;
    private boolean blinkState = false;
    /**
     * A once-a-second update of the position display that reschedules itself; it is built in the
     * constructor.
     */
    private Runnable progressUpdater;

    public Radio183406() {
        this.themeId = -1;
        this.lastRotationValue = -1;
        // On connect, the service is read from the binder's reference, which can yield null; the
        // checks below allow for that.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio183406.this.audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
                Radio183406.this.serviceBound = true;
                // The UI is refreshed before the playlists are reconciled. A service already
                // playing this playlist shows its title, time and buttons at once, and a paused
                // one starts the time blinking.
                Radio183406.this.updatePlaybackUi();
                if (Radio183406.this.audioService != null && Radio183406.this.isPlayingCurrentPlaylist()
                        && Radio183406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio183406.this.startBlinking();
                }

                // Reconciles the two playlists. When the service holds a non-empty playlist that
                // isSameAs this one, the activity adopts the service's object, so the current
                // index and playback state are shared, and points the adapter at it. When the
                // service holds no playlist or an empty one, it is given this playlist. A
                // non-empty service playlist of other tracks is left alone.
                if (Radio183406.this.playlist != null && Radio183406.this.audioService != null) {
                    Playlist servicePlaylist = Radio183406.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio183406.this.playlist.isSameAs(servicePlaylist)) {
                            Radio183406.this.playlist = servicePlaylist;
                            Radio183406.this.audioService.playerType = 3;
                            Radio183406.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio183406.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio183406.this.audioService.setPlaylist(Radio183406.this.playlist);
                        Radio183406.this.audioService.playerType = 3;
                        Radio183406.this.audioService.setAutoPlay(false);
                    }

                    // Auto-play for a fresh start. Because && binds tighter than ||, track 0
                    // starts when the service is stopped, or when it is paused on other tracks. A
                    // service paused on this very playlist stays paused so the user can resume it.
                    if (Radio183406.this.autoPlayPending) {
                        boolean samePlaylist = Radio183406.this.playlist.isSameAs(Radio183406.this.audioService.getPlaylist());
                        if (Radio183406.this.audioService.isStopped() || Radio183406.this.audioService.isPaused() && !samePlaylist) {
                            Radio183406.this.playTrack(0);
                        }
                        // Cleared even when nothing was started, so later reconnects never
                        // auto-play.
                        Radio183406.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio183406.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The cache service is taken from the same kind of binder, and a cache file named
                // for this activity is selected before any lookups go through it.
                Radio183406.this.cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
                Radio183406.this.cacheBound = true;
                Radio183406.this.cacheService.selectFile("Radio183406_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio183406.this.cacheBound = false;
                // Dropping playerExpander here ties its lifetime to the cache connection.
                Radio183406.this.playerExpander = null;
            }
        };
        // Each run flips the time text between visible and invisible and toggles blinkState.
        // stopBlinking leaves the text visible, whatever state the toggle was in.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Radio183406.this.currentTimeView != null) {
                    if (Radio183406.this.blinkState) {
                        Radio183406.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio183406.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Radio183406.this.blinkState = !Radio183406.this.blinkState;
                }
            }
        });
        // Reads the service position on each run. A position of -1 shows "0:00" and passes -1 to
        // the seek bar; any other value is formatted by TimeFormatter. The runnable posts itself
        // again one second later only while the service reports playing, so pausing or stopping
        // ends the chain without an explicit cancel. updatePlaybackUi removes pending copies
        // before it starts a new chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio183406.this.audioService != null) {
                    if (Radio183406.this.seekBar != null) {
                        int position = Radio183406.this.audioService.getPosition();
                        if (position != -1) {
                            Radio183406.this.seekBar.setProgress(position);
                            Radio183406.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio183406.this.seekBar.setProgress(position);
                            Radio183406.this.setTimeText("0:00");
                        }

                        if (Radio183406.this.audioService.isPlaying()) {
                            // Rescheduled on whichever view this branch wrote to: the seek bar
                            // here, the time text in the branch below.
                            Radio183406.this.seekBar.postDelayed(Radio183406.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Radio183406.this.audioService.getPosition();
                        if (position != -1) {
                            Radio183406.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio183406.this.setTimeText("0:00");
                        }

                        if (Radio183406.this.audioService.isPlaying()) {
                            Radio183406.this.currentTimeView.postDelayed(Radio183406.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the fixed key "none".
        return adChecker.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.mivorio.dev658380.app648075.R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.mivorio.dev658380.app648075.R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int color, int foregroundColor) {
        // A color of -1 leaves the controls background unchanged. The foreground color is always
        // passed on to applyTheme, where -1 means reading the color from the toolbar theme.
        if (color != -1) {
            this.controlsColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev658380.app648075.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }

        applyTheme(foregroundColor);
    }

    /**
     * Builds the "listening to" text. Title "Song", artist "Band", album "Live" and no year give
     * "Song (Band, Live)". The parentheses appear only when at least one of artist, album or year
     * is non-empty, and a shareable URL is appended after a space. With no title the URL alone is
     * used; with neither, the result is an empty string.
     */
    private String describeTrack(AudioItem item) {
        String audioText;
        if (item != null) {
            audioText = item.title;
            if (audioText != null && audioText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = audioText + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    audioText = text + ")";
                }

                if (item.hasShareableUri()) {
                    if (audioText.length() > 0) {
                        audioText = audioText + " ";
                    }

                    audioText = audioText + item.uri;
                }
            } else {
                // Without a title the URI is used whether or not hasShareableUri holds; with a
                // title it is appended only when hasShareableUri is true.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    audioText = item.uri;
                } else {
                    audioText = "";
                }
            }
        } else {
            audioText = "";
        }

        // A non-empty description is placed into the listening_to string resource. An empty one is
        // returned as it is, and callers take that as the signal to fall back to the app name.
        return audioText.length() == 0 ? audioText : getString(com.mivorio.dev658380.app648075.R.string.listening_to, audioText);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and item first marks the fetch as finished on the caller's thread. The
        // dialog work is then posted, so it runs on the main thread whichever thread delivers the
        // result.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed rather than dismissed, so it is discarded and
                    // built anew on the next showDialog(3). The scroll offset is reset so a new
                    // track's info opens at the top.
                    Radio183406.this.removeDialog(3);
                    Radio183406.this.applyShoutcastInfo(item, info);
                    Radio183406.this.trackInfoScrollY = 0;
                    Radio183406.this.showingTrackInfo = true;
                    Radio183406.this.showDialog(2);
                    Radio183406.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        // Only the exact instance returned by ShoutcastInfo.empty() counts as no data, because the
        // comparison is by reference. A title "Morning Show" with song title "Blue" becomes
        // "Morning Show", two line separators, then "Blue".
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // The stream section lists, one per line: online or offline (any non-zero status
            // counts as online), current and unique listeners, peak listeners, maximum listeners
            // and bitrate, each through its string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(com.mivorio.dev658380.app648075.R.string.metadata_status_online)
                    : getString(com.mivorio.dev658380.app648075.R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(com.mivorio.dev658380.app648075.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(com.mivorio.dev658380.app648075.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(com.mivorio.dev658380.app648075.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(com.mivorio.dev658380.app648075.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for items filled by this method.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and the path the cache
     * service maps the URL to exists on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getPath(url)).exists();
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds an object equal to this.playlist, no index is
                // copied. Otherwise the new list must hold the same tracks as the service's list,
                // or the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // service's current item. Otherwise the item is looked up in the new list with
                    // indexOf, then with indexOfUri. Example: if the service's index is 4 but its
                    // current item sits at position 2 of the new list, the index becomes 2. A miss
                    // gives -1, which isValidIndex rejects, so the new list keeps its own index.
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
                // The service's playback state is copied onto the new list whenever the service
                // had a playlist; with no service playlist, the new one is handed over as it is.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to this playlist, to the service's playlist and to the preferences file
        // that getPlaylistMode reads, so a later rebuild picks it up; commit writes synchronously.
        // A null or empty message, as the menu passes, changes the mode without a toast.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the repeat mode through its setter rather than through its
        // playlist. REPEAT_MODE is stored, but this class builds and reloads playlists with
        // RepeatMode.OFF and never reads it back.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text, then reused for every later message.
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
     * The group ids chosen here are what onContextItemSelected switches on, and each item id is
     * the row index. Track info (6) needs a non-null item, and ringtone (1) also needs a phone
     * radio; an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.mivorio.dev658380.app648075.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev658380.app648075.R.string.audio_context_menu_title);
            }

            if (this.canSetRingtone && hasPhoneService()) {
                menu.add(1, index, 0, com.mivorio.dev658380.app648075.R.string.audio_context_menu_ringtone);
            }

            if (this.canSetNotificationSound) {
                menu.add(2, index, 0, com.mivorio.dev658380.app648075.R.string.audio_context_menu_notification_sound);
            }

            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, com.mivorio.dev658380.app648075.R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(4, index, 0, com.mivorio.dev658380.app648075.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(com.mivorio.dev658380.app648075.R.string.Radio183406_activity_title);
        // The controls stub is inflated with radio_controls, and setInflatedId(View.NO_ID) lets
        // the inflated root keep the id from its own layout. A null result from inflate hides the
        // stub.
        ViewStub controlsView = (ViewStub) findViewById(com.mivorio.dev658380.app648075.R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(com.mivorio.dev658380.app648075.R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already set, then wired to this activity's
        // onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev658380.app648075.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev658380.app648075.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.mivorio.dev658380.app648075.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must supply the RecyclerView: it is used without a null check here, in
        // playTrack and in the receivers.
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev658380.app648075.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the theme id as not yet resolved.
        if (this.themeId == -1) {
            this.themeId = AppTheme.getThemeId(this);
        }

        boolean hasTrackInfoItem;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. statusText is pushed back into the title
            // view at once, so the last now-playing text reappears before the service reconnects.
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the track info dialog was showing at save time.
            hasTrackInfoItem = this.gettingTrackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfoItem = false;
        }

        // Auto-play applies only to a fresh start, never to recreation after a rotation.
        this.autoPlayPending = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is requested from it by LOAD with the
        // JSON file name, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast. Otherwise the playlist is built from the resource arrays on the spot and
        // shown.
        if (!Radio183406_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev658380.app648075.R.array.Radio183406_track_types,
                    com.mivorio.dev658380.app648075.R.array.Radio183406_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. The value drops to 0 when the activity is being
                // restored with track info showing or being fetched.
                long maxAgeMillis = !this.showingTrackInfo && !hasTrackInfoItem ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.LOAD",
                        null, this, Radio183406_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183406_playlist.json");
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // The local build uses the same folder, load mode, persisted shuffle mode, repeat
                // OFF and activity class name as expandPlaylist, plus the resource arrays for
                // files, titles, descriptions and types.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio183406/radio_playlist_648075_658380_183406";
                Playlist.PlaylistExpander builder = playlistBuilder.withResources(this,
                        com.mivorio.dev658380.app648075.R.array.Radio183406_track_files,
                        com.mivorio.dev658380.app648075.R.array.Radio183406_track_titles,
                        com.mivorio.dev658380.app648075.R.array.Radio183406_track_descriptions,
                        com.mivorio.dev658380.app648075.R.array.Radio183406_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the restored flags are kept and only a fresh start
            // recomputes them. If an expansion is under way the spinner is requested, and it stays
            // pending until the menu exists.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev658380.app648075.R.array.Radio183406_track_types,
                        com.mivorio.dev658380.app648075.R.array.Radio183406_track_files);
            }

            if (Radio183406_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev658380.app648075.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotationValue = display.getRotation();
        }

        // -1 asks applyTheme to read the text color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is reread on every start, so preference changes made elsewhere
        // take effect when the screen returns.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested blocks a second bind while the first is pending, and both flags are reset
        // in onStop after unbinding. Context.BIND_AUTO_CREATE makes binding also create the
        // service.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startService = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this,
                    AudioService.class);
            startService.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(startService, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // the receivers and nulls the fields, so each start/stop pair registers each receiver
        // exactly once.
        if (this.audioServiceReceiver == null) {
            // The service actions this screen listens for. TRACK_CHANGED passes the filter, but
            // AudioServiceReceiver takes no action on it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // The playlist manager results. PLAYLIST_SAVED is received but produces no action in
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes from a service that is still bound. On a first start audioService is still
        // null, so nothing changes until onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are saved on every pause, which
        // lets refreshList restore the scroll position later.
        savePlaylistState();
        this.lastRotation = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info task is cancelled with interruption allowed, and the service reference is
        // dropped; the binding itself was already undone in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is written only for expandable playlists, and not while the manager
        // reports saving or expanding.
        if (this.playlistExpandable && !Radio183406_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A completed or pending binding is undone. Resetting bindRequested lets the next onStart
        // bind again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached view references are dropped so the next update looks them up again. The spinner
        // is stopped, which also clears progressPending.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgressIndicator();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev658380.app648075.R.menu.radio_list_options_menu, menu);
        // The share item stays only when showShareAction is set; otherwise it is removed from the
        // inflated menu.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev658380.app648075.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivorio.dev658380.app648075.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev658380.app648075.R.id.share);
        }

        // The refresh item is kept, and remembered for start/stopProgressIndicator, only when
        // needRefreshAction is set. A spinner requested before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(com.mivorio.dev658380.app648075.R.id.refresh);
            if (this.progressPending) {
                startProgressIndicator();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.mivorio.dev658380.app648075.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev658380.app648075.R.id.share: {
                // While the service is active, sharing uses its now-playing text, except when that
                // equals the no_track placeholder, plus the current item's URI when it is
                // shareable. Otherwise the local current track goes through describeTrack.
                // Example: now-playing "Blue" with a shareable URI gives the listening_to text for
                // "Blue", a space, then the URI.
                String audioText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.mivorio.dev658380.app648075.R.string.no_track))) {
                        audioText = getString(com.mivorio.dev658380.app648075.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (audioText.length() > 0) {
                            audioText = audioText + " ";
                        }
                        audioText = audioText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioText = describeTrack(this.playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string filled with the app name for
                // the current theme.
                String shareText = audioText.length() == 0
                        ? getString(com.mivorio.dev658380.app648075.R.string.listening_to,
                        AppTheme.getAppName(this, this.themeId)) : audioText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.mivorio.dev658380.app648075.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case com.mivorio.dev658380.app648075.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Shuffle changes report unhandled, so after the mode is stored the item is also
            // passed to the superclass.
            case com.mivorio.dev658380.app648075.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev658380.app648075.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes count as handled only when a playlist exists; without one, the item
            // goes to the superclass unchanged.
            case com.mivorio.dev658380.app648075.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev658380.app648075.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev658380.app648075.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Always shows the no-current-track toast; the list does not scroll.
            case com.mivorio.dev658380.app648075.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only when present, so its absence on restore means no fetch
        // was running.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View dialogScrollView = this.trackInfoView.findViewById(com.mivorio.dev658380.app648075.R.id.scrollview);
            if (dialogScrollView != null) {
                this.trackInfoScrollY = dialogScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case com.mivorio.dev658380.app648075.R.id.next:
                    // When the service is playing this playlist, next and previous go to the
                    // service as intents. Otherwise only the local current index moves and the
                    // list is redrawn, with no sound.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev658380.app648075.R.id.play:
                    // Play hands over this playlist and its current index (0 without a playlist)
                    // every time, so the service plays these tracks even if it held another list.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                    }
                    break;
                case com.mivorio.dev658380.app648075.R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case com.mivorio.dev658380.app648075.R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev658380.app648075.R.id.indicator_shuffle:
                    // The toggle reads the persisted mode, not the playlist field; setShuffleMode
                    // writes both, so the two agree afterwards.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(com.mivorio.dev658380.app648075.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(com.mivorio.dev658380.app648075.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.mivorio.dev658380.app648075.R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a
                    // playlist the mode counts as OFF, so a tap selects ONE_TRACK and only the
                    // service and preferences receive it.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.mivorio.dev658380.app648075.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.mivorio.dev658380.app648075.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.mivorio.dev658380.app648075.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case com.mivorio.dev658380.app648075.R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // Menu items with id -1 carry no row index and go straight to the superclass, as does any
        // unknown group. Every known group reports handled, even when its guards let nothing
        // happen.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The ringtone-type groups first need write-settings access (API 23 and later),
                // then storage permission; canWriteSettings decides which step to start from.
                case 1:
                    if (this.canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Sharing a row uses describeTrack, and falls back to the app name text when
                    // the description is empty.
                    if (this.canShare) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackInfo = describeTrack(audioItem);
                                String shareText = trackInfo.length() == 0
                                        ? getString(com.mivorio.dev658380.app648075.R.string.listening_to,
                                        AppTheme.getAppName(this, this.themeId)) : trackInfo;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Remembering the item and showing progress dialog 3 is enough, because
                // onPrepareDialog for dialog 3 starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay (11) or without (12), only for cacheable, non-live items.
                // A bound cache service is called directly; otherwise the request goes to
                // AudioCacheService as a DOWNLOAD intent from the application context.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both go through playTrack for the selected row.
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pause (16) and stop (17) reach the service only when the row is the current
                // track of a playlist the service plays.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // The current track of the playing list is sought to 0, and its stored cache
                // progress is reset. Any other row only has its cache progress reset, which needs
                // the cache service. The list is redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean refresh;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or as a DELETE intent when the service
                // is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll offset from. Closing the dialog with OK or by
            // cancelling clears showingTrackInfo, so state saved afterwards no longer records it
            // as showing.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev658380.app648075.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev658380.app648075.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio183406.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio183406.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate spinner. Cancelling it while a task is running cancels
            // the task, forgets the item and removes the dialog, so the next request builds a new
            // one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev658380.app648075.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio183406.this.trackInfoTask != null) {
                            Radio183406.this.trackInfoTask.cancel(true);
                            Radio183406.this.trackInfoTask = null;
                            Radio183406.this.gettingTrackInfoItem = null;
                            Radio183406.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog call. Each section (artist, album, year, stream
        // info, description) shows its heading, separator and text when its text is non-empty and
        // hides all three otherwise. An empty title shows the no-title string instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view = this.trackInfoView;
                TextView textView = (TextView) view.findViewById(com.mivorio.dev658380.app648075.R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(com.mivorio.dev658380.app648075.R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = view.findViewById(com.mivorio.dev658380.app648075.R.id.artist_heading);
                View artistLineView = view.findViewById(com.mivorio.dev658380.app648075.R.id.artist_line);
                TextView artistTextView = (TextView) view.findViewById(com.mivorio.dev658380.app648075.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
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

                View albumHeadingView = view.findViewById(com.mivorio.dev658380.app648075.R.id.album_heading);
                View albumLineView = view.findViewById(com.mivorio.dev658380.app648075.R.id.album_line);
                TextView albumTextView = (TextView) view.findViewById(com.mivorio.dev658380.app648075.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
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

                View yearHeadingView = view.findViewById(com.mivorio.dev658380.app648075.R.id.year_heading);
                View yearLineView = view.findViewById(com.mivorio.dev658380.app648075.R.id.year_line);
                TextView yearTextView = (TextView) view.findViewById(com.mivorio.dev658380.app648075.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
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

                View shoutcastHeadingView = view.findViewById(com.mivorio.dev658380.app648075.R.id.shoutcast_heading);
                View shoutcastLineView = view.findViewById(com.mivorio.dev658380.app648075.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) view.findViewById(com.mivorio.dev658380.app648075.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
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

                View descriptionHeadingView = view.findViewById(com.mivorio.dev658380.app648075.R.id.description_heading);
                View descriptionLineView = view.findViewById(com.mivorio.dev658380.app648075.R.id.description_line);
                TextView descriptionTextView = (TextView) view.findViewById(com.mivorio.dev658380.app648075.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after this call returns and the new text is in place. The offset is
                        // restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) view.findViewById(com.mivorio.dev658380.app648075.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio183406.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is shown and stores the task so cancellation
            // can reach it. A live item whose URL differs from lastBadHtml gets a MetadataTask; a
            // live item whose URL equals it gets empty info straight away.
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        MetadataTask.DownloadListener callback = new Radio183406$15(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For other items, assets are read through a file descriptor opened under the
                    // playlist folder, and anything else is read by StreamInfoTask from its URI.
                    // Both report to the same callback.
                    this.gettingTrackInfoItem = item;
                    DetailsCallback callback = new Radio183406$16(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Radio183406/radio_playlist_648075_658380_183406";
                            // Example: folder "Radio183406/radio_playlist_648075_658380_183406"
                            // and file "a.mp3" give that folder, a slash, then "a.mp3". An empty
                            // or null folder uses the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio183406.this.removeDialog(3);
                                        Toast.makeText(Radio183406.this,
                                                com.mivorio.dev658380.app648075.R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio183406.this.removeDialog(3);
                        Toast.makeText(Radio183406.this,
                                com.mivorio.dev658380.app648075.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // True when the URL differs from the last one whose metadata page could not be read.
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private void requestStoragePermission(int which, int index) {
        // The pending pair is stored first so the permission result and the return from settings
        // can continue the same request. Without storage access, either a rationale dialog comes
        // before the system prompt or the prompt appears at once; either way the request code is
        // the group, 1 to 3.
        this.pendingPermissionType = which;
        this.pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.mivorio.dev658380.app648075.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case -2:
                                Radio183406.this.pendingPermissionType = -1;
                                Radio183406.this.pendingItemIndex = -1;
                                break;
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                            // Only the positive button goes on to the system prompt, which uses
                            // pendingPermissionType as its request code.
                            case -1:
                                ActivityCompat.requestPermissions(Radio183406.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio183406.this.pendingPermissionType);
                                break;
                            default:
                                Radio183406.this.pendingPermissionType = -1;
                                Radio183406.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio183406.this.pendingPermissionType = -1;
                        Radio183406.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, which);
            }
        } else {
            // With access already granted, the group maps to a ringtone type (1 to 1, 2 to 2, 3 to
            // 4), matching getRingtoneTypeName. The pending pair is cleared because nothing waits
            // on a result.
            switch (which) {
                case 1:
                    startSetRingtone(index, 1);
                    break;
                case 2:
                    startSetRingtone(index, 2);
                    break;
                case 3:
                    startSetRingtone(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int which, int index) {
        // The positive button opens the system screen that grants write-settings access to this
        // package, with request code 50, and onActivityResult picks up from there. Any other
        // outcome clears the pending pair.
        this.pendingPermissionType = which;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(com.mivorio.dev658380.app648075.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -2:
                        Radio183406.this.pendingPermissionType = -1;
                        Radio183406.this.pendingItemIndex = -1;
                        break;
                    case -1: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        Radio183406.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default:
                        Radio183406.this.pendingPermissionType = -1;
                        Radio183406.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio183406.this.pendingPermissionType = -1;
                Radio183406.this.pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the access is checked again. If it is now granted and
        // a request is pending, the chain moves on to storage permission; otherwise the pending
        // pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the groups from requestStoragePermission. A grant (0 is
        // PERMISSION_GRANTED) starts the ringtone service for the stored row with type 1, 2 or 4.
        // The pending pair is cleared for every request code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    private void startSetRingtone(int index, int type) {
        // Needs mounted external storage, a playlist and a valid row. Live streams are refused,
        // and a ringtone (type 1) also needs a phone radio; each refusal shows a toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev658380.app648075.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev658380.app648075.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String typeName;
        // Types 1, 2 and 4 are the only values passed in this class; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                typeName = getString(com.mivorio.dev658380.app648075.R.string.ringtone);
                break;
            case 2:
                typeName = getString(com.mivorio.dev658380.app648075.R.string.notification_sound);
                break;
            case 4:
                typeName = getString(com.mivorio.dev658380.app648075.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can carry the
        // title across recreation.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.mivorio.dev658380.app648075.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // The view is looked up lazily and cached; unlike the title and seek bar, onStop does not
        // clear it.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev658380.app648075.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily like the other views, and shows "0:00"; used when the
     * Stopped state arrives.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev658380.app648075.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view is known, and the view is then left visible.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.SAVE", null,
                this, Radio183406_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183406_playlist.json");
        // The playlist reaches the manager through the static setter before the SAVE intent is
        // sent, because the intent carries only the file name.
        Radio183406_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void playTrack(int index) {
        // The local index is set first. The service is told only when adapter.getItem returns a
        // row for that index and a service object exists.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing trackTitleView makes updatePlaybackUi look the view up again and fill it
            // from the service's now-playing text.
            this.trackTitleView = null;
            // Without a live binding, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; with a binding, the UI refreshes now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. An active service refreshes the title
        // (only when the view reference has been cleared) and the time. While playing, it restarts
        // progressUpdater after removing pending copies, so a single one-second chain runs. An
        // inactive service shows "0:00". The play/pause buttons follow the service state either
        // way.
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void startProgressIndicator() {
        // Before the menu item exists, the request is parked in progressPending for
        // onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, com.mivorio.dev658380.app648075.R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, and -1 (no row fully visible) becomes 0.
            // getPreferences gives a file private to this activity, which refreshList reads back.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The playback state's name and the current index are stored alongside,
                        // only when a playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopProgressIndicator() {
        if (this.refreshItem != null) {
            // Removing the action view restores the plain refresh item. Clearing progressPending
            // keeps a later menu build from restarting the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.progressPending = false;
    }

    private void expandPlaylist() {
        // The manager receives, via setCurrentPlaylist, a playlist built with this screen's folder
        // and modes but without the resource arrays. The intent carries the ids of the four
        // arrays, the file name and a save-after flag. The spinner runs until PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio183406_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio183406/radio_playlist_648075_658380_183406";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = getClass().getName();
        Radio183406_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev658380.app648075.R.array.Radio183406_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev658380.app648075.R.array.Radio183406_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev658380.app648075.R.array.Radio183406_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev658380.app648075.R.array.Radio183406_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183406_playlist.json");
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as its first three arguments; later
            // calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        com.mivorio.dev658380.app648075.R.layout.audio_list_row_radio183406));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The scroll position saved by savePlaylistState; 0 when none is stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // The same auto-play rule as in onServiceConnected, applied by whichever of the two
            // first has both a playlist and a service.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored name is converted with valueOf, which throws IllegalArgumentException for a
        // name no ShuffleMode has. Without a stored name, the playlist's mode is used, then the
        // service's, then SEQUENTIAL.
        String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    private boolean isPlayingCurrentPlaylist() {
        // Compares with isSameAs rather than by reference.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void applyTheme(int color) {
        // With -1, the primary color comes from the toolbar theme's text color, and it stays
        // unchanged if that theme attribute resolves to 0. The secondary color starts equal to the
        // primary and is then read from the same theme, with the primary passed along. Play,
        // pause, stop, title and time are all tinted with the primary color.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, com.mivorio.dev658380.app648075.R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, com.mivorio.dev658380.app648075.R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        ImageView playView = (ImageView) findViewById(com.mivorio.dev658380.app648075.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev658380.app648075.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(com.mivorio.dev658380.app648075.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) findViewById(com.mivorio.dev658380.app648075.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(com.mivorio.dev658380.app648075.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so access is assumed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a phone. Phone type 0 is
        // TelephonyManager.PHONE_TYPE_NONE, as on a device without a cellular radio, and gives
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this playlist is playing; whenever both buttons exist,
        // exactly one of them is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev658380.app648075.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev658380.app648075.R.id.pause);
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
     * Walks the playlist on a background thread and reconciles each row's cache record with the
     * disk and with the service, reading the activity's fields directly through activity.
     * onPostExecute redraws the list when anything changed and the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio183406 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Nothing is done without both a playlist and a bound cache service.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays other tracks, a placeholder item stands in for the
                    // current one.
                    AudioItem currentItem = playingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A row marked downloaded is unmarked when caching is off or its
                                // file is gone.
                                if (cacheItem.downloaded && !(storageReady && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when auto-download is on and the
                                // item is cacheable and not live. A PLAYING or STREAMING mark on a
                                // row that is not the current track is reset to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This sets changed on every pass
                            // in those states, so the list is redrawn after each run.
                            if (playingCurrent && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are checked.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).downloaded
                                    && !(storageReady && this.activity.isCachedFileAvailable(url))) {
                                this.activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        /**
         * The result is the Boolean from doInBackground. The redraw is skipped when the task was
         * cancelled or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service plays this playlist, so playback of other
            // tracks leaves this screen's controls unchanged.
            if (Radio183406.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException when the STATE extra names no
                    // PlaybackState, and NullPointerException when the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(text)) {
                        // Preparing shows the pause button and resets the position before audio
                        // starts. Stopped clears the title unless it is the no_track placeholder.
                        // Playing goes through updatePlaybackUi, which restarts the position
                        // ticker. Paused starts blinking. The list is redrawn after every state.
                        case Preparing:
                            if (Radio183406.this.audioService != null) {
                                Radio183406.this.setTrackTitle(Radio183406.this.audioService.getNowPlayingText());
                            }
                            Radio183406.this.updatePlayPauseButtons(true);
                            Radio183406.this.stopBlinking();
                            if (Radio183406.this.seekBar != null) {
                                Radio183406.this.seekBar.setProgress(0);
                            }
                            Radio183406.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio183406.this.resetProgress();
                            Radio183406.this.updatePlayPauseButtons(false);
                            Radio183406.this.stopBlinking();
                            if (Radio183406.this.statusText != null
                                    && !Radio183406.this.statusText.equals(Radio183406.this.getString(com.mivorio.dev658380.app648075.R.string.no_track))) {
                                Radio183406.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio183406.this.updatePlaybackUi();
                            Radio183406.this.updatePlayPauseButtons(true);
                            Radio183406.this.stopBlinking();
                            break;
                        case Paused:
                            Radio183406.this.updatePlayPauseButtons(false);
                            Radio183406.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio183406.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is moved only when it has been cached; otherwise only the time
                    // text changes.
                    if (Radio183406.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        Radio183406.this.seekBar.setProgress(position);
                        Radio183406.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        Radio183406.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. A real text is blanked
                    // while the service is stopped and the current title is not the placeholder.
                    // Example: stopped with title "Blue", a new text "Red" sets the title to "".
                    String text = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Radio183406.this.audioService != null
                                && Radio183406.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio183406.this.statusText != null
                                && !Radio183406.this.statusText.equals(Radio183406.this.getString(com.mivorio.dev658380.app648075.R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio183406.this.getString(com.mivorio.dev658380.app648075.R.string.no_track);
                    }

                    Radio183406.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch, because TRACK_CHANGED and any other action
                    // fall through without effect. A null message leaves the title as it is.
                    String text = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio183406.this.setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService turns false when there is no service, or when the service holds a
            // playlist that is not the same as this.playlist at the time of the broadcast. The
            // check runs before this.playlist is replaced.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio183406.this.audioService == null || Radio183406.this.audioService.getPlaylist() != null
                        && !Radio183406.this.audioService.getPlaylist().isSameAs(Radio183406.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio183406.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio183406_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's playlist replaces this one, with repeat forced to OFF and
                    // shuffle taken from preferences. It is then synced into the service, shown,
                    // saved back to file, and pushed to the service again when updateService
                    // allows.
                    Radio183406.this.playlist = loadedPlaylist;
                    Radio183406.this.playlist.repeatMode = repeatMode;
                    Radio183406.this.playlist.shuffleMode = shuffleMode;
                    Radio183406.this.syncServicePlaylist(Radio183406.this.playlist);
                    Radio183406.this.refreshList();
                    Radio183406.this.savePlaylistFile();
                    if (updateService) {
                        Radio183406.this.audioService.setPlaylist(Radio183406.this.playlist);
                        Radio183406.this.audioService.playerType = 3;
                    }
                    Radio183406.this.updatePlaybackUi();
                    if (Radio183406.this.audioService != null && Radio183406.this.isPlayingCurrentPlaylist()
                            && Radio183406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio183406.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no file to load, the playlist is expanded from the resource arrays instead.
                Radio183406.this.expandPlaylist();
            } else if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio183406.this.audioService == null || Radio183406.this.audioService.getPlaylist() != null
                        && !Radio183406.this.audioService.getPlaylist().isSameAs(Radio183406.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio183406.this.getPlaylistMode();
                // Expansion follows the same steps without the file save, because expandPlaylist
                // already asked the manager to save after expanding. The spinner stops even when
                // no playlist came back.
                Playlist expandedPlaylist = Radio183406_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio183406.this.playlist = expandedPlaylist;
                    Radio183406.this.playlist.repeatMode = repeatMode;
                    Radio183406.this.playlist.shuffleMode = shuffleMode;
                    Radio183406.this.syncServicePlaylist(Radio183406.this.playlist);
                    Radio183406.this.refreshList();
                    if (updateService) {
                        Radio183406.this.audioService.setPlaylist(Radio183406.this.playlist);
                        Radio183406.this.audioService.playerType = 3;
                    }
                }

                Radio183406.this.stopProgressIndicator();
            } else if (!"com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio183406.this.stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
