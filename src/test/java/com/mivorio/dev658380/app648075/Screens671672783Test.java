package com.mivorio.dev658380.app648075;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183671, Radio183672 and Radio183783, each opened from the launcher's menu: one test a job, run on each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens671672783Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Radio183671", "(Album, Artist, 1999)"}, {"Radio183672", "(Artist, Album, 1999)"}, {"Radio183783", "(Album, Artist, 1999)"}});
	}

	private final String name;
	/** How the screen's share text orders a track's tags: its own rule. */
	private final String tags;
	private ScreenJobs jobs;

	public Screens671672783Test(String name, String tags) {
		this.name = name;
		this.tags = tags;
	}

	@Before
	@SuppressWarnings("unchecked")
	public void open() throws Exception {
		jobs = new ScreenJobs((Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name));
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the screenshot
	public void listsItsStationsAndPlaysTheFirst() throws Exception {
		jobs.listsItsStationsAndPlaysTheFirst();
	}

	@Test
	public void controlsPlayPauseStopAndARowTap() throws Exception {
		jobs.controlsPlayPauseStopAndARowTap();
	}

	@Test
	public void shuffleAndRepeatAreSetAndSaved() throws Exception {
		jobs.shuffleAndRepeatAreSetAndSaved();
	}

	@Test
	public void sharesFromTheContextMenu() throws Exception {
		jobs.sharesFromTheContextMenu();
	}

	@Test
	public void sharesTheTagsInItsOrder() throws Exception {
		jobs.sharesTheTagsInItsOrder(tags);
	}

	@Test
	public void showsTrackInfoOfALiveStationAndTheAsset() throws Exception {
		jobs.showsTrackInfoOfALiveStationAndTheAsset();
	}

	@Test
	public void showsTrackInfoOfAnUnreadableAsset() throws Exception {
		jobs.showsTrackInfoOfAnUnreadableAsset();
	}

	@Test
	public void looksUpALiveStationAgain() throws Exception {
		jobs.looksUpALiveStationAgain();
	}

	@Test
	public void opensThePreferences() throws Exception {
		jobs.opensThePreferences();
	}

	@Test
	public void keepsItsStateThroughARecreation() throws Exception {
		jobs.keepsItsStateThroughARecreation();
	}

	@Test
	public void itsManagerLoadsExpandsAndSaves() throws Exception {
		jobs.itsManagerLoadsExpandsAndSaves();
	}
}
