/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop
 * and track choices to a bound AudioService, and redraws its controls from the service's
 * broadcasts. The playlist comes from the Radio183785_PlaylistManager service, which loads a saved
 * JSON file or expands the resource arrays and replies with broadcasts, or it is built in place
 * when the list is not expandable. On a fresh launch, whichever arrives second, the service
 * connection or the list, may start track 0, guarded by needsPlaylistSync. Context menu entries
 * fetch track info into managed dialogs, share text, drive cache downloads, or set a track as a
 * system sound after a write-settings then storage permission chain. Receivers and the service
 * binding are made in onStart and released in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * Listens to its own three control buttons, to context-menu creation for playlist rows and to row
 * clicks; the adapter built in updateList receives this activity for all three roles.
 */
public class Radio183785 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
    //region Static fields
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean firstRun = true;
    //endregion

    //region Instance fields
    private int controlsColor;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it; the service receiver compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;

    //region Services
    private AudioService audioService;
    /**
     * Each receiver field is null when not registered: onStart registers only when null and onStop
     * unregisters and nulls, so start and stop calls stay balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until cacheConnection connects; the download and delete menu actions then fall back to
     * sending intents that start AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Any running sync task is cancelled and dropped in onStop so it does not refresh rows of a
     * stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    //endregion

    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Looked up lazily where needed and cleared in onStop, so a fresh lookup happens after the
     * screen restarts.
     */
    private SeekBar seekBar;

    //region Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //endregion

    //region Context menu and share options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = false;
    //endregion

    //region Track Info
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and re-applied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog; any null or empty one hides its heading, divider and
     * text row there.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and after
     * recreation it keeps the saved playlist from expiring.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched; saved as a Parcelable so the progress dialog can restart
     * the fetch after recreation, and cleared when results are shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI that isNewHtml treats as already seen, so a live stream with this URI skips the
     * metadata download; volatile makes a write on one thread visible to readers on another.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable; selects loading through the manager instead of building in
     * place, and also gates saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; cleared after the first autoplay check in
     * updateList or onServiceConnected.
     */
    private boolean needsPlaylistSync;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    //endregion

    //region Playlist
    private Playlist currentPlaylist;
    private PlaylistLoader playlistLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    //endregion

    //region Options Menu
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then shows it, and it survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshActionNeeded;
    //endregion

    //region Storage access permission requests
    private int pendingType = -1, pendingItemId = -1;
    //endregion

    //region Theme
    int theme = -1;
    /**
     * Starting value only; applyThemeColors replaces both colours during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    //endregion

    //region Player Mode
    private PlayerType playerMode = PlayerType.STREAM;
    //endregion

    private int lastRotation = -1;

    //region Saved Instance State keys
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    String trackInfoDescription;
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    //endregion

    //endregion

    @Override
    protected final void applyColors(int primary, int secondary) {
        if (primary != -1) {
            controlsColor = primary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position))) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneAllowed) && (hasPhoneRadio())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by ensureWriteSettings; on return, a
        // granted permission continues to the storage check with the remembered operation, while a
        // refusal forgets it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingItemId != -1)) {
                    ensureWriteStorage(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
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
        // Dispatches the control buttons by view id; play, pause and stop only act once the
        // service is bound, since their intents are addressed to the service's own class.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the service resolves
                    // TRACK_INDEX against this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int firstTrack = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", firstTrack);
                    playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this screen's list, the service moves to the
                // previous track; otherwise only the local cursor moves and the rows redraw to
                // mark the new current item.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so one tap always toggles between
                // the two and persists the choice.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the mode
                // counts as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode mode = (currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
                case 1:
                    if (ringtoneAllowed) {
                        // Two-step permission chain: on API 23 and above the write-settings
                        // permission is asked first, and its result path continues into the
                        // storage permission step.
                        if (canWriteSettings()) {
                            ensureWriteStorage(1, trackIndex);
                        } else {
                            ensureWriteSettings(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureWriteStorage(2, trackIndex);
                        } else {
                            ensureWriteSettings(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureWriteStorage(3, trackIndex);
                        } else {
                            ensureWriteSettings(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // When the item gives no text (no title and no URI), the share
                                // falls back to listening_to with the app name.
                                String stringToShare = buildNowPlayingText(selectedItem);
                                if (stringToShare.length() == 0) {
                                    stringToShare = getString(R.string.listening_to, AppTheme.getAppName(this, theme));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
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
                    handled = true;
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            // Only stores the item and opens the progress dialog; the fetch itself
                            // starts in onPrepareDialog, which also lets a recreated dialog
                            // restart it.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        // Groups 11 and 12 differ only in the autoplay choice (true for 11, false
                        // for 12); live items and items that are not cacheable are skipped, and
                        // without a bound cache service the request goes by intent instead.
                        if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(trackIndex);
                    handled = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    handled = true;
                    break;
                case 16:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        // Pausing acts only on the row that is the current track of the list the
                        // service is playing; other rows do nothing.
                        boolean isCurrent = (currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrent(trackIndex));
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean isCurrent = (currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrent(trackIndex));
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewind: for the service's current track this seeks the player to 0 and
                    // resets the cached progress; for any other row only the cached progress is
                    // reset, and that needs the cache service.
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean updateList = false;
                        boolean isCurrent = (currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrent(trackIndex));
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes straight to the bound cache service, or otherwise
                                // by a DELETE intent that starts the service.
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    // Unknown groups, and items carrying NO_POSITION, are left to the base class.
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the title at the top of the screen
        setActivityTitle(R.string.Radio183785_activity_title);

        // Inflate the media controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up the music control buttons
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

        // Create and set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //region Restore saved state
        if (theme == -1) {
            theme = AppTheme.getThemeId(this);
        }
        boolean showingTrackInfo = false;
        // A saved pending info item means a fetch was running, so track info counts as showing;
        // that widens the saved playlist's allowed age below.
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Restores the status line before any broadcast arrives, and keeps statusText in
                // step with the view.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh start autoplays; a recreated screen leaves the service as it is.
        needsPlaylistSync = (savedInstanceState == null);
        // If the manager is idle, an expandable list is requested by LOAD and arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand; a non-expandable
        // list is built right here.
        if (!Radio183785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183785_track_types, R.array.Radio183785_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Load the playlist from file.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (pendingTrackInfoItem != null)) {
                    // Track info was restored, so accept a saved playlist of any age.
                    maxAge = 0L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.LOAD", null, this, Radio183785_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183785_playlist.json");
                loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable lists come straight from the resource arrays, with repeat off and
                // the stored shuffle mode, so the adapter can be filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio183785/radio_playlist_648075_658380_183785";
                expander = expander.withResources(this, R.array.Radio183785_track_files, R.array.Radio183785_track_titles,
                        R.array.Radio183785_track_descriptions, R.array.Radio183785_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = this.getClass().getName();
                currentPlaylist = expander.build();
                updateList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; only a fresh
            // start recomputes the flags, and a running expand shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183785_track_types, R.array.Radio183785_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio183785_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        //endregion

        // Use music volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Prepare ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The cast assumes WINDOW_SERVICE returns a WindowManager, which it does for an activity
        // context.
        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            lastRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColors take its colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Ids of the two managed dialogs; DIALOG_GETTING_TRACK_INFO is a progress dialog whose
     * preparation starts the fetch, and DIALOG_TRACK_INFO displays the results.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the managed dialog so it is not restored
                // again after a configuration change.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made while refreshItem was still null.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String stringToShare = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        stringToShare = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (stringToShare.length() > 0) {
                            stringToShare += " ";
                        }
                        stringToShare += audioItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    stringToShare = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                // Empty text, for example when nothing is playing and no track is current, is
                // replaced by listening_to with the app name.
                if (stringToShare.length() == 0) {
                    stringToShare = getString(R.string.listening_to, AppTheme.getAppName(this, theme));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand so updateList can restore it when
                // the new list arrives.
                saveListState();
                startPlaylistExpand();
                handled = true;
                break;
            // Returns false so the base class also sees the shuffle choice after the mode is
            // stored.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string rather than a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, shoutcast and description sections follows one
                // rule: a non-empty value shows its heading, divider and text; null or empty hides
                // all three with GONE so no gap is left.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; the
                            // description needs its final height before the saved offset can take
                            // effect.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to fetch info: live streams read stream metadata unless the URI equals
            // lastBadHtml, items in assets are read from a file descriptor, and other items are
            // read from their URL; each result returns through showTrackInfo.
            final String htmlPage;
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live stream
                if (item.type.isLive()) {
                    // A URI already marked in lastBadHtml skips the download and shows the dialog
                    // with empty stream info, which hides the shoutcast section.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.DownloadListener listener = new Radio183785$15(this, item);
                        MetadataTask metadataFetchTask = new MetadataTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    DetailsCallback listener = new Radio183785$16(this, item);

                    if (item.isAsset()) {
                        // The item is stored in assets, so execute a task to fetch the metadata.
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor assetFd;
                            String filename = item.uri;
                            // Asset path is folder + "/" + uri unless the folder is null or empty;
                            // example: folder "F" and uri "a.mp3" open "F/a.mp3". Without a
                            // playlist the fixed radio folder is used.
                            String path = (currentPlaylist != null) ? currentPlaylist.folder : "Radio183785/radio_playlist_648075_658380_183785";
                            if ((path != null) && (!("".equals(path)))) {
                                filename = path + "/" + filename;
                            }
                            assetFd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ex) {
                            // If the asset can't be opened, the fetch state is cleared and the
                            // info dialog still appears with just title and description (null
                            // info).
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // execute on UI thread
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // The item is on the internet. Read its tags from the URL.
                        StreamInfoTask htmlInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = htmlInfoTask;
                        htmlPage = item.uri;
                        htmlInfoTask.execute(new String[]{htmlPage});
                    }
                }
            } else {
                // unexpected state
                if (handler != null) {
                    // execute on UI thread
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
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
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is written only while the dialog shows and its view exists; otherwise
        // the key is absent and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service is connected and playing this list; onServiceConnected
        // calls it again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Radio183785_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ((serviceBound) || (serviceBindRequested)) {
            // Unbinds whenever a bind was requested, even before it connected, and clears both
            // flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping the cached title view makes updateControls, which sets the title only while
        // this is null, refresh the title from the service after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; neither branch changes
     * any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list is adopted with repeat off
     * and the stored shuffle mode, a failed load starts an expand, and an expand error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service follows the new list
                // only if it had no list or was playing the one this screen showed.
                boolean syncService = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(currentPlaylist))));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist playlist = Radio183785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    // The loaded list is written back so the file holds the modes just applied.
                    savePlaylistToFile();
                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // A paused service still on this list gets the blinking time display at once.
                    if ((audioService != null) && (isCurrentPlaylistActive())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(currentPlaylist))));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist playlist = Radio183785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    // No save here, since the expand request already asks the manager to save
                    // afterwards.
                    updateList();
                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Background pass that reconciles cache records for every playlist item with the files on disk
     * and with the service's playback; it returns true when any record changed, and onPostExecute
     * then redraws the rows. It reads all state through the radio field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio183785 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean syncProgress = false;
            if ((radio.currentPlaylist != null) && (radio.audioCacheService != null)) {
                // When caching is disabled no file is checked, so fileExists stays false and every
                // record marked downloaded is reset to not downloaded.
                boolean syncDelete = CacheSettings.isCacheEnabled();
                boolean syncDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylistActive = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so no item matches
                    // as the current track.
                    AudioItem currentItem = (isCurrentPlaylistActive) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = radio.currentPlaylist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if ((syncDelete) && (radio.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File file = new File(radio.audioCacheService.getPath(uri));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        syncProgress = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when auto-download is on and the
                                // item is cacheable and not live.
                                if ((syncDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Restart queued item
                                    if ((item.isCacheable()) && (!item.type.isLive())) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentPlaylistActive) || (!isCurrentTrack)) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncProgress = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it was.
                            if ((isCurrentPlaylistActive) && (isCurrentTrack)) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        syncProgress = true;
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        syncProgress = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncProgress = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded files are checked; playback states are
                    // left alone.
                    int numItems = radio.currentPlaylist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if ((syncDelete) && (radio.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File file = new File(radio.audioCacheService.getPath(uri));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        syncProgress = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(syncProgress);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Results of a cancelled task are ignored; only a pass that changed records redraws
            // the list.
            boolean syncProgress = (Boolean) result;
            if ((!isCancelled()) && (syncProgress)) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays a different list, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ours = isCurrentPlaylistActive();
            if (ours) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or names no PlaybackState.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Playing stops the blink and leaves the time visible; Paused starts
                        // blinking it instead.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the seek bar and time to zero and blanks the title,
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is shown both on the bar, when present, and as formatted
                    // time text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; example: a stopped service with statusText "Song"
                    // receiving "Song" blanks the title instead of showing it again.
                    String titleText = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    if ((titleText != null) && (titleText.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            titleText = "";
                        }
                    } else {
                        titleText = getString(R.string.no_track);
                    }
                    setTrackTitle(titleText);
                } else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a missing message leaves the title
                    // as it is.
                    String errorString = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    /**
     * On connection the service comes from the binder's reference; the screen then reconciles
     * lists: a service already holding a non-empty list like ours gives us its instance, while an
     * empty or missing one receives ours.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            if ((audioService != null) && (isCurrentPlaylistActive())) {
                switch (audioService.getState()) {
                    case Paused:
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && (oldPlaylist.size() != 0)) {
                    if (currentPlaylist.isSameAs(oldPlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state in the rows, so the adapter is given the same object.
                        currentPlaylist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (needsPlaylistSync) {
                    boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // First-launch autoplay: track 0 starts when the service is stopped, or when
                    // it is paused on a different list.
                    if ((audioService.isStopped()) || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    needsPlaylistSync = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once bound, the cache service is pointed at this screen's own cache file.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("Radio183785_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException, so callers must pass one of these.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
     * shareable URI is then appended after a space. With no title, the URI alone is used. The
     * result, unless empty, is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String stringToShare = "";
        if ((item != null) && ((item.title != null) && (item.title.length() > 0))) {
            stringToShare = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // Empty strings are turned into null so a blank field adds no separator, keeping "Song
            // (A, 1999)" from becoming "Song (A, , 1999)".
            if ((artist == null) || (artist.length() == 0)) {
                artist = null;
            }
            if ((album == null) || (album.length() == 0)) {
                album = null;
            }
            if ((year == null) || (year.length() == 0)) {
                year = null;
            }
            if ((artist != null) || (album != null) || (year != null)) {
                stringToShare += " (";
                if (artist != null) {
                    stringToShare += artist;
                    if (album != null) {
                        stringToShare += ", " + album;
                    }
                    if (year != null) {
                        stringToShare += ", " + year;
                    }
                } else if (album != null) {
                    stringToShare += album;
                    if (year != null) {
                        stringToShare += ", " + year;
                    }
                } else if (year != null) {
                    stringToShare += year;
                }
                stringToShare += ")";
            }
            if (item.hasShareableUri()) {
                if (stringToShare.length() > 0) {
                    stringToShare += " ";
                }
                stringToShare += item.uri;
            }
        } else if ((item != null) && ((item.uri != null) && (item.uri.length() > 0))) {
            stringToShare = item.uri;
        }
        return stringToShare.length() == 0 ? stringToShare : getString(R.string.listening_to, stringToShare);
    }

    /**
     * May be called from a fetch callback off the UI thread, so the fetch state is cleared at once
     * and the dialog work is posted to the handler; without a handler nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo information) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // execute on UI thread
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or the shared empty info shows just the item title and an empty
                    // shoutcast section, which onPrepareDialog hides.
                    if ((information == null) || (information == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = java.lang.System.getProperty("line.separator");
                        if (information.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after a blank
                            // line; example: "Station" and "Song" give "Station", an empty line,
                            // then "Song".
                            trackInfoTitle = item.title + newline + newline + information.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusString;
                        // Any non-zero status counts as online.
                        if (information.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(statusString).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, information
                                .currentListeners, information.uniqueListeners))
                                .append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, information.peakListeners))
                                .append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, information.maxListeners))
                                .append(newline);
                        sb.append(getString(R.string.metadata_bitrate, information.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked so their sections hide; only title,
                    // shoutcast and description can show.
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
        }
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml; any other URI is new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Hands newPlaylist to the service while keeping its place: if the service plays another list
     * it is left alone; otherwise the old index is kept when it still points at the service's
     * current item, else the item is searched in the new list by item, then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // Example: the service's item sat at index 3 but the new list has it at 5, so
                    // indexOf returns 5; an invalid result leaves the new list's index unchanged.
                    if ((oldTrackIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Sets the mode on both the shown list and the service's list, then persists it under
     * PLAYLIST_MODE, where getPlaylistShuffleMode reads it first; null or empty text suppresses
     * the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String notification) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }
        Playlist oldPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = newMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * Persists under REPEAT_MODE, but the playlist handlers and builders in this class always
     * start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * One toast is reused so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the text even when the view is absent, so it still reaches the saved state.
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
     * With secondary == -1 the primary colour becomes the toolbar theme's text colour, left
     * unchanged if no toolbar theme resolves; the play, pause and stop icons and the title and
     * time text are tinted with it.
     */
    private void applyThemeColors(int secondary) {
        if (secondary == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = secondary;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Acts only while the service plays this list; a position of -1 shows "0:00", and a playing
     * service restarts the one-second updater after removing any pending copy so only one runs.
     */
    private void updateControls() {
        if ((audioService != null) && (isCurrentPlaylistActive())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Playing shows pause and hides play, otherwise the reverse; playing is ignored unless the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = (show) && (isCurrentPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips the time text between visible and invisible; the BlinkController decides when
     * runs happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so posts to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the position once a second: it reschedules itself only while the service plays, on
     * the seek bar when present or else on the time view; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time view is found on first use and cached.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * serviceBound is set by onServiceConnected; serviceBindRequested marks a bind in flight, and
     * both are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Moves the playlist cursor even when nothing can play; playback starts only when the adapter
     * has an item at that index and the service is connected, and the title view is dropped so
     * updateControls refreshes the title.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // Binding again here covers a service that was unbound; if already bound the controls
            // update right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The manager is given a playlist built from folder and modes only, and the intent carries the
     * resource array ids and file name; the expanded list comes back as PLAYLIST_EXPANDED and is
     * saved to the file.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio183785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio183785/radio_playlist_648075_658380_183785";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = this.getClass().getName();
        Radio183785_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183785_track_files);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183785_track_titles);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183785_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183785_track_types);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183785_playlist.json");
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time, later only swaps its list, then restores the saved
     * scroll row; if the service is already connected the first-launch autoplay check runs here
     * rather than in onServiceConnected.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio183785);
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((needsPlaylistSync) && (currentPlaylist != null) && (audioService != null)) {
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(0);
                    }
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service is playing the same list.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * A stored mode wins, then the shown list's, then the service's, else SEQUENTIAL; a stored
     * name that no longer matches a mode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.SAVE", null, this, Radio183785_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183785_playlist.json");
        Radio183785_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Without a menu item yet the request is only remembered, for onCreateOptionsMenu to apply.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Below API 23 settings may be written without asking, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the operation, then asks; OK opens the system write-settings screen for this app
     * with request code 50, and any other answer or a cancel forgets it.
     */
    private void ensureWriteSettings(int operationType, int itemId) {
        pendingType = operationType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * When storage access is already granted the sound is set at once and the pending pair is
     * cleared; otherwise the operation type doubles as the permission request code, read back in
     * onRequestPermissionsResult.
     */
    private void ensureWriteStorage(int operationType, int itemId) {
        pendingType = operationType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingType as the request code since the listener
                                        // runs later; it still holds operationType unless another
                                        // request replaced it.
                                        ActivityCompat.requestPermissions(
                                                Radio183785.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operationType);

                // result is returned to
                // onRequestPermissionsResult() callback.
            }
        } else {
            switch (operationType) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs mounted external storage and a valid index; live streams are refused, and ringtones
     * also need a phone radio. Otherwise SetRingtoneService gets the item, its folder and the
     * sound type.
     */
    private void setAsSound(int itemIndex, int type) {
        boolean allow = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            allow = true;
        }

        if (allow) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = (currentPlaylist.isValidIndex(itemIndex))
                        ? currentPlaylist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasPhoneRadio()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
}
