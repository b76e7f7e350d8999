package com.mivorio.dev658380.app648075;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183785 opened from the launcher's menu: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Radio183785Test {
	private StationScreenSteps s;

	@Before
	public void open() throws Exception {
		s = StationScreenSteps.open(Radio183785.class, R.string.Radio183785_activity_title);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	public void listsItsStationsAndPlaysTheFirst() throws Exception {
		s.listsItsStationsAndPlaysTheFirst(4, "Station Two");
	}

	@Test
	public void controls() throws Exception {
		s.pausesPlaysStopsAndPlaysATappedRow("Station One");
	}

	@Test
	public void modes() throws Exception {
		s.setsShuffleAndRepeatAndSavesThem();
	}

	@Test
	public void share() throws Exception {
		s.sharesARowFromItsContextMenu(1, "Listening to Station One http://127.0.0.1:8765/stream/one");
	}

	@Test
	public void trackInfoOfALiveStation() throws Exception {
		s.showsTrackInfoOfALiveStation(1, "Station One", "Night Drive, Part 1");
	}

	@Test
	public void trackInfoOfTheAsset() throws Exception {
		s.showsTrackInfoOfTheAsset(2, "Station Ident", "The station's ident tone.");
	}

	@Test
	public void preferences() throws Exception {
		s.opensThePreferences();
	}

	@Test
	public void recreation() throws Exception {
		s.keepsPlayingTheTappedRowThroughARecreation("Station One", 4);
	}

	/** The list holds an entry to expand: its manager expands and saves it, refreshes it, and loads the saved file. */
	@Test
	public void theManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		s.expandsSavesRefreshesAndLoadsItsList("Radio183785", 4, 3, "Station three");
	}
}
