package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio183427 holds a playlist file entry: its manager expands, saves, reloads and refreshes the list. */
@RunWith(RobolectricTestRunner.class)
public class Radio183427ExpansionTest {
	private static final String MANAGER = "com.mivorio.dev658380.app648075.Radio183427.PlaylistManager.broadcast.";

	@After
	public void stopStations() {
		stations.StationServer.stop();
	}

	/** The manager's broadcasts so far, by their last name part, and forgets them. */
	private static List<String> managerBroadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().startsWith(MANAGER)) {
				names.add(sent.getAction().substring(MANAGER.length()));
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return names;
	}

	@Test
	public void theManagerExpandsSavesReloadsAndRefreshesTheList() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(Radio183427.class);
		// no saved file yet: the playlist entry is fetched from the stations and the result saved
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertTrue(screen.activity.getFileStreamPath("Radio183427_playlist.json").exists());
		assertEquals("http://127.0.0.1:8765/stream/two", screen.service().getPlaylist().getItem(3).uri);
		List<String> rows = screen.rows();
		assertEquals(4, rows.size());

		screen.option(R.id.refresh);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(rows, screen.rows());

		// leaving the screen saves the list; the next start reads it
		screen.controller.pause().stop().destroy();
		AppStart.runServices();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), managerBroadcasts());
		OpenedStationScreen again = OpenedStationScreen.open(Radio183427.class);
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(rows, again.rows());
	}
}
