package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers of Radio183426, Radio183427 and Radio183428, started by intent as their
 * screens start them: expand and save, load back, and a missing file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationPlaylistManagersTest {
	private static final String EXTRA = "com.mivorio.dev658380.app648075.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Radio183426"}, {"Radio183427"}, {"Radio183428"}});
	}

	private final String station;
	private final Class<?> manager;
	private final Application app = RuntimeEnvironment.getApplication();

	public StationPlaylistManagersTest(String station) throws ClassNotFoundException {
		this.station = station;
		this.manager = Class.forName("com.mivorio.dev658380.app648075." + station + "_PlaylistManager");
	}

	@After
	public void stopStations() {
		stations.StationServer.stop();
	}

	private Intent request(String action) {
		Intent intent = new Intent("com.mivorio.dev658380.app648075." + station + ".PlaylistManager.action." + action,
				null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", station + "_playlist.json");
		return intent;
	}

	/** Starts the request, lets the manager handle it, and gives its broadcasts (action, STATUS). */
	private List<String> run(Intent request) throws Exception {
		shadowOf(app).clearBroadcastIntents();
		app.startService(request);
		AppStart.runServices();
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			sent.add(action.substring(action.lastIndexOf('.') + 1)
					+ (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
		}
		return sent;
	}

	private Playlist current() throws Exception {
		java.lang.reflect.Method get = manager.getDeclaredMethod("getCurrentPlaylist");
		get.setAccessible(true);
		return (Playlist) get.invoke(null);
	}

	private int array(String part) {
		return app.getResources().getIdentifier(station + "_track_" + part, "array", app.getPackageName());
	}

	@Test
	public void expandsAndSavesThenLoadsTheSavedList() throws Exception {
		stations.StationServer.start();
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.folder = station + "/radio_playlist_648075_658380_" + station.substring(5);
		java.lang.reflect.Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		set.setAccessible(true);
		set.invoke(null, template.build());
		Intent expand = request("EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
		Playlist expanded = current();
		assertEquals(app.getResources().getStringArray(array("files")).length, expanded.size());

		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(request("LOAD")));
		Playlist loaded = current();
		assertEquals(expanded.id, loaded.id);
		assertEquals(expanded.size(), loaded.size());
		assertEquals(expanded.getItem(2).title, loaded.getItem(2).title);
	}

	@Test
	public void aMissingFileIsNotLoaded() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(request("LOAD")));
	}
}
