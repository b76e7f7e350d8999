/*
 * Shows a radio playlist in a RecyclerView and drives playback through the bound AudioService,
 * mirroring its state in the play, pause, stop, title and time controls. onCreate either asks
 * Radio183426_PlaylistManager to load a saved playlist, whose result arrives through
 * PlaylistManagerReceiver, or builds the playlist from resource arrays at once; both paths end in
 * refreshListAdapter. onStart binds the service and registers three broadcast receivers, and
 * onStop undoes both and saves an expandable playlist. Buttons and menus become intents to the
 * service, while the playlist field is shared by the activity, the adapter and, when the service
 * holds an equivalent playlist, the service itself. A track info request runs progress dialog 3, a
 * background lookup, showTrackInfo and then dialog 2.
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
import android.support.v4.content.ContextCompat;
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

import com.mivorio.dev658380.app648075.AudioService.PlaybackState;
import com.mivorio.dev658380.app648075.Playlist.LoadMode;
import com.mivorio.dev658380.app648075.Playlist.PlaylistExpander;
import com.mivorio.dev658380.app648075.Playlist.RepeatMode;
import com.mivorio.dev658380.app648075.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio183426 extends MivorioActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {

    /**
     * -1 means not yet resolved. onCreate replaces it with AppTheme.getThemeId before the
     * share fallback text first uses it.
     */
    int themeColor = -1;

    private static boolean enabled = true;
    /**
     * Holds the last background passed to applyColors other than -1; it is painted onto the
     * music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Static, so every instance of the activity shares it; isHelperEnabled asks it to check this
     * activity.
     */
    private static ActivityHelper appHelper = new ActivityHelper();
    /**
     * Last text given to setTrackTitle; it is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;
    /**
     * Set from the binder when the connection comes up and cleared in onDestroy; until then it is
     * null, so each use is guarded by a null check or by isOurPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; while it is null the context menu cache actions
     * send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null while registered: onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null. The other two receivers follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop so a pending result cannot redraw the list of a stopped
     * activity.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Action sent to Radio183426_PlaylistManager by expandPlaylist; the manager answers with
     * PLAYLIST_EXPANDED_BROADCAST or ERROR_BROADCAST.
     */
    private static final String EXPAND_PLAYLIST_ACTION =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.SAVE";

    /**
     * The five broadcast constants are matched in PlaylistManagerReceiver, but onStart builds that
     * receiver's filter from the same strings written out as literals, so a change here must be
     * copied there.
     */
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST =
            "com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the saved playlist file, sent with the LOAD, EXPAND and SAVE requests so all three
     * work on one file.
     */
    private static final String FILENAME = "Radio183426_playlist.json";
    /**
     * Keys in the activity's own getPreferences file; savePreferences writes all three and
     * refreshListAdapter reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * These codes serve both as pendingPermissionType values and as the request codes given to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which sound type
     * to set.
     */
    private static final int CAN_SET_RINGTONE = 1;
    private static final int CAN_SET_NOTIFICATION_SOUND = 2;
    private static final int CAN_SET_ALARM_SOUND = 3;
    /**
     * Dialog id of the indeterminate "getting track info" progress dialog; id 2 is the finished
     * track info dialog. Both ids go through showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Remembers which sound type and which track wait on a permission answer; -1 in both means
     * nothing waits. Each denial, cancel and permission result resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused, so a new message replaces the text of the toast already on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Content view of dialog 2: inflated in onCreateDialog, filled in onPrepareDialog and read in
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2's content; it is saved across recreation and reapplied by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold what dialog 2 shows; onPrepareDialog hides
     * any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is parcelled on
     * save, and onCreate treats a restored one as pending track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen by the UI thread. isNewHtml skips the
     * metadata lookup for a URL equal to it, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Tint for the control icons and texts; applyThemeColors replaces this default with the given
     * colour or the toolbar theme's text colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the connection reports the service; serviceBinding is set whenever
     * bindService has been called. onStart binds only if both are false and onStop unbinds if
     * either is true, which keeps bindService and unbindService paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether the
     * playlist comes through the manager, whether onStop saves it, and whether onRestart refreshes
     * the ad.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both the context menu entries and the handling of a chosen entry, so an
     * entry acts only while its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionEnabled = false;
    /**
     * Flipped by each run of blinkTask so the current time alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * True only for a start without saved state; whichever of onServiceConnected or
     * refreshListAdapter first sees both a playlist and the service runs the auto play check and
     * clears it.
     */
    private boolean initialLaunch;
    private boolean retainingInstance;
    /**
     * recyclerView is fetched in onCreate; layoutManager is used to save and restore the first
     * visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when refresh is removed;
     * showProgress and hideProgress put the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested while no menu item existed; onCreateOptionsMenu replays
     * the request, and the flag is saved under "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel listeners clear it, and it is saved
     * and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when the two are equivalent, so both then share one object.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A Handler built without a looper uses the looper of the thread creating the activity, so
     * runnables posted by showTrackInfo and the asset error path run on the UI thread whatever
     * thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService; on connect it reconciles the activity's and the service's
     * playlists and may start the first track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service; the result can be null, which the
            // later checks allow for.
            audioService = (AudioService) ((AudioServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            // Updates title, time and buttons at once instead of waiting for the next broadcast.
            syncPlaybackUi();
            // A paused service sends no new state broadcast, so the time blinking is restarted
            // here when the activity reconnects.
            if (audioService != null && isOurPlaylistPlaying()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                // Three cases: the service has a non-empty equivalent playlist, so the activity
                // adopts the service's instance; the service has none or an empty one, so it gets
                // ours; the service has a different non-empty playlist, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Example: on a fresh start with the service stopped, track 0 plays; with the
                // service paused on this same playlist nothing plays; paused on another playlist,
                // track 0 plays. The && binds tighter than the ||.
                if (initialLaunch) {
                    boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded)
                        playTrack(0);
                    // Cleared so later reconnects never run the auto play check again.
                    initialLaunch = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; it names the cache file as soon as the service arrives.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) ibinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("Radio183426_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            // Clears playlistLoader along with the bound flag when the cache service goes away.
            playlistLoader = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Shows the position once and reschedules itself every 1000 ms only while the service is
     * playing, so a pause or stop ends the loop. It posts on the seek bar when one is found and on
     * the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the seek bar then gets -1
                    // and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and "listening to" text for an item. A null item, or one with no title and
     * no URL, gives an empty string.
     */
    private String getNowPlayingText(AudioItem audioitem) {
        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
        // shareable URI then adds a space and the URI. With no title the URI alone is used, and
        // the result is wrapped in the listening_to string.
        String text;
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the fixed order album, artist, year, skipping
                // missing ones; with none of them the parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = text + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist)
                            withDetails = withDetails + ", " + artist;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                if (audioitem.hasShareableUri()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
                else
                    text = "";
            }
        } else {
            text = "";
        }
        // An empty result stays empty so callers can substitute their own fallback text.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * Ends a lookup: it clears the task and pending item, then on the handler's thread removes the
     * progress dialog, fills the trackInfo fields and opens dialog 2. A null result or the
     * ShoutcastInfo.empty() instance gives just the item title with no stream statistics.
     */
    void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo trackresult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // The empty case is tested by reference against the instance
                    // ShoutcastInfo.empty() returns.
                    if (trackresult == null || trackresult == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Live", song title "Jazz" gives "Live", an empty line,
                        // then "Jazz".
                        if (trackresult.getSongTitle().length() > 0) {
                            StringBuilder titleBuilder = new StringBuilder();
                            titleBuilder.append(audioitem.title).append(lineSeparator).append(lineSeparator).append(trackresult.getSongTitle());
                            trackInfoTitle = titleBuilder.toString();
                        } else {
                            trackInfoTitle = audioitem.title;
                        }
                        StringBuilder statsBuilder = new StringBuilder();
                        String status;
                        // Any nonzero status value counts as online.
                        if (trackresult.status != 0)
                            status = getString(R.string.metadata_status_online);
                        else
                            status = getString(R.string.metadata_status_offline);
                        // The statistics text has five lines: status, current and unique
                        // listeners, peak listeners, maximum listeners, bitrate.
                        trackInfoShoutcast = statsBuilder.append(status).append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackresult.currentListeners), Integer.valueOf(trackresult.uniqueListeners)
                        )).append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackresult.peakListeners)
                        )).append(lineSeparator).append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackresult.maxListeners)
                        )).append(lineSeparator).append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(trackresult.bitrate)
                        )).toString();
                    }
                    // Artist, album and year are reset to empty here, so dialog 2 hides those
                    // three sections; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    // A new lookup starts dialog 2 at the top rather than at a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.uri);
                }
            });
    }

    /**
     * Sets shuffle on both the activity's playlist and the service's playlist, because they may be
     * different instances. It then persists the mode and shows message if message is non-empty.
     */
    private void setPlaybackOrder(ShuffleMode shufflemode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        // Stored in the "AudioActivity" preferences that getPlaybackOrder reads first, so the
        // saved mode wins over the playlist's own mode on later loads. commit writes
        // synchronously.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, persists it, and shows
     * message if message is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatmode, String message) {
        // The service gets the mode through its setter while the local playlist's field is set
        // directly; when they are separate instances both must change.
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        // Saved under REPEAT_MODE in the same preferences file as the shuffle mode.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener)
                .setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds our playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing another playlist gives playing true but
        // isOurPlaylistPlaying false, so the play button shows and pause is hidden.
        boolean showPause = true;

        if (!playing || !isOurPlaylistPlaying())
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False when the cache service is not connected or url is null or empty; otherwise the cache
     * service maps the URL to a path and the file's existence on disk decides.
     */
    private boolean isFileCached(String url) {
        boolean cached;
        cached = false;
        if (audioCacheService != null && url != null && url.length() > 0) {
            String path = audioCacheService.getPath(url);
            cached = (new File(path)).exists();
        }
        return cached;
    }

    /**
     * A null url counts as not new, so a live item without a URI skips the metadata lookup and
     * shows empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * permissionType is one of the CAN_SET_* codes and trackIndex is a track index. Both are stored
     * first because the answer to a permission request arrives later.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        // Stored first because the branches below and the later permission callbacks read the
        // pending fields rather than the arguments.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // With the permission already held, the sound is set at once and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog comes first; OK
            // then issues the request with pendingPermissionType as request code, so the answer
            // lands in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                String permissions[] = new String[1];
                                permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Radio183426.this, permissions, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingPermissionType);
        } else {
            // Codes other than the three CAN_SET_* values do nothing here but still clear the
            // pending fields.
            switch (permissionType) {
                case CAN_SET_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CAN_SET_ALARM_SOUND:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case CAN_SET_NOTIFICATION_SOUND:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Installs newPlaylist in the service. If the service's old playlist is equivalent but not
     * equal, the service's current track and playback state are carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or newPlaylist is null.
        if (audioService == null || newPlaylist == null) {
            return;
        } else {
            // If the service has no playlist, newPlaylist is installed directly with no index or
            // state carried over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison uses the playlist field, which callers have just set to
                // newPlaylist. An equal playlist skips the index transfer, an equivalent one gets
                // the index, and any other returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept only while it still points at the item
                    // the service is on; otherwise that item is looked up in newPlaylist, first as
                    // the same object and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves newPlaylist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the new playlist reports the real
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // newPlaylist becomes the service's playlist in every case that reaches this line.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK opens the system screen for changing system settings for this package with request code
     * 50, which onActivityResult picks up. The negative button or a cancel clears the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                boolean confirmed;
                if (DialogInterface.BUTTON_POSITIVE == which)
                    confirmed = true;
                else
                    confirmed = false;
                if (confirmed) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // Gives "package:com.mivorio.dev658380.app648075".
                    intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.mivorio.dev658380.app648075").toString()));
                    startActivityForResult(intent, 50);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the time view up on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * color == -1 means the colour is taken from the toolbar theme. A theme id of 0 leaves the
     * previous primary colour in place.
     */
    private void applyThemeColors(int color) {
        // The primary colour tints the play, pause and stop icons with SRC_IN and colours the
        // title and time text. secondaryColor falls back to the primary colour when the toolbar
        // theme gives none.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(primaryColor);
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ringtoneType is a RingtoneManager TYPE_* value. The checks run in order: storage mounted,
     * playlist present, item present, item not live, and a phone for TYPE_RINGTONE (1). The work
     * itself is done by SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends with a
        // toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    // A live stream item cannot become a sound; the toast names the requested
                    // type.
                    if (audioitem.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)
                        ), Toast.LENGTH_LONG).show();
                    else
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The item, the playlist's asset folder and the type go to
                        // SetRingtoneService, whose result broadcasts SetRingtoneReceiver listens
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
            ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Kept in statusText as well so the title survives recreation and can be compared when
     * playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Selects track trackIndex, hands the playlist to the service and starts playback. Nothing
     * happens if the adapter has no item at trackIndex or the service is not connected.
     */
    private void playTrack(int trackIndex) {
        // The current index is set before the checks below, so it moves even when nothing plays.
        Object selectedItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }

        if (selectedItem != null && audioService != null) {
            // The service gets the activity's playlist before the play intent, so the index in the
            // extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that syncPlaybackUi, which sets the title only when trackTitleView is
            // null, fetches the new title.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind and onServiceConnected
            // updates the UI; otherwise the UI is updated now.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * on any other value.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Starts a rebuild of the playlist in Radio183426_PlaylistManager. The builder's playlist goes
     * through the manager's static setCurrentPlaylist and the resource array ids go in the intent;
     * the manager saves after expanding and answers with PLAYLIST_EXPANDED, which hides the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                EXPAND_PLAYLIST_ACTION, null,
                this.getApplicationContext(),
                Radio183426_PlaylistManager.class);
        PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio183426/radio_playlist_648075_658380_183426";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        // Repeat starts OFF for a rebuilt playlist while shuffle comes from the saved preference.
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = this.getClass().getName();
        Radio183426_PlaylistManager.setCurrentPlaylist(
                builder.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio183426_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio183426_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio183426_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio183426_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgress();
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and context
     * menu callback; later calls only swap the playlist, so the adapter and its listeners stay.
     */
    private void refreshListAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, this.playlist,
                        R.layout.audio_list_row_radio183426));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Restores the row saved by savePreferences, or 0 when nothing was saved.
                int listIndex = sharedPreferences.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh start, track 0 plays when the service is stopped, or when it is paused
            // on a different playlist.
            if (this.initialLaunch && playlist != null && this.audioService != null) {
                boolean isPlaylistLoaded = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded) {
                    this.playTrack(0);
                }
                this.initialLaunch = false;
            }
        }
    }

    /**
     * Precedence: the saved preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getPlaybackOrder() {
        String storedmode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        ShuffleMode shufflemode = storedmode != null ? ShuffleMode.valueOf(storedmode) : null;

        if (shufflemode == null) {
            if (this.playlist != null) {
                shufflemode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = this.audioService.getShuffleMode();
            } else {
                shufflemode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflemode;
    }


    /**
     * Nothing is saved before the layout manager exists. -1, meaning no row is fully visible, is
     * stored as 0.
     */
    private void savePreferences() {
        if (layoutManager != null) {

            // Example: with rows 3 to 9 on screen and row 3 cut off at the top, 4 is stored and
            // refreshListAdapter later scrolls back to row 4.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (this.playlist != null) {
                        // The playback state is saved by enum name together with the current
                        // index, which may be -1.
                        editor.putString(PLAYER_STATE_KEY,
                                playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service holds a playlist equivalent to ours, whether or not it is playing;
     * false if either side is missing.
     */
    private boolean isOurPlaylistPlaying() {
        return audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 there is no runtime check, so writing settings is taken as allowed.
        if (Build.VERSION.SDK_INT < 23) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Puts the indeterminate spinner layout on the refresh item. Without the item it only records
     * the request, which onCreateOptionsMenu replays once the item exists.
     */
    private void showProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    /**
     * Clears the request flag even when there is no menu item, so a later menu creation shows no
     * spinner.
     */
    private void hideProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRunning = false;
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service holds our playlist, so another playlist's progress never
        // shows here.
        if (audioService != null && isOurPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is only set when the view is not cached yet; callers clear
                // trackTitleView to force a refresh.
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removed before posting so repeated calls keep a single one-second updater
                    // loop.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private final boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyPresent;
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            telephonyPresent = true;
        else
            telephonyPresent = false;
        return telephonyPresent;
    }


    /**
     * Hands the current playlist to the manager through its static slot, then sends SAVE; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Radio183426_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", FILENAME);
        Radio183426_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Passes this activity and the fixed string "none" to the shared helper.
        return appHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * backgroundColor == -1 leaves the controls background unchanged. foregroundColor goes to
     * applyThemeColors, where -1 means the theme colour is used.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 leaves the controls background as it is.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        // The group id names the action and the item id carries the row position;
        // onContextItemSelected reads both. Groups are 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0)
            playTrack(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the setting granted, the flow goes on to the storage permission step, which
                // may ask again before setting the sound.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each button becomes an intent for the bound service; with no service, play, pause and
        // stop do nothing.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The play button hands the activity's playlist to the service and resumes
                    // from the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (viewId == R.id.prev) {
                // When the service holds our playlist it moves the track; otherwise only the local
                // current index moves and the list redraws, with nothing played.
                if (isOurPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.next) {
                if (isOurPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the saved mode rather than the playlist's
                // field.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the next one is ONE_TRACK.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatmode) {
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
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean handled;
        // The item id is the track index set when the menu was built; -1 means the item did not
        // come from this activity's menu, so the superclass handles it.
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1) {
            handled = super.onContextItemSelected(menuitem);
        } else {
            switch (menuitem.getGroupId()) {
                case 1:
                    // Each sound type first needs permission to write system settings and then
                    // storage permission; the pending fields carry the type and track through both
                    // steps.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CAN_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CAN_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CAN_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CAN_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CAN_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CAN_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String text = getNowPlayingText(track);
                                // With nothing to say about the track, the text falls back to
                                // listening_to with the app name.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            AppTheme.getAppName(this, themeColor));
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLive();
                            // onPrepareDialog for the progress dialog starts the lookup for this
                            // pending item.
                            pendingTrackItem = track;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Groups 11 and 12 queue a cache download of a cacheable, non-live track and
                // differ only in the third download argument and the AUTOPLAY extra, both true
                // here. Without a connected cache service the request goes out as a DOWNLOAD
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 14:
                    playTrack(trackIndex);
                    break;

                case 15:
                    playTrack(trackIndex);
                    break;

                case 16:
                    // Pause and stop apply only when the service holds our playlist and the item
                    // is the current one.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resets a track's saved progress to 0; if it is the current track on our playlist
                // the service also seeks to 0. Without the cache service a track that is not
                // current is left as is and nothing redraws.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy, through the connected service or by a
                                // DELETE intent.
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass's result directly, without setting handled.
                default:
                    return super.onContextItemSelected(menuitem);
            }
            // Every case that breaks out of the switch counts as handled, including ones whose
            // guards skipped all work.
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: the controls stub is inflated before the buttons are looked up and before
        // applyThemeColors at the end, since both need the inflated views.
        super.onCreate(bundle);
        setActivityTitle(R.string.Radio183426_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            viewstub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub.
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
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
        // Fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Resolved before any share fallback text can need it.
        if (themeColor == -1)
            themeColor = AppTheme.getThemeId(this);
        trackInfoPending = false;
        // Restores the fields onSaveInstanceState wrote, under the same keys.
        if (bundle != null) {
            // trackInfoPending becomes true when the info dialog was open or a lookup was pending.
            trackInfoPending = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored so a spinner requested before recreation shows again once the menu is
            // built.
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean freshStart;
        if (bundle == null) {
            freshStart = true;
        } else {
            freshStart = false;
        }
        // Only a start without saved state may auto play the first track.
        initialLaunch = freshStart;
        // If the manager is not busy, an expandable playlist is requested from it and a plain one
        // is built here at once from resource arrays. If it is busy, its broadcast will deliver
        // the playlist, and the spinner shows while it expands.
        if (!Radio183426_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183426_track_types, R.array.Radio183426_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Cached playlist may be up to one day old unless track info is being restored.
                if (!showingTrackInfo && !trackInfoPending)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
                // makes the receiver call expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.LOAD", null, this, Radio183426_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", FILENAME);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio183426/radio_playlist_648075_658380_183426";
                PlaylistExpander playlistexpander = builder.withResources(this, R.array.Radio183426_track_files,
                        R.array.Radio183426_track_titles, R.array.Radio183426_track_descriptions,
                        R.array.Radio183426_track_types);
                playlistexpander.loadMode = LoadMode.AUTOMATIC;
                playlistexpander.shuffleMode = getPlaybackOrder();
                playlistexpander.repeatMode = RepeatMode.OFF;
                playlistexpander.activityClassName = getClass().getName();
                // The synchronous path has no broadcast, so the adapter is filled right away.
                playlist = playlistexpander.build();
                refreshListAdapter();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction were restored from the
            // bundle, so they are only computed on a fresh start.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183426_track_types, R.array.Radio183426_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio183426_PlaylistManager.isExpanding(this))
                showProgress();
        }
        // The volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window service is fetched by its name string.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 takes the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Inflated on each dialog creation and kept in trackInfoView, which
                // onPrepareDialog fills every time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Clearing the flag keeps onSaveInstanceState from recording an open
                        // dialog after it was closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);

                progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling stops only a running task; the dialog is then removed so its
                        // next show goes through onCreateDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater;
        menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item shows as an always visible action when enabled and is removed otherwise.
        if (shareOptionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without refresh the item is removed and refreshMenuItem cleared, so showProgress only
        // records requests.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuinflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup so its result cannot open a dialog for a destroyed activity, and
        // drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as handled; the shuffle items and unmatched items clear it so the superclass also
        // sees them.
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String text = "";
                // With an active service, its now playing text is used unless empty or equal to
                // the no_track placeholder, and the current item's shareable URI is appended after
                // a space. Otherwise the playlist's current item gives the text.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text;

                // Example: nothing active and no current index gives listening_to with the app
                // name.
                if (text.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppTheme.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so the adapter refresh after expansion
                // returns to the same row.
                savePreferences();
                expandPlaylist();
                break;

            // The shuffle items persist the mode without a toast and report unhandled.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the scroll position, state and current track are stored before
        // the activity may be stopped.
        savePreferences();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;

        Runnable runnable;
        // For dialog 2 it fills the five sections; for the progress dialog it starts the lookup
        // for pendingTrackItem.
        if (id == 2) {
            // Each section (artist, album, year, stream statistics, description) has a heading, a
            // line and a text; all three show when the value is non-empty and are set to GONE
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out and the
                        // content has its full height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Live items use MetadataTask unless their URL equals lastBadHtml; assets use
            // AssetTrackInfoTask on a file descriptor; other items use StreamInfoTask. Each task
            // gets a callback object built from this activity and the item.
            final AudioItem audioitem = pendingTrackItem;
            if (audioitem != null) {
                if (audioitem.type.isLive()) {
                    if (isNewHtml(audioitem.uri)) {
                        pendingTrackItem = audioitem;
                        MetadataTask.DownloadListener callback = new Radio183426$15(this, audioitem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        String urls[] = new String[1];
                        urls[0] = audioitem.uri;
                        metadataTask.execute(urls);
                    } else {
                        // A live URL already recorded as bad skips the lookup and shows the item's
                        // own title and description.
                        showTrackInfo(audioitem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioitem;
                    DetailsCallback callback = new Radio183426$16(this, audioitem);
                    if (audioitem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = audioitem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the uri as is.
                            if (folder != null && !"".equals(folder))
                            {
                                StringBuilder pathBuilder = new StringBuilder();
                                pathBuilder.append(folder).append("/").append(assetPath);
                                assetPath = pathBuilder.toString();
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            AssetFileDescriptor descriptors[] = new AssetFileDescriptor[1];
                            descriptors[0] = descriptor;
                            assetTask.execute(descriptors);
                        } catch (IOException exception) {
                            // If the asset cannot be opened the lookup ends, and showTrackInfo is
                            // posted with empty info so the progress dialog still closes and
                            // dialog 2 still opens.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioitem, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        String urls[] = new String[1];
                        urls[0] = audioitem.uri;
                        streamTask.execute(urls);
                    }
                }
            } else
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Without a pending item there is nothing to fetch, so the progress dialog
                        // is removed again.
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int results[]) {
        switch (requestCode) {
            case CAN_SET_RINGTONE:
                if (results.length > 0) {
                    boolean granted = true;
                    if (results[0] != PackageManager.PERMISSION_GRANTED)
                        granted = false;
                    if (granted)
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CAN_SET_NOTIFICATION_SOUND:
                if (results.length > 0) {
                    boolean granted = true;
                    if (results[0] != PackageManager.PERMISSION_GRANTED)
                        granted = false;
                    if (granted)
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CAN_SET_ALARM_SOUND:
                if (results.length > 0) {
                    boolean granted = true;
                    if (results[0] != PackageManager.PERMISSION_GRANTED)
                        granted = false;
                    if (granted)
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending fields are cleared for every request code, including ones passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist triggers an ad refresh on restart.
        if (playlistExpandable)
            AdManager.refresh();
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
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only written while dialog 2 is open; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only once; the START intent carries PLAYER_TYPE 3, the same value this activity
        // writes into audioService.playerType elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, so a repeated onStart cannot register it
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, managerFilter);
        }
        // Covers a service that is already bound, since no connection callback will come.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio183426_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinds even while a bind is still in flight, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        // Cached views are dropped so they are looked up again, and the spinner is cleared along
        // with its request flag.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onUserLeaveHint() {}


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Reacts to AudioService broadcasts only while the service holds our playlist; broadcasts
     * about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isOurPlaylistPlaying()) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; a null or unknown value
                    // makes valueOf throw.
                    switch (PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Blinking stops and the time is forced visible, because blinkTask may
                            // have left it invisible.
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: the play button returns and the time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn after every state change so rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text while the service is stopped
                    // blanks the title instead, unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR, since TRACK_CHANGED is excluded and needs no work; a
                    // null message leaves the title as is.
                    String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }


    /**
     * Installs playlists coming back from Radio183426_PlaylistManager and starts a rebuild when
     * loading fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Computed before the field is replaced: true when the service exists and has no
                // playlist or one equivalent to the old local playlist. Example: a null service
                // gives false, so the new playlist is not handed over directly.
                boolean is_our_playlist_playing = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    is_our_playlist_playing = false;
                }
                // Repeat resets to OFF and shuffle takes the saved order each time a playlist
                // arrives.
                RepeatMode loop_mode = RepeatMode.OFF;
                ShuffleMode shuffle_mode = getPlaybackOrder();

                Playlist managerPlaylist = Radio183426_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = loop_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // syncServicePlaylist may already install the playlist; the direct setPlaylist
                    // below covers a service that was on the old local playlist.
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (is_our_playlist_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isOurPlaylistPlaying()) {
                        PlaybackState playerState = audioService.getState();
                        // A paused service sends no new state broadcast, so blinking is started
                        // here.
                        if (playerState == PlaybackState.Paused &&
                                blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // Starts a rebuild, which shows the spinner until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING error arrives.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // Same installation as for a loaded playlist but without a save, since the
                // expansion request asked the manager to save afterwards.
                boolean is_our_playlist_playing = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    is_our_playlist_playing = false;
                }
                RepeatMode loop_mode = RepeatMode.OFF;
                ShuffleMode shuffle_mode = getPlaybackOrder();

                Playlist managerPlaylist = Radio183426_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = loop_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    if (is_our_playlist_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner ends here whether or not the manager supplied a playlist.
                hideProgress();
            } else if (!PLAYLIST_SAVED_BROADCAST.equals(action) && ERROR_BROADCAST.equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, ending the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results of the ringtone service are received and consumed with no further
            // action.
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }


    /**
     * Reconciles the cache service's entries with the files on disk and with current playback,
     * returning whether anything changed; onPostExecute then redraws the list. It checks for
     * cancellation before each item.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * doInBackground dereferences it at once, so it must be set before execute.
         */
        Radio183426 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean ourPlaylist;
                    AudioItem currentItem;
                    String url;
                    boolean isCurrent;
                    if (activity.playlist.isSameAs(activity.audioService.getPlaylist()))
                        ourPlaylist = true;
                    else
                        ourPlaylist = false;
                    // If the service is not on our playlist, AudioItem.empty() is compared instead
                    // of the service's current item, so no row is treated as playing.
                    if (ourPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count && !isCancelled()) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            url = track.uri;
                            isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded mark is dropped when caching is disabled or the
                                // file is no longer on disk.
                                if (cacheItem.downloaded && (!cacheEnabled || !activity.isFileCached(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto download is on, if
                                // the track is cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the current
                                    // track on our playlist is set to STOPPED.
                                    if (!ourPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service's
                            // state, or PAUSED; a stopped service leaves its mark unchanged.
                            if (ourPlaylist && isCurrent)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                        index++;
                    }
                } else {
                    // Without the audio service only the downloaded marks are reconciled.
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count && !isCancelled()) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded && (!cacheEnabled || !activity.isFileCached(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed;
            // A cancelled task does not redraw; otherwise only a change triggers
            // notifyDataSetChanged.
            if (!isCancelled()) {
                changed = (Boolean)result;
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
