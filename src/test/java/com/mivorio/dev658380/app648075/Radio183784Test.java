package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183784 opened from the launcher's menu: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Radio183784Test {
	private StationScreenSteps s;

	@Before
	public void open() throws Exception {
		s = StationScreenSteps.open(Radio183784.class, R.string.Radio183784_activity_title);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	public void listsItsStationsAndPlaysTheFirst() throws Exception {
		s.listsItsStationsAndPlaysTheFirst(6, "Station One");
	}

	@Test
	public void controls() throws Exception {
		s.pausesPlaysStopsAndPlaysATappedRow("Station Three");
	}

	@Test
	public void modes() throws Exception {
		s.setsShuffleAndRepeatAndSavesThem();
	}

	@Test
	public void share() throws Exception {
		s.sharesARowFromItsContextMenu(1, "Listening to Station Three http://127.0.0.1:8765/stream/three");
	}

	@Test
	public void trackInfoOfALiveStation() throws Exception {
		s.showsTrackInfoOfALiveStation(0, "Station One", "Night Drive, Part 1");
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
		s.keepsPlayingTheTappedRowThroughARecreation("Station Three", 6);
	}

	/** Its own text for sharing: the title, the artist, album and year it has, and a shareable address. */
	@Test
	public void theShareTextNamesTheTracksDetailsAndAShareableAddress() throws Exception {
		Method text = Radio183784.class.getDeclaredMethod("getNowPlayingText", AudioItem.class);
		text.setAccessible(true);
		AudioItem asset = new AudioItem("ident.mp3", "Ident", "", AudioItem.TrackType.ASSET);
		asset.artist = "Band";
		asset.year = "1999";
		assertEquals("Listening to Ident (Band, 1999)", text.invoke(s.screen, asset));
		AudioItem stream = new AudioItem("http://127.0.0.1:8765/stream/one", "One", "", AudioItem.TrackType.LIVE);
		stream.album = "Live";
		assertEquals("Listening to One (Live) http://127.0.0.1:8765/stream/one", text.invoke(s.screen, stream));
	}

	/** The list holds an entry to expand: its manager expands and saves it, refreshes it, and loads the saved file. */
	@Test
	public void theManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		s.expandsSavesRefreshesAndLoadsItsList("Radio183784", 6, 4, "Station two");
	}
}
