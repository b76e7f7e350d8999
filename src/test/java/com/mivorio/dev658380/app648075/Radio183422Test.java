package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183422 as a user reaches it from the launcher screen's options menu: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Radio183422Test {
	private StationScreen screen;

	@Before
	public void open() throws Exception {
		screen = StationScreen.open(Radio183422.class);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	@Test
	public void opensFromTheLauncherMenuListsItsStationsAndPlaysTheFirst() throws Exception {
		screen.listsItsStationsAndPlaysTheFirst(3, "Station One");
	}

	@Test
	public void controlsAndARowTapChangeWhatTheServicePlays() throws Exception {
		screen.controlsAndARowTapChangeWhatTheServicePlays("Station Two");
	}

	@Test
	public void shuffleAndRepeatAreSetAndSaved() throws Exception {
		screen.shuffleAndRepeatAreSetAndSaved();
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception {
		screen.sharesTheTrack(1, "Listening to Station Two http://127.0.0.1:8765/stream/two");
	}

	@Test
	public void showsTrackInfoOfALiveStationAndTheAsset() throws Exception {
		screen.showsTrackInfoOfALiveStationAndTheAsset(0, "Station One", 2, "Station Ident");
	}

	@Test
	public void aStationWhoseStatusPageFailsShowsItsOwnDataAndIsNotLookedUpAgain() throws Exception {
		Radio183422 radio = (Radio183422) screen.screen;
		StationServer.stop();
		View info = screen.trackInfo(0, "Station One");
		assertEquals("Station One", screen.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("http://127.0.0.1:8765/stream/one", radio.lastErrorHtml);
		// With the station back, its page is still not asked for.
		screen.closeTrackInfo();
		StationServer.start();
		info = screen.trackInfo(0, "Station One");
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void thePreferencesEntryOpensThePreferences() throws Exception {
		screen.opensThePreferences();
	}

	@Test
	public void itsManagerExpandsTheTracksSavesThemAndLoadsThemBack() throws Exception {
		PlaylistManagerJobs.expandsSavesAndLoadsBack(Radio183422_PlaylistManager.class,
				Radio183422_PlaylistManager::getCurrentPlaylist, Radio183422_PlaylistManager::setCurrentPlaylist, "Radio183422", 3);
	}

	@Test
	public void keepsItsStateAcrossARecreation() throws Exception {
		screen.keepsItsStateAcrossARecreation("Station Two");
	}
}
