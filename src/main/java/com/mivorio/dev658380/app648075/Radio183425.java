/*
 * Plays a fixed list of audio tracks through a bound AudioService, shows them in a RecyclerView,
 * and offers play, pause, stop, previous, next, shuffle and repeat controls. In onCreate the
 * playlist is either built at once from resource arrays or requested from
 * Radio183425_PlaylistManager. The manager hands its result back through a static slot plus a
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcast, and a not-loaded reply
 * triggers an expand request. onStart binds the audio service and registers three receivers, and
 * onStop undoes both, so receivers are only live between those calls. When the service holds the
 * same playlist, its object replaces currentPlaylist so the track index and playback state stay in
 * step. Long-press menu actions that set a ringtone, notification or alarm sound go through a
 * write-settings check and then a storage permission request, with the pending type and position
 * carried across the dialogs and results.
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
import android.text.format.DateUtils;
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

public class Radio183425 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isHelperEnabled asks it about this activity using
     * the key "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from AppTheme. The share
     * actions use it to fetch the app name for their fallback text.
     */
    int themeId = -1;
    /**
     * Playlist index of the track waiting on a permission outcome, or -1 when nothing is pending.
     * It is always set and cleared together with pendingType: on cancel, on refusal and after the
     * sound has been requested.
     */
    private int pendingPosition = -1;

    /**
     * One of the REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_* codes (1, 2 or 3) while a sound
     * request is in progress, otherwise -1.
     */
    private int pendingType = -1;

    /**
     * Layout of the track info dialog, inflated once in onCreateDialog. onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Set only by cacheConnection. When it is null, the download and delete menu actions fall back
     * to startService intents, and the other cache actions are skipped.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private PlaylistLoader cacheRequest;

    /**
     * Set when playbackConnection connects and cleared only in onDestroy. Nearly every control
     * checks it for null before use, because the binding is asynchronous.
     */
    private AudioService audioService;

    /**
     * serviceBinding is set before bindService is called, so onStart will not bind twice while a
     * connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is created and registered in onStart, and unregistered and nulled in onStop,
     * so null means it is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Looked up lazily in the Stopped branch and cleared in onStop. progressRunnable and the
     * POSITION_CHANGED handler update only the time text while it is null.
     */
    private SeekBar seekBar;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. onServiceConnected and the playlist receivers can swap in
     * another instance, so other code must not keep its own reference to it.
     */
    private Playlist currentPlaylist;

    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyThemeColors
     * recomputes it, and this start value survives only when that method gets -1 and the toolbar
     * theme attribute resolves to 0.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from the toolbar theme's text color, with primaryColor as the fallback.
     */
    private int secondaryColor = -536870913;
    /**
     * Background of the music_controls layout; only applyColors sets it, and only when it is given
     * a color other than -1.
     */
    private int controlsColor;

    /**
     * Derives the tint colors and applies them to the playback icons and text views. Each view is
     * looked up by id and skipped when the inflated controls layout lacks it.
     */
    private void applyThemeColors(int color) {


        // -1 means no explicit color: the primary color is the text color of the toolbar
        // theme. If the theme gives none, the previous primary color is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(backgroundColor);
            }
        } else {
            primaryColor = color;

        }
        // Starts equal to primaryColor, so it still has a value when the activity theme defines no
        // toolbar theme.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            // The second argument is the fallback, used when the themed context yields no text
            // color.
            secondaryColor = ThemeUtils.getTextColor(backgroundColor, primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A first argument of -1 leaves the controls background unchanged. The second argument is not
     * used as a background here: it becomes the tint color, and -1 there means "take the toolbar
     * text color".
     */
    @Override
    protected final void applyColors(int theColor, int backgroundColor) {
        if (theColor != -1) {
            controlsColor = theColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }

        }

        applyThemeColors(backgroundColor);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It gates saving
     * the playlist file in onStop and refreshing the ad in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Builds an empty playlist with folder, modes and activity class set, parks it in the
     * manager's static slot, then sends EXPAND with the ids of the four resource arrays. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and both paths hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183425_PlaylistManager.class);
        String playlistPath = "Radio183425/" + "radio_playlist_648075_658380_183425";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = playlistPath;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getName();

        Playlist playlist = expander.build();
        // This must happen before startService, because the manager reads the playlist from this
        // static slot rather than from the intent.
        Radio183425_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183425_track_files);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183425_track_titles);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183425_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183425_track_types);

        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183425_playlist.json");

        // Asks the manager to write Radio183425_playlist.json once expansion finishes, so the next
        // LOAD can find it.
        expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // If the options menu is not built yet, this only sets startProgressWhenReady, and the
        // spinner appears once onCreateOptionsMenu runs.
        showRefreshProgress();

    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * restores the saved scroll row and, once per fresh launch, may start playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity serves as context, context-menu callback and item-click listener for
            // the adapter.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio183425);

            RecyclerView rv = recyclerView;
            rv.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter a = (PlaylistAdapter) adapter;
            if (a != null) {
                a.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // This is the row stored by savePreferences; it is 0 on a first run.
            int pos = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // autoPlayPending is true only when the activity started without saved state, and it is
        // cleared after one check so later refreshes never restart playback. A stopped service
        // plays track 0. A service paused on a different playlist switches to this one. A service
        // playing, or paused on this same list, is left alone. With the service still unbound, the
        // flag stays set for onServiceConnected.
        if (autoPlayPending && currentPlaylist != null && audioService != null) {
            boolean sameAsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!sameAsCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    private boolean autoPlayPending;

    /**
     * The lookup goes in this order: the name stored in the shared AudioActivity preferences, then
     * currentPlaylist, then the service, then SEQUENTIAL. Enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Writes the mode into both the local playlist and the service's playlist, which may be the
     * same object, and persists it under PLAYLIST_MODE with a synchronous commit. A null or empty
     * message shows no toast, as the options menu calls do.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newShuffleMode;
        }
        Playlist playlistFromService = null;
        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = newShuffleMode;

        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Applies the mode through the service's setter and directly on the local playlist, then
     * stores it under REPEAT_MODE. The playlist receivers still reset repeatMode to OFF on every
     * load.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newRepeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            android.content.SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, and that is stored as 0. The playback state and current index are
     * saved only when a playlist exists. Runs from onPause and before a manual refresh, so
     * refreshList can scroll back to the same row.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                android.content.SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }

        }

    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button is shown only when the argument is true and the service is playing this
     * playlist, and exactly one of the two buttons is visible. For example, true while the service
     * plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlayOrPause) {
        boolean showingPause = false;
        if (isPlayOrPause && isPlayingCurrentPlaylist()) {
            showingPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False while the service is unbound, so every caller treats "not connected" the same as
     * "playing something else".
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Acts only when the service holds this playlist. The title is rewritten only while trackTitle
     * is null, and onStop and playTrack null it to force a refresh. A position of -1 shows 0:00.
     * While playing, any pending tick is removed before a new one is posted one second later, so
     * only one progress chain runs at a time.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.isActive()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (this.timeCurrent != null) {
                        this.timeCurrent.removeCallbacks(progressRunnable);
                        this.timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * statusText keeps the text, so it survives recreation and so the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers can compare against it.
     */
    private void setTrackTitle(String trackTitleText) {
        statusText = trackTitleText;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(trackTitleText);
        }
    }

    private Toast toast = null;

    /**
     * Reuses a single Toast, so a quick series of messages replaces the one on screen instead of
     * queueing behind it.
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
     * Replaces the refresh item with an indeterminate progress view. Without a menu item yet, the
     * request is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;

        }
    }

    /**
     * Clears the deferral as well, so a menu built later will not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * On connect it stores the service, updates the now-playing views, and starts the blink when
     * the service is paused on this playlist. It then reconciles playlists. If the service holds a
     * non-empty list that is the same as ours, the service's instance is adopted. If it holds
     * none, or an empty one, ours is handed over. A different non-empty list is left untouched.
     * Pending autoplay follows the same rules as in refreshList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet when the service connects first; the null
                        // check covers that.
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayPending) {
                    boolean sameAsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service and selects the Radio183425_cache.dat file; on
     * disconnect it drops the flag and any pending cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("Radio183425_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Binds the audio service with a START intent carrying the player type. It then registers
     * receivers for service state, ringtone results and playlist manager results, each only if
     * absent, so a second onStart cannot register twice. The closing updateNowPlaying does nothing
     * until the service has connected.
     */
    @Override
    protected void onStart() {

        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();

    }

    /**
     * Runs one background pass over the playlist and brings each track's cache record in line with
     * the file on disk and with playback. The radio field must be set before execute. A downloaded
     * record whose file is missing, or any downloaded record while caching is disabled, is marked
     * not downloaded. With auto download on, a queued cacheable non-live track starts downloading.
     * PLAYING or STREAMING on any track other than the current one becomes STOPPED. The current
     * track takes STREAMING, PLAYING or PAUSED from the service. The result says whether anything
     * changed.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Radio183425 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean atLeastOneChange = false;
            if (radio.currentPlaylist != null && radio.cacheService != null) {
                boolean cacheClean = CacheSettings.isCacheEnabled();
                boolean queuedDL = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, isCurrentTrack never decides an outcome,
                    // because both of its uses are also conditioned on isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked once per track, so cancel(true) from onStop ends the loop
                        // between tracks.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (radio.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    // With cacheClean false, cachedFileExists stays false, so
                                    // every downloaded record is reset, even when its file exists.
                                    if (cacheClean && radio.isFileCached(trackUri)) {
                                        cachedFileExists = true;
                                    }
                                    if (!cachedFileExists) {
                                        radio.cacheService.setDownloaded(trackUri, false);
                                        atLeastOneChange = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (queuedDL && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        radio.cacheService.download(track.uri, false, false);

                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        radio.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        atLeastOneChange = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        atLeastOneChange = true;
                                    } else {
                                        radio.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        atLeastOneChange = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    atLeastOneChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked;
                    // playback states are not touched.
                    int trackCount = radio.currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (radio.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    if (cacheClean && radio.isFileCached(trackUri)) {
                                        cachedFileExists = true;
                                    }
                                    if (!cachedFileExists) {
                                        radio.cacheService.setDownloaded(trackUri, false);
                                        atLeastOneChange = true;
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (radio.currentPlaylist != null) {
                if (radio.cacheService != null) {

                }
            }
            return new Boolean(atLeastOneChange);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw after a cancel. Otherwise a single change invalidates the whole
            // list, since the task does not record which rows changed.
            if (!this.isCancelled()) {
                if (result) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Cancelled and cleared in onStop, so no pass outlives the visible activity.
     */
    private Radio183425.CacheStateTask cacheStateTask;

    /**
     * The file path comes from the cache service. The method returns false when the service is
     * unbound or the uri is null or empty.
     */
    private boolean isFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters all three receivers, and nulls trackTitle and
     * seekBar so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (this.playlistExpandable && !Radio183425_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Unbinding also when only serviceBinding is set releases a bind that was requested but
        // has not connected yet.
        if (this.serviceBound || this.serviceBinding) {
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
        trackTitle = null;
        seekBar = null;
        hideRefreshProgress();

    }

    /**
     * Passes the playlist through the manager's static slot, just as expandPlaylist does, and then
     * sends SAVE with the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.SAVE", null, this, Radio183425_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183425_playlist.json");
        Radio183425_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);

    }

    /**
     * Cached title view. Null means it is looked up again, and in updateNowPlaying it also means
     * the title is rewritten.
     */
    private TextView trackTitle;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * dispatched by comparing the action string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    /**
     * These flags gate both the context menu entries and their handlers. Setting a sound is off by
     * default and sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item stays in the options menu, where it is forced to always show.
     */
    private boolean shareInMenu = false;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The item id is the row position, so onContextItemSelected gets the row back from getItemId.
     * The group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position yields an empty menu. A null item gets the generic title and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone is offered only on devices that isPhone treats as having a phone
                // radio.
                if (ringtoneAllowed && isPhone()) {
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

    }

    /**
     * Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". A url
     * track adds a space and its uri. With no title only the uri is used, or an empty string. The
     * result, unless empty, is passed through the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String artistAlbumYear = "";
        if (item != null) {
            artistAlbumYear = item.title;
            if (artistAlbumYear != null && artistAlbumYear.length() > 0) {
                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotYear = false;
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                if (artistText != null && artistText.length() > 0) {
                    gotArtist = true;
                }
                if (albumText != null && albumText.length() > 0) {
                    gotAlbum = true;
                }
                if (yearText != null && yearText.length() > 0) {
                    gotYear = true;
                }
                if (gotArtist || gotAlbum || gotYear) {
                    artistAlbumYear += " (";
                    if (gotArtist) {
                        artistAlbumYear += artistText;
                        if (gotAlbum) {
                            artistAlbumYear += ", " + albumText;
                        }
                        if (gotYear) {
                            artistAlbumYear += ", " + yearText;
                        }
                    } else if (gotAlbum) {
                        artistAlbumYear += albumText;
                        if (gotYear) {
                            artistAlbumYear += ", " + yearText;
                        }
                    } else if (gotYear) {
                        artistAlbumYear += yearText;
                    }

                    artistAlbumYear += ")";
                }
                // The uri is appended only when hasShareableUri holds; it is separated by a space
                // only when text already precedes it.
                boolean isUrl = item.hasShareableUri();
                if (isUrl) {
                    if (artistAlbumYear.length() > 0) {
                        artistAlbumYear += " ";
                    }
                    artistAlbumYear += item.uri;
                }

            } else {
                // Without a title, the uri is used whether or not it is shareable.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    artistAlbumYear = item.uri;
                } else {
                    artistAlbumYear = "";
                }

            }

        }
        // Empty input stays empty, so callers can detect it and substitute the app-name text.
        return artistAlbumYear.length() == 0 ? artistAlbumYear : getString(R.string.listening_to, artistAlbumYear);

    }

    /**
     * Unknown groups go to super at once. The groups handled here are: 1 to 3 start the permission
     * flow; 4 shares; 6 opens track info; 11 downloads and plays; 12 downloads only; 13 cancels a
     * download; 14 and 15 play; 16 pauses; 17 stops; 18 rewinds; 19 removes from the cache. A
     * handled group reports true even when a flag or null check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneAllowed) {
                        // Write-settings access comes first, and onActivityResult moves on to the
                        // storage step. Below Android M, canWriteSettings is always true, so this
                        // goes straight to the storage request.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        } else {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        }
                    }

                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM, position);
                        } else {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                    }
                    break;
                }
                case 4: {
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (currentPlaylist != null) {
                            AudioItem track = this.currentPlaylist.getItem(position);
                            if (track != null) {
                                // An empty listening text falls back to the listening_to format
                                // with the app name, so the shared text is never empty.
                                String sharedText = getListeningText(track);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                case 6: {
                    //item details
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            track.type.isLive();
                            // onPrepareDialog reads this field to know what to look up, and
                            // onSaveInstanceState keeps it across recreation.
                            gettingTrackInfo = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLive()) {
                                if (cacheService != null) {
                                    // Case 11 passes true where case 12 passes false, matching the
                                    // AUTOPLAY value each sends when the cache service is not
                                    // bound.
                                    cacheService.download(track.uri, false, true);
                                } else {
                                    // With the cache service unbound, the request is sent as a
                                    // DOWNLOAD intent carrying the uri and the autoplay choice.
                                    Intent queueIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                    queueIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                                    startService(queueIntent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, false);
                                } else {
                                    Intent queueIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                    queueIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                                    startService(queueIntent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem track = currentPlaylist.getItem(position);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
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
                case 16: {
                    if (this.audioService != null) {
                        if (currentPlaylist != null) {
                            // Pause acts only on the row that is the current track of the playlist
                            // the service holds; for other rows it does nothing.
                            boolean isCurrentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null) {
                        if (currentPlaylist != null) {
                            boolean isCurrentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    boolean dataChanged = false;
                    if (this.audioService != null) {
                        if (currentPlaylist != null) {
                            boolean isCurrentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // The current track is rewound in the player and its stored
                                // progress reset to 0. For other rows only the stored progress is
                                // reset, which needs a bound cache service. The list is redrawn
                                // only when something changed.
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(currentPlaylist.getUri(position), 0);
                                }
                                dataChanged = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(currentPlaylist.getUri(position), 0);
                                    dataChanged = true;
                                }
                            }

                            if (dataChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // remove from cache
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);

                            } else {
                                // With the cache service unbound, removal is sent as a DELETE
                                // intent carrying the uri.
                                Intent queueIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", track.uri);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        // Reached for handled groups and for a position of -1, which skips the switch entirely.
        return handled || super.onContextItemSelected(item);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list equals currentPlaylist, reselection is skipped.
                // Otherwise, a list that is not the same playlist makes the method return without
                // calling setPlaylist, so the service keeps what it is playing.
                if (!serviceList.isEqualTo(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    int selectIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise the item is searched in the new list, first as an item
                    // and then by uri. For example, if the service reports index 4 but its playing
                    // track sits at index 2 of the reloaded list, indexOf yields 2.
                    if (selectIndex == -1 || !AudioItem.areSame(serviceList.getItem(selectIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            selectIndex = playlist.indexOf(current);
                            if (selectIndex == -1) {
                                selectIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            selectIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(selectIndex)) {
                        playlist.setCurrentIndex(selectIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * LOADED adopts the manager's playlist, resets repeat to OFF, applies the stored shuffle mode,
     * syncs it to the service, redraws, and writes the file back. NOT_LOADED falls through to a
     * full expand. EXPANDED does the same adoption without the save and then hides the spinner.
     * ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean continuePlayback = false;
                if (audioService != null) {
                    // Computed before currentPlaylist is replaced, so it compares the service
                    // against the old list. It is true when the service has no playlist or the
                    // same one.
                    continuePlayback = true;
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist != null && !existingPlaylist.isSameAs(currentPlaylist)) {
                        continuePlayback = false;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlist = Radio183425_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    // The loaded list is saved again at once, with the modes applied above.
                    savePlaylistFile();
                    if (continuePlayback) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the blink when the newly adopted list is the one the service holds
                    // in the paused state.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }

                }

            } else if ("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean continuePlayback = false;
                if (audioService != null) {
                    continuePlayback = true;
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist != null && !existingPlaylist.isSameAs(currentPlaylist)) {
                        continuePlayback = false;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlist = Radio183425_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    if (continuePlayback) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                }
                hideRefreshProgress();

            } else if ("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }

                }

            }
        }

    }

    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time flashes
     * while paused. Callers that stop it set the view VISIBLE afterwards, because a stop can come
     * while it is hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;

            }
        }
    });

    /**
     * Used to post dialog removal so it runs after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick reads the service position, updates the seek bar and time text, and posts itself
     * again one second later while the service is playing. It posts on the seek bar when that
     * exists, otherwise on the time view. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run progressRunnable after one second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));

                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A STATE_CHANGED
     * broadcast always ends with a full list redraw, so row indicators follow the new state. Its
     * STATE extra must name an AudioService.PlaybackState constant, because valueOf rejects any
     * other string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrent = isPlayingCurrentPlaylist();
            if (isCurrent) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE",
                            0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button ahead of actual playback and resets
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Show pause button, hide play button
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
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

                            // show play button, hide pause button
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clears the title after a stop, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setTrackTitle("");

                            }

                            break;
                        case Playing:
                            // updateNowPlaying also restarts the once-per-second progress tick.
                            updateNowPlaying();

                            // Show pause button, hide play button
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        // Paused leaves the position where it is and starts the blink in its
                        // place.
                        case Paused:
                            // show play button, hide pause button
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra(
                                "com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlaying = intent
                            .getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no_track string. A non-empty text is
                    // blanked when the service is stopped and the title is not no_track. For
                    // example, a late title update after stop does not bring the old title back.
                    if (nowPlaying == null || nowPlaying.length() == 0) {

                        nowPlaying = getString(R.string.no_track);
                    } else {

                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText
                                        .equals(getString(R.string.no_track))) {
                            nowPlaying = "";

                        }
                    }
                    setTrackTitle(nowPlaying);

                } else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title slot, where they stay until the next title
                    // update.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }

                }
            }

        }
    }

    /**
     * Looks up the time view lazily, because onCreate never caches it and the controls may be
     * missing.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private TextView timeCurrent;

    /**
     * Hook called by the base activity to set the layout, before onCreate looks up the controls
     * stub.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.check(this, "none");
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);

        }
    }

    /**
     * The playlist index is always moved. Playback starts only when the adapter yields an item and
     * the service is bound: the playlist is handed over and a play intent with TRACK_INDEX is
     * sent. The method then binds if the connection was lost, or else refreshes the views.
     * recyclerView must already exist.
     */
    private void playTrack(int position) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (pa != null) {
            item = (AudioItem) pa.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Nulling the cached view makes updateNowPlaying rewrite the title for the new
                // track.
                trackTitle = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();

                }
            }

        }

    }

    /**
     * Last title text shown; it is saved as StatusText and restored into the title view in
     * onCreate.
     */
    private String statusText;

    private boolean blinkOn = false;

    /**
     * Inflates the radio controls into their stub and wires the buttons, then sets up the list and
     * restores dialog and refresh state. It then picks the playlist source: if the manager is
     * idle, it either sends LOAD for an expandable playlist or builds the list from the resource
     * arrays; if the manager is busy, it waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Radio183425_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id from its own root
            // instead of taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppTheme.getThemeId(this);
        }

        boolean keepLoadBlocked = false;
        if (savedInstanceState != null) {
            // restore stuff from savedInstanceState
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog, or a lookup still pending, makes the LOAD request below pass a
            // max age of 0 instead of DateUtils.DAY_IN_MILLIS (86,400,000 ms).
            keepLoadBlocked = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                keepLoadBlocked = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");

        }

        // Autoplay is armed only for a fresh launch, never after recreation.
        autoPlayPending = savedInstanceState == null;

        if (!Radio183425_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183425_track_types, R.array.Radio183425_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !this.showingTrackInfo && !keepLoadBlocked ? DateUtils.DAY_IN_MILLIS : 0;
                Intent loadIntent = new Intent("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.LOAD", null, this, Radio183425_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183425_playlist.json");
                loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);

            } else {
                // create playlist from static arrays
                String playlistPath = "Radio183425/" + "radio_playlist_648075_658380_183425";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = playlistPath;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio183425_track_files,
                        R.array.Radio183425_track_titles, R.array.Radio183425_track_descriptions,
                        R.array.Radio183425_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = getClass().getName();

                currentPlaylist = resourceExpander.build();
                // The service is not bound yet at this point, so refreshList keeps autoPlayPending
                // set, and onServiceConnected makes the play decision.
                refreshList();

            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183425_track_types, R.array.Radio183425_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio183425_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the tint follow the toolbar theme's text color.
        applyThemeColors(-1);

    }

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    private ImageButton stopButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go through the service only when it plays this playlist;
     * otherwise they just move the local selection and redraw. The shuffle and repeat indicators
     * cycle through the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        // getCurrentIndex is passed as is, including the -1 that other code checks
                        // for.
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE",
                            3);
                    this.startService(i);

                }
            } else if (id == R.id.pause) {
                // Pause track
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap switches it back to
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Without a
                // playlist it counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }

            }

        }
    }

    /**
     * Below Android M no runtime write-settings grant exists, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and the outcome arrives in onActivityResult with REQUEST_CODE_APP.
     * Cancel, dismissal or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingType = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                                startActivityForResult(intent, REQUEST_CODE_APP);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;

                    }
                });


    }

    /**
     * 50 is kept apart from the codes 1 to 3. Those codes serve both as pendingType values and as
     * permission request codes, and they line up with context menu groups 1 to 3.
     */
    private static final int REQUEST_CODE_APP = 50;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_APP) {
            // The setting is checked again, because the user may return from the settings screen
            // without granting it. On success the stored type and position continue into the
            // storage step.
            if (canWriteSettings()) {
                if (this.pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                this.pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending request again, because onRequestPermissionsResult reads the position from
     * the fields. If storage access is granted, the sound is set at once and the request cleared.
     * Otherwise either a rationale dialog appears first or the system request goes out directly.
     */
    private void requestStoragePermission(int requestCode, final int position) {
        this.pendingType = requestCode;
        this.pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pendingType field is read rather than the
                                        // requestCode parameter, because this listener runs later,
                                        // after the dialog closes.
                                        ActivityCompat.requestPermissions(Radio183425.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;

                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingType = -1;
            pendingPosition = -1;
        }

    }

    /**
     * The position comes from pendingPosition, not from the callback. The pending fields are
     * cleared for every request code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        pendingPosition = -1;

        return;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back and
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface
            .OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live tracks are refused, and a
     * ringtone is refused on devices without a phone radio. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type, and it reports back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {

                AudioItem track = null;
                if (currentPlaylist.isValidIndex(position)) {
                    track = currentPlaylist.getItem(position);
                }
                if (track != null) {
                    // Start the service.
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {

                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", track);
                            setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException(
                        "Invalid type: "
                                + soundType);
        }
        return name;
    }

    /**
     * Saves the list position and playback state on every pause, and clears the retain flag that
     * onRetainCustomNonConfigurationInstance set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.retainingInstance = false;


    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved across
     * recreation and blocks the one-day max age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Cancelling the progress dialog cancels the running lookup and removes the dialog.
     * removeDialog makes the next showDialog build a fresh dialog, so onPrepareDialog starts a new
     * lookup. The info dialog inflates its view once and keeps it in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    /**
     * For the info dialog, each optional field shows its heading, divider and text only when the
     * field is non-empty, and the title falls back to track_has_no_title. For the progress dialog,
     * preparing it starts the lookup, so each showDialog of DIALOG_GETTING_TRACK_INFO begins
     * exactly one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the newly set text has been laid
                                // out; scrolling straight away could be clamped to the old height.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLive()) {
                        // Live tracks get a MetadataTask only when isNewHtml accepts the uri;
                        // otherwise the info dialog opens at once with empty metadata.
                        if (isNewHtml(gettingTrackInfo.uri)) {

                            final AudioItem item = gettingTrackInfo;
                            gettingTrackInfo = item;
                            MetadataTask.DownloadListener listener = new Radio183425$15(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = gettingTrackInfo;
                        gettingTrackInfo = item;
                        DetailsCallback listener = new Radio183425$16(this, item);

                        // Asset tracks are read from a file descriptor under the playlist folder;
                        // other tracks are read from their uri by StreamInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : "Radio183425/radio_playlist_648075_658380_183425";
                                // For example, folder "F" and uri "a.mp3" give "F/a.mp3"; a null
                                // or empty folder leaves just "a.mp3".
                                String ofn = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(ofn)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the dialog removed through the handler, outside this prepare
                                // callback.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }

                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});

                        }

                    }

                } else {
                    // With no track to look up, the dialog is removed through a posted runnable
                    // rather than inside the prepare callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                }
                break;
            }

        }
    }

    /**
     * Clears the lookup state and then, on the handler's thread, closes the progress dialog and
     * fills the info fields before showing the info dialog. Artist, album and year are always
     * cleared here; only the title, the stats text and the description come from the item and
     * result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference against ShoutcastInfo.empty(), so only that exact
                    // shared instance counts as "no metadata".
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // For example, title "Radio X" with song "Y" gives "Radio X", two line
                            // separators, then "Y".
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts and bitrate follow, one formatted line each.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate);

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

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * True when the uri differs from lastBad7Html or when that field is null; a null uri always
     * gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            if (lastBad7Html != null) {
                newHtml = !html.equals(lastBad7Html);
            } else {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * Track waiting for a lookup. It is non-null from the menu action until the lookup finishes or
     * is cancelled, and it is saved as a Parcelable across recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * The lookup currently running; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the description; it is captured in onSaveInstanceState and applied by the
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile, so a write made on another thread is visible to the main-thread reads in
     * isNewHtml.
     */
    volatile String lastBad7Html;

    /**
     * Share stays only when shareInMenu is set, and then always shows as an action. Refresh stays
     * only when needRefreshAction is set, and a spinner requested earlier is applied now that the
     * item exists. Inflation and the result go through the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem share = null;
        if (shareInMenu) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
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

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text and appends a shareable uri; it falls back to
     * the selected track, then to the app name. The shuffle items leave handled false, so super
     * also sees them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTrackInfo = audioService.getNowPlayingText();
                    if (currentTrackInfo != null && currentTrackInfo.length() > 0 && !currentTrackInfo.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, currentTrackInfo);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null) {
                        boolean isUrl = currentItem.hasShareableUri();
                        if (isUrl) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += currentItem.uri;

                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    sharedText = getListeningText(this.currentPlaylist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                handled = true;

                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Stores the scroll row first, so refreshList can restore it once the expanded
                // list arrives.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed only for expandable playlists.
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

    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live dialog view only
     * while the info dialog is showing; otherwise nothing is written, and onCreate reads it back
     * as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onUserLeaveHint() {
    }

}
