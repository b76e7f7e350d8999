/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and hands it to the bound AudioService for playback, mirroring the service's state in the play,
 * pause, title and time controls. Playlist loading runs through Radio183422_PlaylistManager:
 * onCreate either sends a LOAD intent or builds the list from resource arrays, and
 * PlaylistManagerReceiver takes the result, syncs it with the service, refreshes the adapter and
 * saves it. onStart binds the service and registers three receivers, and onStop undoes each of
 * these, so the service and receivers are wired only between those two calls. Track details flow
 * from the row context menu through showDialog(DIALOG_GETTING_TRACK_INFO), a background lookup
 * started in onPrepareDialog, and a callback that fills the trackInfo fields. That callback then
 * calls showDialog(DIALOG_TRACK_INFO), whose onPrepareDialog renders them.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's callback
 * target. The adapter calls onItemClick with a row position and onCreateItemContextMenu when a
 * row's menu opens, and the group and item ids put into that menu come back through
 * onContextItemSelected.
 */
@SuppressWarnings("WeakerAccess")
public class Radio183422 extends MivorioActivity implements
            View.OnClickListener,
            PlaylistAdapter.ContextMenuCallback,
            PlaylistAdapter.ItemClickListener {

    /**
     * Playlist file name passed to the playlist manager in the LOAD, EXPAND and SAVE intents, so
     * all three act on the same stored list.
     */
    static final String PLAYLIST_FILE = "Radio183422_playlist.json";

    /**
     * Context-menu group ids: onCreateItemContextMenu puts the action in the group id and the row
     * position in the item id, and onContextItemSelected switches on the group. The three
     * sound-setting values also serve as runtime permission request codes, which is how
     * onRequestPermissionsResult knows which RingtoneManager type to apply.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_REPLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Dialog ids for the managed-dialog calls: onCreateDialog builds each dialog once, while
     * onPrepareDialog runs on every show, which is where the lookup starts and where the info view
     * is filled.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Player type stamped onto audioService.playerType and into play and start intents each time
     * this screen hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Shared preferences file holding the shuffle and repeat mode names; it is separate from
     * getPreferences(), the activity's own file, which holds the three keys below.
     */
    private static final String AUDIO_PREFS_FILE = "com.mivorio.dev658380.app648075.AudioActivity";
    private static final String PREF_KEY_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT = "REPEAT_MODE";

    /**
     * Keys in the activity's own preferences, written by savePlaylistState; listIndex is read back
     * in refreshPlaylistView to restore the scroll position.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Static helper shared by every instance; isHelperEnabled asks it to check this activity with
     * the argument "none".
     */
    private static MivorioActivity.ActivityHelper sMivorioHelper = new MivorioActivity.ActivityHelper();

    /**
     * Theme id, where -1 means not yet resolved; onCreate fills it from AppTheme, and both share
     * actions use it to look up the app name for the fallback message.
     */
    int defaultTheme = -1;

    private static boolean firstRunFlag = true;

    /**
     * Permission request waiting on the user: the MENU_ sound constant and the row position. Both
     * are -1 when nothing is pending. Every path that finishes or abandons a request resets both,
     * including the write-settings screen's return in onActivityResult and the permission result
     * callback.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Default play mode, refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Control tint colors. The initial 0xdfffffff stays in place only if applyThemeColors gets -1
     * and cannot resolve a toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int accentColor;

    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy. Each use checks
     * it for null because clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, covering the gap before that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Cache service, set only through cacheConnection. The context-menu cache actions fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Feature switches checked both when the row context menu is built and again when a chosen
     * item is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = false;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop; the null checks
     * in onStart keep each receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Phase of the paused-time blink: the blink runnable shows the time view when this is true and
     * hides it when false, then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content. setTrackInfo or TrackInfoLoadedListener fills these fields,
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation so a reopened dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched, non-null only while a lookup is pending. It is saved
     * with the instance state and counts as pending work in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata lookup failed. It is written from the lookup
     * callback, hence volatile, and by state restore in onCreate. onPrepareDialog skips a new
     * lookup for that same URI.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides LOAD
     * versus a local build in onCreate, saving in onStop, and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a start without saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a connected service may auto-play track
     * 0, and then clears it.
     */
    private boolean firstResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only while the options menu keeps it; the progress spinner is
     * attached to it as an action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressActive records a spinner request made before the refresh item existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether that item stays in the
     * menu. Both survive recreation through the saved state.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners reset it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. When the service already plays an equivalent list, this
     * field is switched to the service's instance so both work on one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheBinding;

    /**
     * Control views found lazily on first use; onStop nulls trackTitleView and seekBar so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and re-applied after recreation.
     */
    private String statusText;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; background callbacks post through it to touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; it stays -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Each run toggles the current-time view between visible and invisible, giving the blink that
     * BlinkController drives while playback is paused. Preparing, Stopped and Playing broadcasts
     * stop it and force the view visible again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Self-rescheduling progress tick: it reads the service position, shows it on the seek bar and
     * the time view, and posts itself again 1000 ms later only while the service reports playing,
     * so the chain ends on pause or stop. A position of -1 means none is known, and the time shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    } else {
                        setCurrentTimeText( "0:00" );
                    }

                    // Without a seek bar, the tick reposts itself through the time view instead.
                    if ( audioService.isPlaying() ) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService, used by both onStart and playTrack. Connecting wires the service
     * to this screen's playlist and may start the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshing first lets the controls reflect whatever the service was already doing
            // before this screen attached.
            refreshPlaybackUi();

            // If the service is already active and paused, start blinking so the playing
            // state is clearer
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if ( blinkHelper != null ) {
                        blinkHelper.start();
                    }
                }
            }

            // Three cases. If the service has no playlist or an empty one, it gets ours. If it
            // holds one that isSameAs ours, we adopt the service's instance and point the adapter
            // at it. If it plays a different list, that list is left untouched.
            if ( (playlist != null) && (audioService != null) ) {
                Playlist playlist = audioService.getPlaylist();
                if ( (playlist == null) || (playlist.size() == 0) ) {
                    audioService.setPlaylist(Radio183422.this.playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if ( Radio183422.this.playlist.isSameAs(playlist) ) {
                    Radio183422.this.playlist = playlist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // On a fresh start, play the first track
                if ( firstResume ) {
                    boolean samePlaylist = Radio183422.this.playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play only if the service is stopped, or is paused on a different list;
                    // a paused session of this same list is left for the user to resume. Example:
                    // the service is paused on list B while this screen shows list A, so
                    // samePlaylist is false and track 0 of A starts.
                    if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                        playTrack(0);
                    }
                    // Cleared here so refreshPlaylistView does not run the same check again.
                    firstResume = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            final AudioServiceBinder binder = (AudioServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's cache data file as soon as the service is
            // available.
            audioCacheService.selectFile("Radio183422_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the share text for one item: the title, then a bracketed list of whichever of album,
     * artist and year are non-empty, then the URI if the item says it is shareable. Example: title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". A null item, or
     * one with neither title nor URI, gives the empty string, which the callers replace.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addYear = year != null && year.length() > 0;

                if (addAlbum || addArtist || addYear) {
                    result += " (";
                    if (addAlbum) {
                        result += album;
                        if (addArtist) {
                            result += ", " + artist;
                        }
                        if (addYear) {
                            result += ", " + year;
                        }
                    } else if (addArtist) {
                        result += artist;
                        if (addYear) {
                            result += ", " + year;
                        }
                    } else if (addYear) {
                        result += year;
                    }
                    result += ")";
                }

                // The URI is appended only on the titled branch; on the untitled branch the URI is
                // the whole text, whether or not it is shareable.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    /**
     * Writes the mode to this screen's list and to the service's list, which may be the same
     * object. It then persists the name with commit so currentShuffleMode sees it at once. A null
     * or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences musicPlaybackPrefs = getSharedPreferences(AUDIO_PREFS_FILE, MODE_PRIVATE);
        if (musicPlaybackPrefs != null) {
            SharedPreferences.Editor editor = musicPlaybackPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Resolution order: the stored preference, then this screen's playlist, then the service, then
     * SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String storedMode = getSharedPreferences(AUDIO_PREFS_FILE, MODE_PRIVATE).getString(PREF_KEY_SHUFFLE, null);
        Playlist.ShuffleMode result = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Repeat mode goes to the service through its setter, then onto this screen's list field, then
     * into the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences musicPlaybackPrefs = getSharedPreferences(AUDIO_PREFS_FILE, MODE_PRIVATE);
        if( musicPlaybackPrefs != null ) {
            SharedPreferences.Editor editor = musicPlaybackPrefs.edit();
            if( editor != null ) {
                editor.putString( PREF_KEY_REPEAT, mode.name() );
                editor.commit();
            }
        }
        
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must branch on the which argument; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible. The caller's flag is narrowed so pause
     * appears only when the service is playing this screen's playlist; play shows even while
     * another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if( isPlaying ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if( isPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * May be called from a lookup callback off the main thread, so the task and pending item are
     * cleared at once and all dialog and view work is posted to the handler. The posted work
     * removes the progress dialog, fills the trackInfo fields and shows the info dialog. Artist,
     * album and year are blanked on this path.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String delimiter = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference, marking a failed or skipped
                    // lookup. With a song title, the title field becomes the item title, two line
                    // separators, then that song title.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline (any
                        // nonzero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + delimiter
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                        + delimiter
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + delimiter
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + delimiter
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last failed one. Example: with
     * lastErrorHtml holding stream X, the check is false for X, so onPrepareDialog skips X's
     * lookup, and true for stream Y.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Checks that a file exists at the cache service's path for the URI; false when the cache
     * service is not connected or the URI is null or empty.
     */
    private boolean cachedFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Storage-permission gate before a sound is set. The pending fields are stored first because a
     * grant arrives later in onRequestPermissionsResult, which uses the request code (the MENU_
     * constant) to pick the RingtoneManager type. If permission is already held, the sound is set
     * now and the pending fields are cleared.
     */
    private void requestStoragePermissionAndSet(final int pendingRequest, int itemId) {
        pendingPermissionType = pendingRequest;
        pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission once the user agrees
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter, so the
                                        // request code is whatever is pending when OK is tapped.
                                        ActivityCompat.requestPermissions(Radio183422.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // Can go ahead and request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequest);
            }
        } else {
            // Permission already granted
            switch (pendingRequest) {
                case MENU_SET_RINGTONE:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM_SOUND:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. It clears the downloaded
     * flag when caching is off or the file is gone, and restarts queued downloads if auto-download
     * is on. It also corrects the PLAYING, STREAMING and PAUSED marks to match the service. The
     * radio field must be set before execute, since nothing here assigns it.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Void, Boolean> {

        Radio183422 radio;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean cacheChanged = false;
            // Nothing is reconciled without both a playlist and a cache service; the result is
            // then false and the list is not redrawn.
            if( (radio.playlist != null) && (radio.audioCacheService != null) ) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if( radio.audioService != null ) {
                    boolean playingCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another list there is no current item for this list,
                    // and playingCurrent being false keeps every item out of the status update
                    // below.
                    AudioItem current = playingCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it early.
                    for( int i = 0; (i < playlistSize)  && !isCancelled(); i++ ) {
                        AudioItem item = radio.playlist.getItem(i);
                        if( item != null ) {
                            final String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if( radio.audioCacheService.hasItem(uri) ) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // If the track was downloaded, check whether the file still exists or the cache was cleared manually
                                if( cacheItem.downloaded ) {
                                    // With keepDownloads false every downloaded flag is cleared;
                                    // otherwise only those whose file is missing.
                                    if( !keepDownloads || !radio.cachedFileExists(uri) ) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }

                                // Whether we're resuming any queued tracks and this one was queued
                                CacheItem.CacheState status = cacheItem.state;

                                // A queued entry is resumed only if it is cacheable and not a live
                                // stream.
                                if ( resumeQueued && (status == CacheItem.CacheState.QUEUED) ) {
                                    if( item.isCacheable() && !item.type.isLive() ) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // Check if the track has the current status but isn't the current audio service track
                                    boolean isPlaying = (status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING);
                                    // Entries that skip the queued-resume branch go through this
                                    // check. Example: item 3 still marked PLAYING while the
                                    // service plays item 5 is reset to STOPPED, since its
                                    // isCurrent is false.
                                    if( isPlaying && (!playingCurrent || !isCurrent) ) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item's mark is set from the service on every run:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This
                            // happens whether or not the cache had a record for it.
                            if( playingCurrent && isCurrent ) {
                                if( radio.audioService.isPlaying() ) {
                                    if( radio.audioService.isStreaming() ) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if( radio.audioService.isPaused() ) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; play statuses are
                    // left as they are.
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // If the track was downloaded, check whether the file still exists or the cache was cleared manually
                                if( cacheItem.downloaded ) {
                                    if( !keepDownloads || !radio.cachedFileExists(uri) ) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Runs on the main thread, so it may touch the adapter; a cancelled task or an
            // unchanged cache skips the redraw.
            if( !isCancelled() && cacheChanged.booleanValue() ) {
                if( radio.recyclerView != null ) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Finds the time view on first use and caches it in the field.
     */
    private void setCurrentTimeText(String timeText) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Colors the play, pause, stop, title and time views. A primary of -1 means take the text
     * color of the toolbar theme; if that theme attribute resolves to 0, the previous primaryColor
     * stays. The secondary color comes from the same theme, with the primary passed as the
     * fallback argument.
     */
    private void applyThemeColors(int primary) {
        if ( primary == -1 ) {
            // No color, override it with the normal primary color
            int controlsTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if ( controlsTheme != 0 ) {
                primaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, controlsTheme ) );
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            secondaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ), primaryColor );
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if ( playButton != null ) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null ) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if ( currentTime != null ) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if ( stopButton != null ) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, a non-live
     * item, and telephony when a ringtone is requested. Each failure shows its own long toast.
     * Only after all pass is SetRingtoneService started with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            final Playlist playlist = this.playlist;
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex(itemId) ) {
                    item = playlist.getItem(itemId);
                }
                if ( item != null ) {
                    if ( item.type.isLive() ) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if( !hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE) ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored before the view is looked up, so the title survives even when the
     * layout lacks the view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position current, then reads the item through the adapter, which needs the
     * recyclerView set up in onCreate. With an item and a service, it hands over the playlist and
     * sends the play action with the track index. trackTitleView is nulled so refreshPlaybackUi
     * fetches the new now-playing title. If not yet bound, it binds with the same intent, and the
     * connection callback refreshes the controls.
     */
    private void playTrack(int position) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            item = adapter.getItem(position);
        }
        if ( (item != null) && (audioService != null) ) {
            // Tell the audio service to start churning on this track
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException; the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int result = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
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
     * Builds a playlist through an expander with this screen's folder, stored shuffle mode and
     * repeat OFF, and parks it as the manager's current playlist. It then sends EXPAND with the
     * four resource arrays and the save flag. The spinner shown here is hidden by
     * PLAYLIST_EXPANDED or by an ERROR broadcast carrying ERROR_EXPANDING.
     */
    private void startPlaylistExpansion() {
        Intent loadIntent = new Intent("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183422_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio183422/radio_playlist_648075_658380_183422";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        Radio183422_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183422_track_files);
        loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183422_track_titles);
        loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183422_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183422_track_types);
        loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showIndeterminateProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the scroll position saved by savePlaylistState, then runs the fresh-start auto-play if the
     * service is already connected.
     */
    private void refreshPlaylistView() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio183422);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh start, play the first track once the playlist is ready
            if ( firstResume && (playlist != null) && (audioService != null) ) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrack(0);
                }
                firstResume = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track where possible
    private void syncPlaylist(Playlist loadedPlaylist) {
        // Nothing happens without both a service and a loaded list; if the service has no
        // playlist, the loaded one is simply handed over.
        if ((audioService != null) && (loadedPlaylist != null)) {
            final Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                Playlist.prepare();
                // When the service's list is not equal to ours: a service list that is not the
                // same as the loaded one is another playlist and is left alone; otherwise the
                // service's current track is carried over into the loaded list.
                if (!playlist.isEqualTo((Object) this.playlist)) {
                    if (!playlist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = playlist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the loaded list, first with indexOf
                    // and then by URI. Example: the reloaded list moved the current stream from
                    // index 2 to 4, so the search finds 4.
                    if ((index == -1) || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {

                        // Try to keep the same current track, but this won't always succeed
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports the same state after
                // the swap.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index when there is a playlist, using commit. Called from onPause and
     * before a refresh.
     */
    private void savePlaylistState() {
        if ( layoutManager != null ) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = index != RecyclerView.NO_POSITION ? index : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if ( playlist != null ) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues to the storage check if writing was allowed. Cancel or back
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int itemId) {
        pendingPermissionType = pendingRequest;
        pendingItemId = itemId;

        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog( title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Copies the fields to locals so each is read once; true only when a service exists, this
     * screen has a list and the service's list isSameAs it.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService service = audioService;
        Playlist myPlaylist = playlist;
        Playlist theirPlaylist = service != null ? service.getPlaylist() : null;
        return service != null && myPlaylist != null && myPlaylist.isSameAs(theirPlaylist);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a telephony service, assume the device has telephony
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showIndeterminateProgress() {

        // Show the progress as the refresh item's action view; remember the request until the item exists
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clearing progressActive keeps onCreateOptionsMenu from showing the spinner again.
     */
    private void hideIndeterminateProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Does nothing unless the service is playing this screen's list. The title is set only when
     * trackTitleView is null, which playTrack and onStop arrange. Pending progress ticks are
     * removed before one is posted, so repeated calls keep a single tick chain.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist() ) {
            if (audioService.isActive()) {
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if ( position != -1 ) {
                    setCurrentTimeText( TimeFormatter.format(position) );
                } else {
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() ) {
                    if( currentTimeView != null ) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Visibility follows the service's playing flag, narrowed again inside to this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, so it must be set before the SAVE intent is started.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.SAVE", null, this, Radio183422_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio183422_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handles the playlist manager's results on the main thread. A loaded or expanded list
     * replaces this screen's list, a missing stored list triggers expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no list or was on the old one.
                boolean currentService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Radio183422_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // Repeat is reset to OFF on every load, while shuffle comes from the stored
                    // preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. Sync first so the service's current track carries over,
                    // then redraw, which may auto-play, then write the file so the stored copy
                    // matches.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();

                    // If the service had no list or was on the old one, it is switched to the new
                    // instance here as well.
                    if (currentService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlaybackUi();

                    // If the service is paused, start blinking so the playing state is clearer
                    if ( audioService != null && isPlayingCurrentPlaylist() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( blinkHelper != null ) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list was available, so one is built and expanded from the resource
                // arrays.
                startPlaylistExpansion();
            } else if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Radio183422_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    if (currentService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner is hidden even when no expanded list was delivered.
                hideIndeterminateProgress();
            } else if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if ( errorText != null ) {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideIndeterminateProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected final void applyColors( int backgroundColor, int foregroundColor ) {
        // A background of -1 leaves the control bar's background unchanged; the foreground goes to
        // applyThemeColors, where -1 means use the theme.
        if ( backgroundColor != -1 ) {
            accentColor = backgroundColor;
            LinearLayout musicControlSet = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlSet != null) {
                musicControlSet.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the row position and the group id the action, which
        // onContextItemSelected decodes. Track info is offered only for a real item, and the
        // ringtone entry also needs telephony.
        if ( (playlist != null) && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position >= 0 ) {
            playTrack(position);
        }
    }

    @Override
    protected final boolean isHelperEnabled() {
        return sMivorioHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the write-settings screen. If writing is now allowed and a request is
        // pending, the flow continues to the storage check; otherwise the pending request is
        // dropped.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( (pendingPermissionType != -1) && (pendingItemId != -1) ) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Control bar clicks. Play, pause and stop are sent to the service as intents built from
        // the service's own action names; play first hands over this screen's playlist and its
        // current index.
        if( v != null ) {
            final int id = v.getId();
            if( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(playIntent);
                }
            } else if( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if( id == R.id.prev ) {
                // When the service is on this list, previous and next go to the service; otherwise
                // only this screen's current index moves and the list is redrawn, without starting
                // playback.
                if ( isPlayingCurrentPlaylist() ) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.next ) {
                if ( isPlayingCurrentPlaylist() ) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if( playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each with a toast naming the new mode.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The row position comes from the item id and the action from the group id. An id of -1 or
        // an unknown group goes to the superclass; handled groups return true.
        int position = item.getItemId();
        boolean result = position != -1;
        if ( result ) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs write-settings first and storage second; each step
                        // stores the pending request so it can resume after the user answers.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MENU_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        Playlist list = playlist;
                        if (list != null) {
                            AudioItem audio = list.getItem(position);
                            if (audio != null) {
                                String message = describeItem(audio);
                                // Empty share text falls back to the listening_to string filled
                                // with the app name.
                                if (message.length() == 0) {
                                    int stringId = R.string.listening_to;
                                    String appName = AppTheme.getAppName(this, defaultTheme);
                                    message = getString(stringId, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    Playlist plist = playlist;
                    if (plist != null) {
                        AudioItem audioItem = plist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Setting the pending item and showing the progress dialog is what
                            // starts the lookup, because onPrepareDialog launches it on show.
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CACHE_AND_PLAY:
                    Playlist piste = playlist;
                    if (piste != null) {
                        AudioItem activeItem = piste.getItem(position);
                        if (activeItem != null) {
                            if (activeItem.isCacheable() && !activeItem.type.isLive()) {
                                // A bound cache service gets a direct call; without one the
                                // request goes out as a DOWNLOAD intent, here with AUTOPLAY true.
                                AudioCacheService activeService = audioCacheService;
                                if (activeService != null) {
                                    activeService.download(activeItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", activeItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_CACHE:
                    Playlist pllist = playlist;
                    if (pllist != null) {
                        AudioItem activeItem = pllist.getItem(position);
                        if (activeItem != null) {
                            if (activeItem.isCacheable() && !activeItem.type.isLive()) {
                                AudioCacheService activeService = audioCacheService;
                                if (activeService != null) {
                                    activeService.download(activeItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", activeItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    Playlist pldist = playlist;
                    if ((pldist != null) && (audioCacheService != null)) {
                        AudioItem activeItem = pldist.getItem(position);
                        if (activeItem != null) {
                            audioCacheService.cancelDownload(activeItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY:
                    playTrack(position);
                    break;
                case MENU_REPLAY:
                    playTrack(position);
                    break;
                case MENU_PAUSE:
                    // Pause and stop act only when the service is on this list and the row is its
                    // current track.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case MENU_RESTART:
                    // Restart rewinds the service when the row is the service's current track, and
                    // zeroes the cache's saved progress for the URI when the cache service is
                    // bound. The list is redrawn only if something was reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE_FROM_CACHE:
                    Playlist plisted = playlist;
                    if (plisted != null) {
                        AudioItem activeItem = plisted.getItem(position);
                        if (activeItem != null) {
                            AudioCacheService activeService = audioCacheService;
                            if (activeService != null) {
                                activeService.deleteItem(activeItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", activeItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: inflates the radio controls into the stub, wires the buttons,
        // prepares the list, restores saved dialog and progress state, then either asks the
        // playlist manager to load the stored list or builds one from the resource arrays.
        super.onCreate(savedInstanceState);
        setActivityTitle( R.string.Radio183422_activity_title );

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list uses a plain vertical LinearLayoutManager, kept in a field so savePlaylistState
        // and refreshPlaylistView can read and set its position.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( defaultTheme == -1 ) {
            defaultTheme = AppTheme.getThemeId(this);
        }

        boolean playlistPending = false;

        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog counts as pending work, which changes the
            // load's maximum age below.
            playlistPending = (gettingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // firstResume is true only without saved state, so a recreated screen never auto-plays.
        firstResume = savedInstanceState == null;

        // Unless the playlist manager is already loading, either load the expandable playlist or build it from resources
        if (!Radio183422_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183422_track_types, R.array.Radio183422_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age passed to the manager: 0 when a track-info dialog or lookup is being
                // restored, otherwise one day, 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = showingTrackInfo || playlistPending ? 0 : 1 * 24 * 60 * 60 * 1000;
                Intent loadIntent = new Intent("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.LOAD", null, this, Radio183422_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // shuffle from preferences and repeat OFF, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio183422/radio_playlist_648075_658380_183422";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio183422_track_files, R.array.Radio183422_track_titles, R.array.Radio183422_track_descriptions, R.array.Radio183422_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the list, so only the
            // menu flags are set, and the spinner is shown if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183422_track_types, R.array.Radio183422_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio183422_PlaylistManager.isExpanding(this)) {
                showIndeterminateProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors for the theme-derived colors.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the service reference, so later code finds no
        // service.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. The info dialog keeps its inflated view in trackInfoView for
        // onPrepareDialog, and both of its exits clear showingTrackInfo. The progress dialog's
        // cancel stops a running lookup and removes the dialog, so the next show creates it fresh.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and keeps the share action only when shareActionVisible is
        // set. It keeps the refresh item only when needRefreshAction is set, caching it so a
        // spinner requested earlier can be attached now.
        MenuInflater inflater = getMenuInflater();

        boolean result = false;
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if ( shareActionVisible ) {
            MenuItem info = menu.findItem(R.id.share);
            if ( info != null ) {
                info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (info != null) {
                    info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    info.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressActive ) {
                showIndeterminateProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.createOptionsMenu(inflater,menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service's now-playing text when the service is active,
                // skipping the no_track placeholder, plus the current item's shareable URI.
                // Otherwise it comes from this screen's current item, and failing both, from the
                // app name.
                String message = "";
                if ((audioService != null) && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if( (audioItem != null) && audioItem.hasShareableUri() ) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    int stringId = R.string.listening_to;
                    String appName = AppTheme.getAppName(this, defaultTheme);
                    message = getString(stringId, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and playback state before expansion rebuilds the list.
                savePlaylistState();
                startPlaylistExpansion();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        // Items not marked handled, including the shuffle options, also go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info-dialog fields and flags that onCreate reads back; the scroll offset is
        // read from the live scroll view only while the dialog is showing.
        super.onSaveInstanceState(outState);
        if ( gettingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if ( showingTrackInfo && (trackInfoView != null) ) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if ( scroll != null ) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressActive);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onStart() {
        // Binds the service with the START action and registers the three receivers, each only if
        // it is not already present.
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags guard against a second bind while a connection is pending. serviceBinding is
        // reset only in onStop, when the connection is unbound.
        if ( !serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioStartIntent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            audioStartIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes from whatever service reference is held now; the connection callback refreshes
        // again once bound.
        refreshPlaybackUi();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the audio service are ignored unless it is playing this screen's
            // list.
            String action = intent.getAction();
            if ( isPlayingCurrentPlaylist() ) {
                if ( "com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals( action ) ) {
                    String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE",0);
                    // The state extra must name a PlaybackState constant; valueOf throws for any
                    // other name.
                    switch ( AudioService.PlaybackState.valueOf( stateName ) ) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing:
                            if ( audioService != null ) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ( (blinkHelper != null) && (currentTimeView != null) ) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText( "0:00" );
                            break;
                        // Stopped resets progress and clears the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if( seekBar == null ) {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if( seekBar != null ) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ( (blinkHelper != null) && (currentTimeView != null) ) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if ( (blinkHelper != null) && (currentTimeView != null) ) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if ( blinkHelper != null ) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row status marks update.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals( action ) ) {
                    if( seekBar != null ) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText( TimeFormatter.format(seekPosition) );
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setCurrentTimeText( TimeFormatter.format(seekPosition) );
                    }
                } else if ( "com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {

                    // Use the new text unless the audio service is stopped and a track title is still shown
                    String newText = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    if ( (newText == null) || (newText.length() == 0) ) {
                        newText = getString(R.string.no_track);
                    } else if ( (audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                        newText = "";
                    }
                    setTrackTitle(newText);
                } else if( "com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals( action ) ) {

                } else if ( "com.mivorio.dev658380.app648075.broadcast.ERROR".equals( action ) ) {
                    // An error message replaces the title text.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if ( errorMessage != null ) {
                        setTrackTitle(errorMessage);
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

    @Override
    protected void onStop() {
        // Saves an expandable list unless a save is already running, cancels cleanup, unbinds,
        // unregisters the receivers and drops cached views. Hiding the spinner also clears
        // progressActive.
        super.onStop();

        // Save an expandable playlist so changes made in this session are kept
        if ( playlistExpandable && !Radio183422_PlaylistManager.isSaving(this) ) {
            savePlaylistFile();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind only if a bind was requested, because unbinding an unbound connection throws
        // IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideIndeterminateProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position and playback state each time the screen leaves the foreground.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the MENU_ sound constant stored by requestStoragePermissionAndSet.
        // Only the first result is checked, and the pending request is cleared whatever the
        // answer.
        switch (requestCode) {
            case MENU_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show. For the info dialog it fills the title and then five optional
        // sections, each section's heading, divider and text shown only when its field is
        // non-empty. For the progress dialog it starts the lookup that matches the pending item.
        super.onPrepareDialog(id, dialog);

        if( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && (trackInfoView != null) ) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( title != null ) {
                    if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artist != null ) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artist != null ) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( album != null ) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( album != null ) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( year != null ) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( year != null ) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcast != null ) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcast != null ) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( description != null ) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scroll != null ) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( description != null ) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if( id == DIALOG_GETTING_TRACK_INFO ) {
            final AudioItem item = gettingTrackItem;
            if ( item != null ) {

                // Live streams get a metadata lookup on their URI unless the same URI failed last
                // time, in which case the dialog shows the item's own details at once.
                if (item.type.isLive()) {
                    // Skip the lookup for a stream whose last lookup failed
                    if ( isNewErrorHtml(item.uri) ) {
                        gettingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        MetadataTask lookupTask = new MetadataTask(callback);

                        trackInfoTask = lookupTask;
                        lookupTask.execute(item.uri);
                    } else {
                        setTrackInfo(item,ShoutcastInfo.empty());
                    }

                } else {
                    gettingTrackItem = item;
                    TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this,item);
                    // Bundled assets are opened by path inside the playlist folder. Example:
                    // folder "f" and URI "a.mp3" open "f/a.mp3", while an empty or null folder
                    // opens "a.mp3". If opening fails, the pending state is cleared and the dialog
                    // falls back to the playlist's own details.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            final String fullPath = item.uri;
                            String folder = playlist.folder;
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + fullPath : fullPath;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if ( handler != null ) {
                                handler.post(new TrackInfoFallback(this,item));
                            }
                        }
                    } else {
                        // Any other non-live item is read from its URI by a StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute( item.uri );
                    }
                }
            } else {
                // With no pending item, a posted runnable removes the progress dialog and shows an
                // error toast.
                if ( handler != null ) {
                    handler.post( new TrackInfoErrorToast(this) );
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Receives the live-stream metadata result. It holds the activity and item until the first
     * result or error, then drops both, so only one outcome reaches the activity.
     */
    static final class TrackInfoCallback implements MetadataTask.DownloadListener {

        Radio183422      radio;
        AudioItem       item;

        TrackInfoCallback(Radio183422 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        public void onError(String url, int code) {
            if ( radio != null ) {
                // Remember the failing stream so it isn't looked up again
                radio.lastErrorHtml = item.uri;
                // An error still shows the dialog, filled with the item's own details.
                radio.setTrackInfo(item, ShoutcastInfo.empty());

                // Don't need these anymore
                radio = null;
                item = null;
            }
        }

        public void onResult(final ShoutcastInfo info) {
            if ( radio != null ) {
                radio.setTrackInfo(item, info);

                // Don't need these anymore
                radio = null;
                item = null;
            }
        }
    }

    /**
     * Receives details for non-live items. It clears the pending lookup, removes the progress
     * dialog, fills the info fields, falling back to the item title when the details have none,
     * and shows the info dialog. A null result shows the item's title and description only.
     */
    static final class TrackInfoLoadedListener implements DetailsCallback {

        Radio183422  radio;
        AudioItem    item;

        TrackInfoLoadedListener(Radio183422 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        public void onDetails(TrackDetails info) {
            if ( radio != null ) {
                radio.trackInfoTask = null;
                radio.gettingTrackItem = null;
                radio.removeDialog(DIALOG_GETTING_TRACK_INFO);

                if ( info != null ) {
                    radio.trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
                    radio.trackInfoAlbum = info.album;
                    radio.trackInfoArtist = info.artist;
                    radio.trackInfoYear = info.year;
                } else {
                    radio.trackInfoTitle = item.title;
                    radio.trackInfoAlbum = "";
                    radio.trackInfoArtist = "";
                    radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.trackInfoScrollY = 0;

                radio.showingTrackInfo = true;
                radio.showDialog(DIALOG_TRACK_INFO);

                // Don't need these anymore
                radio = null;
                item = null;
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; it runs once and then drops its references.
     */
    static final class TrackInfoFallback implements Runnable {

        Radio183422  radio;
        AudioItem    item;

        TrackInfoFallback(Radio183422 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        public void run() {
            if ( radio != null ) {
                // Show what the playlist itself knows about the track
                radio.setTrackInfo(item, ShoutcastInfo.empty());
                radio = null;
                item = null;
            }
        }
    }

    /**
     * Posted when the progress dialog is shown without a pending item. It removes the dialog and
     * shows a long error toast, once.
     */
    static final class TrackInfoErrorToast implements Runnable {

        Radio183422  radio;

        TrackInfoErrorToast(Radio183422 radio) {
            this.radio = radio;
        }

        public void run() {
            if ( radio != null ) {
                radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(radio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                radio = null;
            }
        }
    }
}
