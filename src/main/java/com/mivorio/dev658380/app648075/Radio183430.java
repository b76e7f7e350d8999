/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a
 * now-playing title and a current-time label, all driving a bound AudioService. onCreate either
 * builds the playlist directly from the Radio183430 resource arrays or asks the
 * Radio183430_PlaylistManager service to load or expand it, and the manager answers through
 * PlaylistManagerReceiver broadcasts that feed refreshPlaylistView and restorePlaylistPosition.
 * onStart binds the audio service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so every service call is guarded by a null check on audioService. Playback
 * commands go to the service as start intents, and its state, position and title broadcasts come
 * back through AudioServiceReceiver to update the controls. Context-menu actions set a track as a
 * ringtone, notification or alarm through a write-settings step, then a storage-permission step,
 * or share it or fetch its info into dialogs 2 and 3.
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

public class Radio183430 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
    /**
     * Resolved from AppTheme in onCreate while still -1; the share actions pass it to
     * AppTheme.getAppName for the fallback "listening to" text.
     */
    int themeId = -1;

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * to check this activity with the key "none".
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which is how onStart avoids registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Type code 1, 2 or 3 and list position of a sound request that is waiting on a permission
     * dialog or the system settings screen; -1 in either means nothing is pending, and every
     * outcome path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * These flags start false; onCreateItemContextMenu adds the ringtone, notification and alarm
     * entries only while the matching flag is true, and onContextItemSelected checks the flag
     * again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates the share entry of the item context menu and its handling in group 4.
     */
    private boolean canShare = true;
    /**
     * Read only in onCreateOptionsMenu: when true the share item is pinned to the action bar,
     * otherwise it is removed from the menu.
     */
    private boolean showShareAction = false;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set by applyColors only when it is passed a value other than -1, and painted onto the
     * music_controls layout.
     */
    private int controlsBackgroundColor;

    /**
     * Both are recomputed by applyThemeColors; primaryColor tints the play, pause and stop images
     * and the title and time text.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is true so a bind still in progress is also released,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Taken from the binder in onServiceConnected; it is not cleared on disconnect, only in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * The playlist this screen shows; it can be swapped for the service's own instance when both
     * describe the same list, or for the manager's result after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * The options menu refresh item; null before the menu is built or when refreshPending is false
     * and the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the track resources must be expanded through the playlist manager; it decides
     * whether onStop saves the playlist and onRestart refreshes the ad, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private PlaylistLoader progressDialogHolder;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * True only for a fresh create with no saved state; whichever of refreshPlaylistView and
     * onServiceConnected first sees both a playlist and the service may start track 0 and clears
     * it.
     */
    private boolean initialLoadPending;

    /**
     * Completion path for a track-info fetch: it clears the running task and the pending item so
     * onSaveInstanceState stops saving a fetch in progress, then posts the dialog work to the
     * main-thread handler. showingTrackInfo must be true before showDialog(2), because
     * onPrepareDialog fills the dialog only when it is.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog so a later
                    // request creates a fresh one and runs its fetch again.
                    removeDialog(3);

                    setTrackInfoFields(item, info);

                    // A new result always opens at the top; only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The service instance is read from the reference held by AudioServiceBinder.
                    audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    // Called after audioService is set so the title, time and buttons reflect what
                    // the service is already doing.
                    updatePlaybackUi();
                    // A paused playback of this playlist makes the current-time label blink, the
                    // same as a Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // An idle service with no tracks takes this playlist, with player type 3
                        // as used throughout this class and autoplay off, so connecting never
                        // starts playback by itself.
                        if (currentPlaylist == null || currentPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }

                        // This covers a playlist shown before the service connected. Track 0
                        // starts only if the service is stopped or paused on a different
                        // playlist, and clearing the flag keeps refreshPlaylistView from
                        // starting it again.
                        if (initialLoadPending) {
                            boolean playTrack = playlist.isSameAs(audioService.getPlaylist());
                            // Example: a stopped service starts track 0; a service paused on this
                            // same playlist stays paused.
                            if (audioService.isStopped() ||
                                    (audioService.isPaused() && !playTrack)) {
                                playTrackAt(0);
                            }
                            initialLoadPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the flag is cleared; audioService still refers to the old instance
                    // until onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Once connected, the cache service is told to use this screen's own cache
                    // file.
                    audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.selectFile("Radio183430_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    cacheBound = false;
                    // The loader reference is dropped together with the cache connection.
                    progressDialogHolder = null;
                }
            };

    /**
     * Volatile so a write from another thread is seen by the main thread; saved and restored
     * across recreation and compared by isNewStatusHtml.
     */
    volatile String lastStatusHtml;

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * These fields hold the track-info dialog's state and contents so they survive recreation
     * through the saved-state bundle.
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
     * Item whose info is being fetched; non-null from the moment dialog 3 is requested until the
     * fetch finishes or is cancelled, and saved so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web-url
     * item then gets a space and its uri appended. With no title, the uri alone is used. The
     * result is wrapped in R.string.listening_to unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                // Only items with a shareable uri get the uri appended, and only in the titled
                // branch; an untitled item already shows its uri alone.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // An empty result stays empty so the share paths can substitute the app name instead.
        return nowPlaying.length() == 0 ? nowPlaying : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * separate object, then stores it under PLAYLIST_MODE, the key getPlaylistMode reads first, so
     * the choice also applies to playlists built later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value straight
                // after this returns.
                editor.commit();
            }
        }
        // The options menu passes null so a mode chosen there shows no toast; the indicator
        // buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, and stores its name under
     * REPEAT_MODE; the playlist load paths in this class set RepeatMode.OFF rather than reading
     * that key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Fills the track-info fields that onPrepareDialog(2) shows. With Shoutcast info, the title
     * gets two line separators and the stream's current song, e.g. "Radio X", a blank line, then
     * "Tune", and a five-line block of status, listeners, peak, maximum and bitrate is built;
     * otherwise the title is the item title and the block is empty. Artist, album and year are
     * always cleared, so those dialog rows are hidden.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastInfo info) {
        // Both null and the instance returned by ShoutcastInfo.empty(), compared by reference,
        // count as having no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 shows the offline text and any other value the online text.
            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, info.bitrate);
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
     * Both buttons share one listener, which must tell them apart by its which argument;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each run flips timeCurrentView between visible and invisible; stopBlinking stops the
     * controller and forces the label visible again.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows exactly one of play and pause: pause only when asked to and when the service holds
     * this playlist. Example: show true while the service plays another playlist still leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean active = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty uri; otherwise checks the path the
     * cache service maps the uri to.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null argument is never new; any other value is new unless it equals lastStatusHtml.
     */
    private boolean isNewStatusHtml(String html) {
        return (html != null && !html.equals(lastStatusHtml));
    }

    /**
     * Background pass that reconciles cache entries of the playlist with the disk and with the
     * service's playback, returning a Boolean telling onPostExecute whether the list must be
     * redrawn. The activity field must be set before execute, since doInBackground reads the
     * playlist and both services through it.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio183430 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only the service's current item of this same playlist is treated as current;
                    // otherwise an empty item is compared, which marks nothing as current.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    needUpdate = false;
                    // The loop checks isCancelled on each item, so the cancel from onStop ends the
                    // pass early.
                    for (int i = 0; !isCancelled() && i < count; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded loses that mark when caching is
                                // turned off or its file is gone from disk.
                                if (cacheItem.downloaded && !(cacheEnabled &&
                                        activity.isCachedFileOnDisk(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading, but
                                // only for cacheable tracks that are not live streams.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false,
                                                false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track then gets streaming, playing or paused from the
                            // service; needUpdate is set each time, even if the state did not
                            // change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-on-disk check runs.
                    int count = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; !isCancelled() && i < count; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileOnDisk(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needUpdate = (Boolean) o;
            // A cancelled task leaves the list untouched even if it found changes.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * One Toast is created lazily and reused, so a new message replaces the text shown instead of
     * queueing another toast.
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

    // type 1 = ringtone, 2 = notification sound, 3 = alarm sound; also used as the permission request code
    private void requestRingtonePermission(int type, int position) {
        // The type and position are stored first because the permission dialogs finish
        // asynchronously and onRequestPermissionsResult needs them.
        pendingRingtoneType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(Radio183430.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms it; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio183430.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult receives 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio183430.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio183430.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, the request type maps to a sound type: 1 to 1,
            // 2 to 2 and 3 to 4. Example: an alarm request of type 3 calls setAsSound with 4.
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

                default:
                    break;
            }

            // The request is complete here, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    // soundType 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsSound(int position, int soundType) {
        // External storage must be mounted; otherwise the toast names the sound type through
        // getSoundTypeName, which accepts only 1, 2 and 4.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound, and a ringtone is refused when
                    // hasPhoneService finds no phone radio.
                    if (item.type.isLive()) {
                        Toast.makeText(Radio183430.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(Radio183430.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The chosen item, the playlist folder and the sound type go to
                        // SetRingtoneService, whose result actions are the ones
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(Radio183430.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio183430.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio183430.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio183430.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request, then asks the user to allow system settings changes; confirming
     * opens the system settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen reports no useful result, so canWriteSettings is checked again; if
        // access is now granted, the stored request goes on to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in onContextItemSelected and are mapped to
     * sound types 1, 2 and 4. An empty grantResults array, as from an interrupted request, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, including those passed to super, so the pending request
        // is always dropped.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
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
     * Handles playback broadcasts from the audio service, but only while the service holds this
     * screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
                    // The state extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on null or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing a track shows the pause button, stops any blinking and resets
                        // the seek bar and time to zero before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the "no track" text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so each row's playing indicator follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra feeds both the seek bar progress and
                        // TimeFormatter.format; a missing extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle =
                            intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the "no track" text; a non-empty one is blanked while
                    // the service is stopped, unless "no track" is already showing, matching the
                    // Stopped case above.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists loaded or expanded by Radio183430_PlaylistManager, which hands them over
     * through its static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playTrack is computed before the field is replaced: true when the service has no
                // playlist or the same one as this screen. Example: a service playing another
                // playlist gives false, so the new list is not pushed to it.
                boolean playTrack = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playTrack = !(currentPlaylist != null &&
                            !currentPlaylist.isSameAs(playlist));
                }
                // Loaded playlists always get repeat off and the stored or derived shuffle mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio183430_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    restorePlaylistPosition(playlist);
                    refreshPlaylistView();

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (playTrack) {
                        // audioService is non-null here, since playTrack can only become true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved playlist, so it is asked to expand one from the
                // resource arrays, with the loading indicator shown.
                loadPlaylistFromManager();
            } else if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is sent, because the expand request
                // already asked the manager to save afterwards, and the loading indicator is
                // hidden.
                boolean playTrack = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playTrack = !(currentPlaylist != null &&
                            !currentPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio183430_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    restorePlaylistPosition(playlist);
                    refreshPlaylistView();
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideLoadingIndicator();
            } else if (!"com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValueStr = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
                if (statusValueStr != null) {
                    // The status extra must be an exact PlaylistStatus name, or valueOf throws.
                    PlaylistStatus pErrorStatus = PlaylistStatus.valueOf(statusValueStr);
                    switch (pErrorStatus) {
                        case ERROR_EXPANDING:
                            hideLoadingIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the track position of the playlist the service is already playing.
    private void restorePlaylistPosition(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the isEqualTo check compares the
        // service's list with the new one too. A service list that is not the same playlist
        // returns early without handing the new list to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise that item is looked up in the new list, first as the same
                    // item, then by uri. Example: the current item moved from row 2 to row 4 after
                    // a reload, so indexOf finds 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new list takes over the service's playback state so its rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The view is looked up on first use and again after onStop clears the cached references.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void stopBlinking() {
        // The label is forced visible because a blink may have left it hidden.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Puts both the seek bar and the time label back at zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected final void applyColors(int newControlsBackgroundColor, int toolBarThemeId) {
        // -1 leaves the controls background as it is.
        if (newControlsBackgroundColor != -1) {
            controlsBackgroundColor = newControlsBackgroundColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolBarThemeId);
    }

    private void applyThemeColors(int toolBarThemeId) {
        // -1 means the text color of the toolbar theme attribute is resolved; any other value is
        // used as the color itself. If the attribute does not resolve, the previous primaryColor
        // stays.
        if (toolBarThemeId == -1) {
            int styleToolbar = ThemeUtils.resolveAttr(Radio183430.this, R.attr.toolbar_theme);
            if (styleToolbar != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio183430.this, styleToolbar));
            }
        } else {
            primaryColor = toolBarThemeId;
        }
        accentColor = primaryColor;
        int toolbarStyle = ThemeUtils.resolveAttr(Radio183430.this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            // The accent falls back to primaryColor when the themed context gives no color.
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio183430.this, toolbarStyle), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only sound types 1, 2 and 4 have names; any other value, including request type 3 before it
     * is mapped to 4, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist, with player type 3.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startManualIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startManualIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startManualIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
                    startService(startManualIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getPlaylistMode, not just the local
                // playlist, so it flips whatever mode was last saved.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with no playlist
                // counting as OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // The group id selects the action in onContextItemSelected; the item id is the track position.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty; a null item gets a
        // generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setAsSound makes.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // An item id of -1 is not a track position, so it goes to the base class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // For the three sound groups, write-settings access is needed first; if it is
                    // missing, the settings step runs and the storage step follows in
                    // onActivityResult.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                // A track that yields no text is shared as "listening to" with the
                                // app name.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info is fetched by the preparation of progress dialog 3, which reads
                // pendingTrackInfoItem, so the item must be set before showDialog(3).
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLive();
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track, the third download
                // argument matching the AUTOPLAY extra; without a cache service the same request
                // is sent as an intent to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the chosen row.
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                // Pause and stop in groups 16 and 17 act only when the chosen row is the current
                // track of the playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind seeks to 0 when the row is the one playing and resets its saved cache
                // progress; for any other row only the saved progress is reset, which needs the
                // cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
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
                    break;
                // Deleting a cached track goes to the cache service directly, or as a DELETE
                // intent when it is not available.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups return the base class result without reaching handled = true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Moves the playlist cursor first so the service starts from it, then plays the row the
     * adapter holds at that index. Nothing is started without both an adapter item and a service
     * reference.
     */
    private void playTrackAt(int currentIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(currentIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", currentIndex);
            startService(startIntent);
            // Clearing the cached title view makes updatePlaybackUi re-read the title from the
            // service, since it sets the title only while that reference is null.
            trackTitleView = null;
            // With no live connection, the same start intent is used to bind again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the playlist manager to expand this screen's playlist from the four resource arrays. A
     * skeleton playlist with the asset folder, automatic load mode, current shuffle mode and
     * repeat off is set as the manager's current playlist first, then the EXPAND request is sent;
     * the result comes back as a PLAYLIST_EXPANDED broadcast and the manager saves it afterwards.
     */
    private void loadPlaylistFromManager() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio183430_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio183430/radio_playlist_648075_658380_183430";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();

        Radio183430_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183430_track_files);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183430_track_titles);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183430_track_descriptions);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183430_track_types);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183430_playlist.json");
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showLoadingIndicator();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the
            // RecyclerView keeps its state.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio183430);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                // The scroll position saved by savePlaybackPreferences is restored, starting from
                // row 0 when none was saved.
                int position = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // The first refresh of a fresh create starts track 0 when the service is stopped or
            // paused on another playlist, then clears the flag so onServiceConnected does not
            // start it again.
            if (initialLoadPending && playlist != null && audioService != null) {
                boolean playTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playTrack)) {
                    playTrackAt(0);
                }
                initialLoadPending = false;
            }
        }
    }

    /**
     * The stored name comes first; Enum.valueOf throws if it is not a ShuffleMode name. Without
     * one, the local playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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

    private void savePlaybackPreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            // getPreferences is private to this activity, unlike the shared file the shuffle and
            // repeat modes are stored in; refreshPlaylistView reads listIndex back.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // playbackState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that counts as the same as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it is always
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * indicatorShowing means the loading indicator is still to be shown once the menu exists;
     * refreshPending keeps the refresh item in the menu. Both are kept across recreation.
     */
    private boolean indicatorShowing;
    private boolean refreshPending;

    private void showLoadingIndicator() {
        if (refreshItem != null) {
            // The refresh item's action view is replaced by the progress layout, so the deferred
            // flag is no longer needed.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            indicatorShowing = false;
        } else {
            // The refresh item does not exist yet; show the indicator once the menu is created.
            indicatorShowing = true;
        }
    }

    private void hideLoadingIndicator() {
        if (refreshItem != null) {
            // Clearing the flag as well stops onCreateOptionsMenu from showing the indicator
            // later.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        indicatorShowing = false;
    }

    private void updatePlaybackUi() {
        // Nothing is updated unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The earlier post is removed first so repeated calls do not start several
                    // update loops.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private Toast toast = null;

    /**
     * statusText keeps the title for saved state and for the "no track" comparisons in
     * AudioServiceReceiver.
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

    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private boolean blinkOn = false;

    /**
     * Refreshes the seek bar and time from the service and reposts itself after one second while
     * the service is playing, on the seek bar or else on the time label; once playback stops, the
     * loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The manager saves its static current playlist, so this screen's playlist is set there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.SAVE", null,
                this, Radio183430_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183430_playlist.json");
        Radio183430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rotation of the default display taken in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    protected final boolean isHelperEnabled() {
        return helper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio183430_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            // The controls stub is inflated with the radio controls layout; NO_ID keeps the
            // inflated root's own id.
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(View.NO_ID);
            if (audioControls.inflate() == null) {
                audioControls.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler, since the view is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a dialog on screen both count as pending track info, which
            // turns off the saved-playlist age limit below.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            indicatorShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // A recreated activity does not auto-start a track.
        initialLoadPending = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is requested from the saved file, and
        // any other is built from resources and shown at once; when it is busy, this screen waits
        // for its broadcast and shows the indicator while it expands.
        if (!Radio183430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183430_track_types,
                    R.array.Radio183430_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The saved playlist may be up to a day old, unless track info is being restored.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.LOAD",
                        null, this, Radio183430_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
                        "Radio183430_playlist.json");
                intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio183430/radio_playlist_648075_658380_183430";
                builder = builder.withResources(this, R.array.Radio183430_track_files,
                        R.array.Radio183430_track_titles, R.array.Radio183430_track_descriptions,
                        R.array.Radio183430_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183430_track_types,
                        R.array.Radio183430_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio183430_PlaylistManager.isExpanding(this)) {
                showLoadingIndicator();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding with the START action and player type 3 happens once per start, guarded by both
        // flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers a service that was already bound, since onServiceConnected will not run again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio183430_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding even when only requested releases a bind whose connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Views cached by lazy lookup are dropped, so they are found again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideLoadingIndicator();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so its callback does not act on a destroyed
        // activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        savePlaybackPreferences();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Dialog 2 shows the track info, dialog 3 is the progress dialog while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears the flag so it is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new one and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The fields are shown only while showingTrackInfo is true, the flag showTrackInfo
                // sets before showDialog(2).
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the "track has no title" text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section follows the same pattern: a non-empty value shows its
                        // heading, divider line and text, and an empty one hides all three.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a post, after the
                                // ScrollView has laid out the new text.
                                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // Each preparation of the progress dialog starts a fetch for the pending item,
                // which is how a fetch saved in state resumes after recreation.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams fetch Shoutcast metadata only when isNewStatusHtml is true
                        // for the uri; otherwise the info is shown at once with empty stream data.
                        if (isNewStatusHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask.DownloadListener callback = new Radio183430$15(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        DetailsCallback callback = new Radio183430$16(this, item);
                        // Asset tracks are read through a file descriptor under the playlist
                        // folder, or the default folder with no playlist; other tracks are read by
                        // uri through StreamInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : "Radio183430/radio_playlist_648075_658380_183430";
                                String path = folderName != null && !"".equals(folderName)
                                        ? folderName + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the progress dialog is removed in a post, after this
                    // preparation returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // While the service is active, its now-playing text is shared unless it is the "no
                // track" text, plus the current item's uri when it is shareable, whichever
                // playlist the service is playing.
                if (audioService != null && audioService.isActive()) {
                    String intentString = audioService.getNowPlayingText();
                    if (intentString != null && intentString.length() > 0 &&
                            !intentString.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, intentString);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text falls back to "listening to" with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded again, so
                // refreshPlaylistView can restore it.
                savePlaybackPreferences();
                loadPlaylistFromManager();
                break;
            }
            // The shuffle and repeat menu items change the mode without a toast; the shuffle items
            // report not consumed, so the base class also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                consumed = false;
            }
        }
        // The base class is consulted only when the item was not consumed here.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item is kept only for an expandable playlist; an indicator deferred by
        // showLoadingIndicator is shown now that the item exists.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (indicatorShowing) {
                showLoadingIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu gets the same inflater and menu and decides the
        // result.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so the fetch restarts from onPrepareDialog(3) after
        // recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing, and only when its ScrollView
        // is found; otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The keys mirror those read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", indicatorShowing);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
