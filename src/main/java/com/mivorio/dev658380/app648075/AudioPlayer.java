package com.mivorio.dev658380.app648075;

import android.media.MediaPlayer;

/**
 * AudioService's player: the MediaPlayer of one track and what that track allows (a live stream
 * can't seek).
 */
public class AudioPlayer {
    public enum Capability {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final boolean seekable;

    AudioPlayer(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && seekable;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }
}
