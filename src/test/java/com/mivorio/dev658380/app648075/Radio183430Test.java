package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stations.StationServer;

/** Radio183430 opened from the launcher's menu, doing each job of a station screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio183430Test {
	@After
	public void stopStations() {
		StationServer.stop();
	}

	private Activity open() throws Exception {
		return StationScreenJobs.open(Radio183430.class, true).get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsItsStations() throws Exception {
		StationScreenJobs.listsStations(open(), "Station Two", "Station three", "Station Ident", "Station One");
	}

	@Test
	public void playsPausesAndStops() throws Exception {
		StationScreenJobs.playsPausesStops(open(), "http://127.0.0.1:8765/stream/two");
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
		StationScreenJobs.shares(open(), 0, "http://127.0.0.1:8765/stream/two");
	}

	@Test
	public void opensPreferences() throws Exception {
		StationScreenJobs.opensPreferences(open());
	}

	@Test
	public void survivesRecreation() throws Exception {
		StationScreenJobs.survivesRecreation(StationScreenJobs.open(Radio183430.class, true), 4);
	}

	/**
	 * The "playlist" entry is expanded by the manager into the stream its .pls names and saved;
	 * refresh expands it again; the screen opened anew loads the saved list.
	 */
	@Test
	public void loadsExpandsAndSavesThroughItsManager() throws Exception {
		ActivityController<? extends Activity> controller = StationScreenJobs.open(Radio183430.class, true);
		Activity screen = controller.get();
		assertEquals("http://127.0.0.1:8765/stream/three", StationScreenJobs.audio().getPlaylist().getItem(1).uri);
		assertTrue(Arrays.asList(screen.fileList()).contains("Radio183430_playlist.json"));
		assertEquals("SAVED", screen.getSharedPreferences(MANAGER, 0).getString("STATUS", null));
		int expanded = sent(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		AppStart.runServices();
		assertEquals(expanded + 1, sent(MANAGER + ".broadcast.PLAYLIST_EXPANDED"));
		controller.pause().stop().destroy();
		int loaded = sent(MANAGER + ".broadcast.PLAYLIST_LOADED");
		Activity reopened = Robolectric.buildActivity(Radio183430.class, screen.getIntent()).setup().get();
		AppStart.runServices();
		assertEquals(loaded + 1, sent(MANAGER + ".broadcast.PLAYLIST_LOADED"));
		assertEquals(4, ((RecyclerView) reopened.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/**
	 * Its list comes from the manager after the service connects; then it starts its first
	 * station only on a stopped service, so another screen's station goes on playing.
	 */
	@Test
	public void leavesAnotherStationPlaying() throws Exception {
		StationScreenJobs.open(Radio183430.class, false);
		assertEquals("Radio183406/radio_playlist_648075_658380_183406", StationScreenJobs.audio().getPlaylist().id);
		assertTrue(StationScreenJobs.audio().isPlaying());
	}

	private static final String MANAGER = "com.mivorio.dev658380.app648075.Radio183430.PlaylistManager";

	private static int sent(String action) {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}
}
