package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183670 opened from the launcher's menu, doing each job of a station screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio183670Test {
	@After
	public void stopStations() {
		StationServer.stop();
	}

	private Activity open() throws Exception {
		return StationScreenJobs.open(Radio183670.class, true).get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsItsStations() throws Exception {
		StationScreenJobs.listsStations(open(), "Station One", "Station Three", "Station Ident");
	}

	@Test
	public void playsPausesAndStops() throws Exception {
		StationScreenJobs.playsPausesStops(open(), "http://127.0.0.1:8765/stream/one");
	}

	@Test
	public void savesShuffleAndRepeat() throws Exception {
		StationScreenJobs.savesModes(open());
	}

	@Test
	public void showsTrackInfo() throws Exception {
		StationScreenJobs.showsTrackInfo(open(), 1, 2);
	}

	@Test
	public void sharesAStation() throws Exception {
		StationScreenJobs.shares(open(), 0, "http://127.0.0.1:8765/stream/one");
	}

	@Test
	public void opensPreferences() throws Exception {
		StationScreenJobs.opensPreferences(open());
	}

	@Test
	public void survivesRecreation() throws Exception {
		StationScreenJobs.survivesRecreation(StationScreenJobs.open(Radio183670.class, true), 3);
	}

	/**
	 * Its list is built from the arrays before the service connects, so at the connection it
	 * starts its first station even while another screen's station plays.
	 */
	@Test
	public void takesOverAStationPlayingAtItsStart() throws Exception {
		StationScreenJobs.open(Radio183670.class, false);
		assertEquals("Radio183670/radio_playlist_648075_658380_183670", StationScreenJobs.audio().getPlaylist().id);
		assertTrue(StationScreenJobs.audio().isPlaying());
	}
}
