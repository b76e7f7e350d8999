package com.mivorio.dev658380.app648075;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183786 opened from the launcher's menu: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Radio183786Test {
	private StationScreenSteps s;

	@Before
	public void open() throws Exception {
		s = StationScreenSteps.open(Radio183786.class, R.string.Radio183786_activity_title);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	public void listsItsStationsAndPlaysTheFirst() throws Exception {
		s.listsItsStationsAndPlaysTheFirst(7, "Station Three");
	}

	@Test
	public void controls() throws Exception {
		s.pausesPlaysStopsAndPlaysATappedRow("Station Two");
	}

	@Test
	public void modes() throws Exception {
		s.setsShuffleAndRepeatAndSavesThem();
	}

	@Test
	public void share() throws Exception {
		s.sharesARowFromItsContextMenu(1, "Listening to Station Two http://127.0.0.1:8765/stream/two");
	}

	@Test
	public void trackInfoOfALiveStation() throws Exception {
		s.showsTrackInfoOfALiveStation(1, "Station Two", "Morning Calls");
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
		s.keepsPlayingTheTappedRowThroughARecreation("Station Two", 7);
	}

	/** The list holds an entry to expand: its manager expands and saves it, refreshes it, and loads the saved file. */
	@Test
	public void theManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		s.expandsSavesRefreshesAndLoadsItsList("Radio183786", 7, 4, "Station one");
	}
}
