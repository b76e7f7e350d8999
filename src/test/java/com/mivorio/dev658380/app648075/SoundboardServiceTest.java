/*
 * Drives SoundboardService through its eight action strings on AudioServiceTest's two-track
 * playlist, using that test's send helper. After each action it checks the playback state and the
 * current item. Each step starts from the state the previous one left, so the order of the sends
 * matters.
 */
package com.mivorio.dev658380.app648075;

import static com.mivorio.dev658380.app648075.AudioServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each action is this prefix plus its name, for example ACTION + "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev658380.app648075.soundboard.action.";

    @Test
    public void answersItsEightActions() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist playlist = AudioServiceTest.twoTracks();
        service.setPlaylist(playlist);
        Intent first = new Intent();
        // The TRACK_INDEX extra picks the track PLAY starts; 0 is the first.
        first.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", 0);

        send(service, ACTION + "PLAY", first);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // PLAY on the sound that is playing restarts it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service, ACTION + "PLAY", first);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);

        // The IF variants only act in the matching state: PLAY_IF_PAUSED resumes from Paused and
        // PAUSE_IF_PLAYING pauses from Playing.
        send(service, ACTION + "PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service, ACTION + "PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send(service, ACTION + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());

        send(service, ACTION + "SKIP", null);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // REWIND after SKIP returns to item 0 and leaves it playing.
        send(service, ACTION + "REWIND", null);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // URL takes its target from the intent's data. With AudioServiceTest.TWO it lands on item
        // 1.
        send(service, ACTION + "URL", new Intent().setData(Uri.parse(AudioServiceTest.TWO)));
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service, ACTION + "STOP", null);
        assertTrue(service.isStopped());
        // The last state the service reported must read "Stopped".
        assertEquals("Stopped", AudioServiceTest.lastState());
    }
}
