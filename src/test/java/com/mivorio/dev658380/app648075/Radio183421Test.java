package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183421 as a user reaches it from the launcher screen's options menu: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Radio183421Test {
	private StationScreen screen;

	@Before
	public void open() throws Exception {
		screen = StationScreen.open(Radio183421.class);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	public void opensFromTheLauncherMenuListsItsStationsAndPlaysTheFirst() throws Exception {
		screen.listsItsStationsAndPlaysTheFirst(6, "Station Three");
	}

	@Test
	public void controlsAndARowTapChangeWhatTheServicePlays() throws Exception {
		screen.controlsAndARowTapChangeWhatTheServicePlays("Station One");
	}

	@Test
	public void shuffleAndRepeatAreSetAndSaved() throws Exception {
		screen.shuffleAndRepeatAreSetAndSaved();
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception {
		screen.sharesTheTrack(1, "Listening to Station One http://127.0.0.1:8765/stream/one");
	}

	@Test
	public void showsTrackInfoOfALiveStationAndTheAsset() throws Exception {
		screen.showsTrackInfoOfALiveStationAndTheAsset(0, "Station Three", 2, "Station Ident");
	}

	@Test
	public void thePreferencesEntryOpensThePreferences() throws Exception {
		screen.opensThePreferences();
	}

	@Test
	public void itsManagerExpandsThePlaylistFileSavesItRefreshesAndLoadsItBack() throws Exception {
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Radio183421_playlist.json");
		assertTrue(saved.delete());
		screen.select(screen.optionsMenu(), R.id.refresh);
		assertEquals(6, screen.list().getAdapter().getItemCount());
		assertEquals("Station two", ((PlaylistAdapter) screen.list().getAdapter()).getItem(4).title);
		assertTrue(saved.exists());
		// Without the stations, the list can only come from the saved file.
		StationServer.stop();
		screen.reopen();
		assertEquals(6, screen.list().getAdapter().getItemCount());
		assertEquals("Station two", ((PlaylistAdapter) screen.list().getAdapter()).getItem(4).title);
	}

	@Test
	public void keepsItsStateAcrossARecreation() throws Exception {
		screen.keepsItsStateAcrossARecreation("Station One");
	}
}
