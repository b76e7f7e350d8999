package com.mivorio.dev658380.app648075;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of the Playlist it is handed, one MediaPlayer per track. The screens bind
 * to it, hand it their playlist instance and drive it with the control actions below; it reports
 * back with the broadcasts their AudioServiceReceivers listen for. While playing it runs in the
 * foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        NONE, GAINED, LOST
    }

    /** Requests and gives up audio focus for the service; losing it pauses playback. */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;

        AudioFocusHelper(AudioService service) {
            this.service = service;
        }

        /** True when focus of the given AudioManager gain type was granted. */
        boolean request(int focusGain) {
            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange < 0) {
                service.focusState = FocusState.LOST;
                service.pause(false);
            }
        }
    }

    private static final String PREFIX = "com.mivorio.dev658380.app648075.";
    private static final int NOTIFICATION_ID = 1;

    int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NONE;
    AudioFocusHelper audioFocus;
    AudioPlayer player;
    private Playlist playlist;
    /** The item the player holds, which need not be the playlist's current one. */
    private AudioItem currentItem;
    private boolean autoPlay;
    private String notificationText;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getStopAction().equals(action)) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (audioFocus != null) {
            audioFocus.abandon();
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service keeps this very instance; with auto-play on it starts the list's current item. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            start(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** Codes of the playing and paused states: the PlaybackState ordinals. */
    int getPlayingState() {
        return PlaybackState.Playing.ordinal();
    }

    int getPausedState() {
        return PlaybackState.Paused.ordinal();
    }

    public boolean isPlaying() {
        return playbackState.ordinal() == getPlayingState();
    }

    public boolean isPaused() {
        return playbackState.ordinal() == getPausedState();
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the service has a track, preparing, playing or paused. */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Position in milliseconds, -1 when no track is loaded. */
    public int getPosition() {
        if (player != null && (isPlaying() || isPaused())) {
            return player.mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (player != null && (isPlaying() || isPaused()) && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            onPlaybackUpdate(currentItem.uri, 0);
        }
    }

    /** The current track's title, or its address when it has none; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Plays the playlist item at TRACK_INDEX (the list's current item when the extra is missing or
     * not a valid index). The track already loaded is resumed when paused and left alone when
     * playing; any other track is loaded and prepared.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1 && playlist.isValidIndex(0)) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (item == currentItem && player != null && isPaused()) {
            setPlaybackState(PlaybackState.Playing);
            onPlaybackStarted();
        } else if (item != currentItem || player == null || isStopped()) {
            start(item);
        }
    }

    /** Pauses a playing track; a pause asked for (not forced by a focus loss) also gives up focus. */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            setPlaybackState(PlaybackState.Paused);
            if (abandonFocus && audioFocus != null && focusState == FocusState.GAINED) {
                audioFocus.abandon();
                focusState = FocusState.NONE;
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Next track, by the playlist's own advance rules. */
    void skip() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startCurrentOrStop();
        }
    }

    /** Previous track, by the playlist's own rules. */
    void rewind() {
        if (playlist != null) {
            playlist.previous();
            startCurrentOrStop();
        }
    }

    /** Plays the playlist item whose address is the intent's data. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (playlist != null && url != null && playlist.isValidIndex(playlist.indexOfUri(url))) {
            playlist.setCurrentIndex(playlist.indexOfUri(url));
            start(playlist.getCurrentItem());
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
    }

    /** The end of a track moves on by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Sets the state, which the player follows (Playing starts it, Paused pauses it), copies it to
     * the playlist the screens share and broadcasts it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (player != null) {
            if (state == PlaybackState.Playing) {
                player.mediaPlayer.start();
            } else if (state == PlaybackState.Paused) {
                player.mediaPlayer.pause();
            }
        }
        refreshState();
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /** Holds audio focus while playing and gives it up once stopped. */
    void refreshState() {
        if (audioFocus == null) {
            return;
        }
        if (isPlaying()) {
            if (focusState != FocusState.GAINED && audioFocus.request(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.GAINED;
            }
        } else if (isStopped() && focusState == FocusState.GAINED) {
            audioFocus.abandon();
            focusState = FocusState.NONE;
        }
    }

    /** A new track is loaded: its address and now-playing text are broadcast. */
    protected void onUrlChanged(String url) {
        sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    /** The position of the track at url moved (a seek); it is ready again after msUntilReady. */
    protected void onPlaybackUpdate(String url, long msUntilReady) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        sendBroadcast(intent);
    }

    protected void onPlaybackStarted() {
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    protected void onPlaybackPaused() {
        stopForeground(true);
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
    }

    protected void onPlaybackError() {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
        sendBroadcast(intent);
    }

    void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    void startForegroundNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("playback",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.audio_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.getNotification());
    }

    private void startCurrentOrStop() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            start(item);
        } else {
            stop();
        }
    }

    /** Loads the item into a new MediaPlayer and prepares it; onPrepared starts it. */
    private void start(AudioItem item) {
        releasePlayer();
        currentItem = item;
        onUrlChanged(item.uri);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new AudioPlayer(mediaPlayer, !item.type.isLive());
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The track can't be played: stopped first, so the screens keep the error text shown. */
    private void fail() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackError();
        onPlaybackStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
