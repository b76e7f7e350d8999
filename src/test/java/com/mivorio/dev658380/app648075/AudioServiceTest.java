/*
 * Drives the audio service under Robolectric. Each test starts from a service created with a START
 * intent and reached through its binder, then gives it a two-track playlist with autoplay off.
 * Controls go straight into onStartCommand, as the screens send them. The main looper is then
 * idled or advanced so the shadow media player prepares, plays and completes tracks on simulated
 * time. Results are read from the service's fields, the shadow player and the newest STATE_CHANGED
 * broadcast the application recorded.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Only these two URIs are playable, because twoTracks registers media info for them; any other
     * URI is unknown to the shadow player.
     */
    static final String ONE = "http://127.0.0.1:8765/files/one.mp3";
    static final String TWO = "http://127.0.0.1:8765/files/two.mp3";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    /** Two one-second files, known to the host's MediaPlayer. */
    static Playlist twoTracks() {
        // MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay, so a
        // started track completes after 1000 ms of advanced looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The four arrays are parallel, one entry per track: URI, title, description and type.
        return new Playlist.PlaylistExpander("test", "Test").expand(new String[]{ONE, TWO},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
    }

    /** Sends a control intent as the screens do, then lets the player run. */
    static void send(android.app.Service service, String action, Intent extras) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (extras != null) {
            // putExtras copies only the extras bundle, so the data URI is copied separately; for
            // the extras that play builds it is null.
            intent.putExtras(extras).setData(extras.getData());
        }
        // Calling onStartCommand directly handles the action synchronously; the idle that follows
        // runs the work it posts, such as preparing and starting the player.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the recorded broadcasts newest first, so earlier states in the same test never mask
     * the latest one; returns null when no STATE_CHANGED was sent.
     */
    static String lastState() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
            }
        }
        return null;
    }

    @Before
    public void bindAndHandOver() {
        app = RuntimeEnvironment.getApplication();
        Intent start = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, app, AudioService.class);
        start.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The tests act on the instance held by the binder's serviceReference, not on the one the
        // controller created.
        service = (AudioService) ((AudioServiceBinder) created.onBind(start)).serviceReference.get();
        playlist = twoTracks();
        service.setPlaylist(playlist);
        // With autoplay off, each test begins playback itself through play().
        service.setAutoPlay(false);
    }

    /**
     * Sends the play action with the wanted position as the TRACK_INDEX extra.
     */
    private void play(int index) {
        Intent extras = new Intent();
        extras.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
        send(service, service.getPlayAction(), extras);
    }

    @Test
    public void playActionPlaysTheChosenItemInTheForeground() {
        play(0);

        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player.mediaPlayer).getState());
        assertEquals("One", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseNextPreviousAndStopChangeTheStateAndBroadcastIt() {
        play(0);
        send(service, service.getPauseAction(), null);
        assertEquals("Paused", lastState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player.mediaPlayer).getState());
        // Pausing takes the service out of the foreground, while playing put it there.
        assertTrue(shadowOf(service).isForegroundStopped());

        play(0);
        assertEquals("Playing", lastState());

        send(service, service.getNextAction(), null);
        assertEquals("Playing", lastState());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service, service.getPreviousAction(), null);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), null);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        // Stopping releases the player: the field becomes null and the position reads -1.
        assertNull(service.player);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackAdvancesByRepeatAndShuffleModes() {
        // OFF: the next track, and stop after the last one
        play(0);
        // At 1500 ms track one (1000 ms) has ended and track two has started at 1000; the next
        // 1500 ms reaches 3000, past track two's end at 2000, and with repeat off the service
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isStopped());

        // ONE_TRACK: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: from the last back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track two was restarted at 1000 ms and ends at 2000; this step brings the clock from
        // 1500 to 2500, so ALL_TRACKS has wrapped to the first item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // SHUFFLE without repeat: the track not yet played, then stop
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the playlist field directly; the next assertion shows the service
        // reads it from there.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Item one began at 2000 and ended at 3000, so by 3500 shuffle has picked the one track
        // not yet played; by 4500 that track has ended as well and nothing is left to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackStopsAndBroadcastsAnError() {
        // No media info is registered for this URI, so the shadow player cannot play it.
        Playlist unknown = new Playlist.PlaylistExpander("bad", "Bad").expand(new String[]{"http://127.0.0.1:8765/files/none.mp3"},
                new String[]{"None"}, new String[]{""}, new String[]{"file"}).build();
        service.setPlaylist(unknown);
        play(0);

        assertEquals("Stopped", lastState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The error is the very last broadcast, sent after the Stopped state.
        Intent error = sent.get(sent.size() - 1);
        assertEquals("com.mivorio.dev658380.app648075.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play None", error.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE"));
    }

    @Test
    public void interstitialReceiverCapturesTheCurrentItemOnPausedOnly() {
        app.registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(),
                new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED"));
        // These are static fields, so they are reset before the test.
        InterstitialHelperBase.capturePending = true;
        InterstitialHelperBase.currentItem = null;

        play(0);
        // A Playing state leaves the capture pending and the item unset; only the Paused state
        // clears the flag and stores the item.
        assertTrue(InterstitialHelperBase.capturePending);
        assertNull(InterstitialHelperBase.currentItem);

        send(service, service.getPauseAction(), null);
        assertFalse(InterstitialHelperBase.capturePending);
        assertEquals(ONE, InterstitialHelperBase.currentItem.uri);
    }
}
