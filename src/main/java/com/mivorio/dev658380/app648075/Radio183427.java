/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService through intents, and follows the service's state, position, text and error
 * broadcasts to update the title, time, buttons and blinking pause display. The playlist is either
 * built straight from resource arrays or loaded and expanded by Radio183427_PlaylistManager, whose
 * broadcasts install it, sync it with the service's playlist and save it. Long-pressing a row
 * offers track info, sharing, and setting a ringtone, notification or alarm sound after the
 * write-settings and storage permission steps. Track info is fetched by an async task behind
 * progress dialog 3 and shown in dialog 2, and its fields, the refresh state and the title survive
 * restarts through the saved bundle.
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
 * The activity is its own click listener and both PlaylistAdapter callbacks, which is why
 * refreshList passes this three times when it creates the adapter.
 */
public class Radio183427 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so one helper is shared by every instance; isHelperEnabled asks it to check this
     * activity with the key "none".
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

    /**
     * Not assigned in this class. It is passed to AppTheme.getAppName to build the generic
     * "listening to" text when a share has nothing more specific.
     */
    int sourceIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as StatusText and restored in onCreate; the Stopped and now-playing handlers compare
     * it with the no_track string.
     */
    String statusText;

    // View attributes reused from the activity theme.
    private int layoutColor;
    /**
     * Tint for the play, pause and stop icons and color for the title and time text;
     * applyThemeColors overwrites it from an explicit color or the toolbar theme.
     */
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Control and text views are looked up lazily; onStop nulls trackTitleView and seekBar so the
     * next use calls findViewById again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Set in onCreate and used by several methods without a null check, so they rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; null until the menu is built or when the refresh item
     * was removed. Its action view is swapped for a spinner while a playlist expansion runs.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it
     * once refreshItem is found. Saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; set whenever the playlist can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown by the list. It may be replaced by the service's own instance when both
     * describe the same list, so index and state changes are then shared.
     */
    private Playlist playlist;
    /**
     * True only after a launch without a saved bundle. The first of onServiceConnected or
     * refreshList that sees both a playlist and the service may start track 0, then clears it.
     */
    private boolean firstStart;
    /**
     * Whether the track resources describe a playlist that Radio183427_PlaylistManager loads or
     * expands; it decides the load path in onCreate, saving in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private static boolean firstRun = true;

    // Configuration options.
    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled, these flags decide which context-menu items onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them; showShareAction decides whether the
     * share item stays in the options menu.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = false;

    /**
     * One toast is reused so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the looper of the thread that built it; track-info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    // Ringtone request waiting for a permission result.
    private int pendingType = -1;
    /**
     * With pendingType, holds a ringtone request across the permission dialog, the settings screen
     * and the permission result; -1 in either means nothing is pending.
     */
    private int pendingTrack = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set when audioConnection connects and cleared in onDestroy; disconnecting only clears
     * serviceBound. Binding is asynchronous, so code checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Each use in this class checks for null and either skips
     * the action or sends an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the view
     * while the dialog shows, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what dialog 2 displays. They are filled by fillTrackInfo or the details
     * callbacks before showDialog(2) and are saved in the bundle so a restored dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value marks a fetch in progress: it is saved as
     * GettingTrackInfo and makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the metadata listener on error and compared with an item uri in isNotLastBadUrl;
     * volatile so a write made on one thread is seen by reads on another. Saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show its content; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read at the end of onCreate.
     */
    int lastRotation = -1;

    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart and playTrack don't bind twice; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connect, updates the display, restarts blinking if this playlist is paused, and
     * reconciles the activity's playlist with the service's one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused service keeps the time display blinking after a rebind or restart.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSameAs ours, its instance
            // is adopted so both sides share index and state; if it holds nothing, ours is handed
            // over; a different non-empty playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Starts track 0 only when the service is stopped, or paused on another playlist.
                // Because && binds tighter than ||, a service paused on this same playlist is left
                // for the user to resume.
                if (firstStart) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                    firstStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Applies the mode to the activity's playlist and to the service's active one, then stores its
     * name under PLAYLIST_MODE in the shared AudioActivity preferences, which currentShuffleMode
     * reads first. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences sessionPrefs = getSharedPreferences(
                "com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sessionPrefs != null) {
            SharedPreferences.Editor editor = sessionPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist and stores its name under
     * REPEAT_MODE; nothing in this class reads that key back, and playlists built or loaded here
     * start with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sessionPrefs = getSharedPreferences(
                "com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sessionPrefs != null) {
            SharedPreferences.Editor editor = sessionPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * On connect, the cache service is pointed at the Radio183427_cache.dat file; disconnecting
     * clears cacheBound and pendingTask but keeps cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("Radio183427_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // BlinkController decides when this runs; each run shows the time if blinkVisible is set,
        // hides it otherwise, then flips the flag, so consecutive runs alternate. Nothing happens
        // before the time view is found.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * path for that uri exists.
     */
    private boolean isCachedFileExisting(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Refreshes the seek bar and time text from the service position, and reposts itself every
     * 1000 ms while the service is playing, so the loop stops on its own once playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when one exists, otherwise through
                        // the time view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Relies on setTimeText having found the time view.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use; if the layout lacks it, the text is dropped.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view lookup so the text survives even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * May be called from the metadata listener, so the dialog work is posted to handler. Task and
     * item are cleared first, ending the fetch state saved in the bundle, and dialog 3 is removed
     * before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * With a real result the title gets the current song after a blank line, e.g. "Station" and
     * song "Hits" give "Station", an empty line, then "Hits". A null or empty() result gives only
     * the item title and no stats. Artist, album and year are always blank here.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
        // Compared by reference, so only the instance returned by empty() counts as no result.
        if (result != null && result != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            // An empty song title leaves the title as the item title alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline from a non-zero status, then current and unique
            // listeners, peak, max and bitrate. Example: status 1, listeners 5 and 3, peak 9, max
            // 50, bitrate 128 fill those formats in that order.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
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
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null url or one equal to lastBadHtml; onPrepareDialog uses this to skip a fetch
     * and show empty info at once.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request first, because the rationale dialog and the permission result arrive
     * later and read pendingType and pendingTrack. The type, 1 to 3, doubles as the permission
     * request code. A check result other than 0 (PERMISSION_GRANTED) means not granted.
     */
    private void checkStoragePermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button asks for the permission, using pendingType as
                        // request code; any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio183427.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No rationale needed, so the request goes out directly;
                // onRequestPermissionsResult finishes with the stored track.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Already granted: menu types 1, 2, 3 map to ringtone kinds 1, 2, 4 (ringtone,
            // notification, alarm in getTypeName), then the request is cleared.
            switch (type) {
                case 1:
                    saveRingtone(pendingTrack, 1);
                    break;
                case 2:
                    saveRingtone(pendingTrack, 2);
                    break;
                case 3:
                    saveRingtone(pendingTrack, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping what the service plays. If the service's
     * playlist differs from the activity's one and isn't the same list as newPlaylist, nothing is
     * handed over. If it is the same list, the current index is carried over and the service's
     * playback state copied. Without an active service playlist newPlaylist is handed over
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // Both callers pass the activity's playlist after replacing it, so this compares
                // the service's playlist with newPlaylist itself.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 4 no longer holds its current item; that item
                    // is looked up in newPlaylist, first as an item and then by uri, and the index
                    // found there, say 2, becomes newPlaylist's current index. An index is applied
                    // only when isValidIndex accepts it.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the reused toast just gets new text.
     */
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
    }

    /**
     * For API 23+ without write-settings access: stores the request and, on OK, opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks up
     * to continue with the storage check.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, a non-live item,
     * and telephony when type is 1 (ringtone); each failure shows its own long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void saveRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // getTypeName throws for types other than 1, 2 and 4, so callers pass only
                        // those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index, takes the track from the adapter at the same position,
     * and asks the service to play that index. Nothing starts while the service isn't connected or
     * the adapter has no item there.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the view makes updateNowPlaying set the title again, since it only sets it
            // when trackTitleView is null.
            trackTitleView = null;
            // If the connection dropped, rebinding with the play intent brings a new
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps the ringtone kind to its display name; menu type 3 arrives here as 4, and 3 itself
     * throws.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds a playlist shell with folder, modes and activity class, without calling
     * withResources, gives it to the manager through the static setCurrentPlaylist, and asks the
     * manager to expand it from the four resource arrays and save it to Radio183427_playlist.json.
     * The result arrives as PLAYLIST_EXPANDED; the spinner shows until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio183427_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio183427/radio_playlist_648075_658380_183427";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        Radio183427_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio183427_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio183427_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio183427_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio183427_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183427_playlist.json");
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the listIndex
     * saved by savePreferences, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio183427));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Same first-start rule as onServiceConnected; whichever of the two first has both
            // playlist and service starts track 0.
            if (firstStart && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
                firstStart = false;
            }
        }
    }

    /**
     * The time view is forced visible so stopping mid-blink doesn't leave it hidden. Skipped while
     * the view isn't found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets both seek bar and time text to the start.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Below API 23 apps need no runtime grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
     * which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view restores the normal refresh icon; any deferred request is dropped.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 as background keeps the current layout color; the foreground goes to applyThemeColors,
     * where -1 means the toolbar theme color.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            layoutColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Play, pause and stop are sent as intents to the service class; previous and next go to the
     * service only while it plays this playlist, otherwise they just move the local playlist index
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over again so play starts from this list at its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist it starts from OFF,
                // so ONE_TRACK is set on the service only.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Create the list menu that appears when the user long-clicks a list item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. Groups used here: 6 info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in saveRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle context menu item selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id is the list position set in onCreateItemContextMenu; -1 goes to the superclass.
        int position = item.getItemId();
        boolean handled;
        // Every handled group returns true; unknown groups return the superclass result directly.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first ensure write-settings access, then the storage permission,
                // and finally call saveRingtone; each step may pause for a dialog or screen.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares a description of the long-pressed item, or the generic listening line
                // when describeTrack returns an empty string.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppTheme.getAppName(this, sourceIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only marks the item and opens progress dialog 3; onPrepareDialog starts the
                // matching fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 differ only in the boolean passed as the last download argument
                // and as the AUTOPLAY extra; both skip items that aren't cacheable or are live.
                // Without the bound cache service the request goes to AudioCacheService as an
                // intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(position);
                    break;
                }
                case 15: {
                    playTrack(position);
                    break;
                }
                // Pause and stop (groups 16, 17) act only when the service plays this playlist and
                // the row is its current item.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Restarting the current item seeks to 0 and resets its cached progress; any other
                // item only has its cached progress reset, which needs the cache service. The list
                // is redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly or through an AudioCacheService intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when the service's playlist isSameAs the activity's one; most broadcast handling and
     * the button updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the controls, wires the buttons and list, restores track-info and menu state from a
     * saved bundle, then picks the playlist source: the manager's load when the resources describe
     * an expandable playlist, or a playlist built directly from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setActivityTitle(R.string.Radio183427_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // If inflation yields nothing the stub is hidden.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Each button is looked up only if not cached and gets this activity as click
            // listener; a missing button is skipped.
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

        // No null check: the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was shown or being fetched before the restart.
        boolean trackInfoPending;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Pending when an item was being fetched or the info dialog was showing; used below to
            // pick the load's maximum age.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // setTrackTitle puts the restored text back in the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only a fresh launch may auto-start track 0.
        firstStart = (bundle == null);

        // When the manager isn't already loading, an expandable playlist is loaded by the manager
        // from Radio183427_playlist.json.
        if (!Radio183427_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio183427_track_types, R.array.Radio183427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. With track info showing or pending the age passed is 0,
                // otherwise one day.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.action.LOAD",
                        null, this, Radio183427_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183427_playlist.json");
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Non-expandable: the playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio183427/radio_playlist_648075_658380_183427";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio183427_track_files,
                        R.array.Radio183427_track_titles, R.array.Radio183427_track_descriptions,
                        R.array.Radio183427_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // A load is already running, for example across a restart: flags are recomputed only
            // without a saved bundle, and the spinner is restored if expanding.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio183427_track_types, R.array.Radio183427_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restore the progress indicator.
            if (Radio183427_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Tints the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1, themeColor becomes the toolbar theme's text color, or stays as it was when the
        // theme attribute resolves to 0.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        // tintColor starts as themeColor and is replaced by the toolbar text color, with
        // themeColor as fallback, when the attribute resolves.
        tintColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN replaces the icon's colors with themeColor while keeping its shape.
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called once per id until removeDialog discards the dialog. Dialog 2 keeps its inflated view
     * in trackInfoView for onPrepareDialog; dialog 3 is an indeterminate progress dialog whose
     * cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Closing the dialog stops it being restored after a restart.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling clears task and item so nothing is saved as pending, and
                        // removes the dialog so the next fetch gets a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Cancels a running fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item stays only with showShareAction set; the refresh item stays only when
     * needRefreshAction is set, and then a deferred spinner request is applied.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Add/remove the action menu items based on the configuration options.
        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for the repeat items without a playlist,
        // so those also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // No lookup is done; this item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the list is replaced by the expanded playlist.
            case R.id.refresh: {
                savePreferences();
                startPlaylistExpand();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // While the service is active, the message uses its now-playing text plus a shareable
            // uri. Otherwise it describes the selected track. Failing both, a generic line uses
            // the title from AppTheme.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            // A space separates the now-playing line from the uri; with no text
                            // the uri stands alone.
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, sourceIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The ad is refreshed only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Saves scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the stored strings into the views; for dialog 3 it starts the fetch
     * that ends by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream stats and description sections each hide heading,
                // rule line and text together when their string is null or empty; fillTrackInfo
                // leaves artist, album and year blank, so those three stay hidden for live items.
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is restored only when the description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            // A live item starts a metadata task unless its uri matches lastBadHtml, in which case
            // info is shown at once from empty(). Other items use the asset task for packaged
            // files and the stream task otherwise, both reporting through Radio183427$16.
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (isNotLastBadUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Radio183427$15 listener = new Radio183427$15(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    Radio183427$16 callback = new Radio183427$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            // Packaged files sit under the playlist folder, or the default folder
                            // without a playlist. Example: folder "A" and uri "b.mp3" open
                            // "A/b.mp3"; a null or empty folder opens the uri alone.
                            String folder = this.playlist != null ? this.playlist.folder : "Radio183427/radio_playlist_648075_658380_183427";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the file can't be opened the fetch state is cleared and
                            // Radio183427$17 shows the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio183427$17(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // No item to fetch: Radio183427$18 closes the dialog and reports the failure.
                handler.post(new Radio183427$18(this));
            }
        }
    }

    /**
     * Saves track-info and menu state for onCreate. GettingTrackInfo is written only for a running
     * fetch, so a missing key restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view and saved only while the dialog shows; otherwise
        // onCreate reads the default 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 comes back from the write-settings screen. If access is now granted and a request
     * is pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    checkStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // The superclass still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the default play mode, binds to AudioService once, registers the three receivers, then
     * refreshes the now-playing display; onStop undoes the binding and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is skipped while a bind is outstanding or already connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 3 matches the value this class assigns to audioService.playerType.
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio183427_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when either flag is set, so a bind whose connection hasn't arrived yet is also
        // released.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart, and the spinner is
        // hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The manager receives the playlist through the static setCurrentPlaylist, set before the
     * service is started, and writes it to Radio183427_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.action.SAVE", null,
                this, Radio183427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183427_playlist.json");
        Radio183427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Order of preference: the PLAYLIST_MODE preference, the activity's playlist, the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = getSharedPreferences(
                "com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws for a stored name that matches no constant and never returns null,
        // so mode is null here only when nothing was stored.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Save the scroll position and the playback state of the playlist.
     */
    private void savePreferences() {
        // Stores the first fully visible row as listIndex, 0 when none is fully visible, plus the
        // playlist's playback state name and current index; refreshList reads listIndex back.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Title "T" with artist "A", no album and year "Y" gives "T (A, Y)". A shareable uri follows
     * after a space, and without a title the uri alone is used. A non-empty result is wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                // Examples: title "T" with album "B" and year "Y" gives "T (B, Y)"; title with
                // only a year gives "T (Y)"; title with none of the three stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // Without a title the uri is used whether or not it is shareable.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // An empty result stays empty so callers can fall back to the generic listening line.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * Update the current song, the time counter and the play/pause buttons.
     */
    private void updateNowPlaying() {
        // Does nothing unless the service plays this playlist. The title is set only when
        // trackTitleView is null, which is the case before the first lookup, after onStop and
        // after playTrack.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps only one progressUpdater loop scheduled.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow isPlaying whether or not the service is active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Show either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service plays this playlist and is playing; when both views
        // exist, exactly one of play and pause is visible.
        boolean play = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist. State changes set title,
     * buttons, blinking and progress and redraw the list; position, text and error broadcasts
     * update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for
                    // anything else, including null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is cleared unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // The list is redrawn after every state broadcast so row states follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped any other text is
                    // blanked unless the title already reads no_track. Example: stopped with title
                    // "Song" and new text "Next" gives "".
                    String text = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    String notice = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (notice != null) {
                        setTrackTitle(notice);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists the manager loaded or expanded, falls back to expanding when nothing was
     * loaded, and hides the spinner after expansion or an ERROR_EXPANDING error; PLAYLIST_SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // syncService is decided before playlist is replaced, so it compares the service with
            // the old playlist: it stays true only when the service exists and has no playlist or
            // the same one.
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio183427_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat is reset to OFF and shuffle taken from currentShuffleMode for each
                    // installed playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back right away.
                    savePlaylist();
                    if (syncService) {
                        // syncService being true implies audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Radio183427_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no expanded playlist was returned.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Update the cache state of the list items based on the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute; doInBackground dereferences it without a check and reads the
         * activity's fields from the background thread.
         */
        Radio183427 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean changed;
            // Returns true when any cache state was changed; without a playlist or cache service
            // nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean mine = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows compare against
                    // AudioItem.empty(), and every PLAYING or STREAMING row is reset since !mine
                    // holds.
                    AudioItem nowPlaying = mine ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is disabled or the
                                // cached file is gone.
                                if (cacheItem.downloaded && !(downloadingEnabled && activity.isCachedFileExisting(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState downloadState = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live item is
                                // downloaded again; otherwise a PLAYING or STREAMING row that
                                // isn't the service's current item of this playlist becomes
                                // STOPPED.
                                if (autoDownloadEnabled && downloadState == CacheItem.CacheState.QUEUED) {
                                    // Restart a pending download.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING
                                        || downloadState == CacheItem.CacheState.STREAMING) && (!mine || !current)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this playlist gets STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change otherwise.
                            if (mine && current) {
                                if (activity.audioService.isPlaying()) {
                                    // Playback over the network is marked STREAMING; other
                                    // playback is marked PLAYING.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(downloadingEnabled && activity.isCachedFileExisting(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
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
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when a state changed and the task wasn't cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission and map to ringtone kinds 1, 2 and 4
     * as there. An empty grantResults, as for an interrupted request, counts as denied. The
     * pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

}
