/*
 * Turns incoming intent actions into the play, pause, skip, stop and rewind operations inherited
 * from AudioService, under soundboard-specific action strings. Replaying a sound that is already
 * playing first seeks it back to the start. Once the media player is prepared, playback is marked
 * playing, the notification is labelled and the service moves to the foreground. The other
 * playback callbacks do nothing.
 */
package com.mivorio.dev658380.app648075;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev658380.app648075.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev658380.app648075.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev658380.app648075.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev658380.app648075.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev658380.app648075.soundboard.action.REWIND";
    }

    @Override
    final void refreshState() {
        // Requests focus only while the state is not already LOST and a focus helper exists. Once
        // that request returns true the state becomes LOST, so later calls skip the request.
        if (focusState != FocusState.LOST && audioFocus != null && audioFocus.request(3)) {
            focusState = FocusState.LOST;
        }
    }

    @Override
    final int getPlayingState() {
        return 1;
    }

    @Override
    final int getPausedState() {
        return 2;
    }

    @Override
    protected final void onPlaybackUpdate(String url, long msUntilReady) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    final void play(Intent intent) {
        // A sound that is already playing restarts from the beginning
        if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        // Without SEEK_TO support, the sound goes to the normal play path unchanged.
        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings below, does nothing, and
        // the first match wins.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev658380.app648075.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev658380.app648075.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev658380.app648075.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // 2 is Service.START_NOT_STICKY, so the system does not recreate the service after killing
        // it unless intents are still pending.
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state is set before the notification is built. For now-playing text "Rain", the
        // label reads "Rain (" plus the playing string plus ")".
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }
}
