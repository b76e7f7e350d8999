package com.mivorio.dev658380.app648075;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183420 as a user reaches it from the launcher screen's options menu: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Radio183420Test {
	private StationScreen screen;

	@Before
	public void open() throws Exception {
		screen = StationScreen.open(Radio183420.class);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	public void opensFromTheLauncherMenuListsItsStationsAndPlaysTheFirst() throws Exception {
		screen.listsItsStationsAndPlaysTheFirst(4, "Station Two");
	}

	@Test
	public void controlsAndARowTapChangeWhatTheServicePlays() throws Exception {
		screen.controlsAndARowTapChangeWhatTheServicePlays("Station Three");
	}

	@Test
	public void shuffleAndRepeatAreSetAndSaved() throws Exception {
		screen.shuffleAndRepeatAreSetAndSaved();
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception {
		screen.sharesTheTrack(1, "Listening to Station Three http://127.0.0.1:8765/stream/three");
	}

	@Test
	public void showsTrackInfoOfALiveStationAndTheAsset() throws Exception {
		screen.showsTrackInfoOfALiveStationAndTheAsset(0, "Station Two", 2, "Station Ident");
	}

	@Test
	public void thePreferencesEntryOpensThePreferences() throws Exception {
		screen.opensThePreferences();
	}

	@Test
	public void itsManagerExpandsTheTracksSavesThemAndLoadsThemBack() throws Exception {
		PlaylistManagerJobs.expandsSavesAndLoadsBack(Radio183420_PlaylistManager.class,
				Radio183420_PlaylistManager::getCurrentPlaylist, Radio183420_PlaylistManager::setCurrentPlaylist, "Radio183420", 4);
	}

	@Test
	public void keepsItsStateAcrossARecreation() throws Exception {
		screen.keepsItsStateAcrossARecreation("Station Three");
	}
}
