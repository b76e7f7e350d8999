/*
 * Runs the stations' playlist managers as Robolectric IntentServices, sending each the EXPAND,
 * LOAD, SAVE and CANCEL intents with the action names and extras its screen uses. A template
 * playlist set statically on a manager is the input to EXPAND, which needs a local StationServer
 * that tests start and stopStations stops. LOAD and SAVE work on a JSON file in the app's storage.
 * broadcasts() turns each recorded broadcast into its action's last segment plus any STATUS extra,
 * then clears the record, so each assertion sees only what the preceding steps sent. managerRun
 * repeats the same sequence for other managers.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import stations.StationServer;

/** The playlist managers, each started by its intents as its screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action names are APP + station + ".PlaylistManager.action." + action, while every station
	 * shares the EXTRA prefix.
	 */
	private static final String APP = "com.mivorio.dev658380.app648075.";
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String FILE = "Radio183406_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopStations() {
		// Runs after every test, including those that never start the server.
		StationServer.stop();
	}

	private static Intent intent(String station, Class<?> manager, String action) {
		return new Intent(APP + station + ".PlaylistManager.action." + action, null,
				RuntimeEnvironment.getApplication(), manager);
	}

	/** Radio183406's LOAD, as its onCreate sends it. */
	private static Intent load(String station, Class<?> manager, String file, long maxAge) {
		Intent intent = intent(station, manager, "LOAD");
		intent.putExtra(EXTRA + "FILENAME", file);
		// Maximum file age in milliseconds; the tests show that 0 accepts a file of any age.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** Radio183406's EXPAND, as its expandPlaylist sends it (the template set beforehand). */
	private static Intent expand(String station, Class<?> manager, String file) {
		Intent intent = intent(station, manager, "EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio183406_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio183406_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio183406_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio183406_track_types);
		intent.putExtra(EXTRA + "FILENAME", file);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private static Playlist template(String folder) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		// The folder becomes the expanded playlist's id, as the first test asserts.
		builder.folder = folder;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		return builder.build();
	}

	private static <T extends IntentService> IntentServiceController<T> handle(Class<T> manager, Intent intent) {
		IntentServiceController<T> controller = Robolectric.buildIntentService(manager, intent).create();
		// handleIntent runs the one queued intent; destroy then ends the service so each call
		// starts from a fresh instance.
		controller.handleIntent().destroy(); // quits its worker thread
		return controller;
	}

	/** The broadcasts sent since the last call, each as "NAME" or "NAME STATUS". */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			// Every broadcast a manager sends must carry the default category.
			assertTrue(b.hasCategory(Intent.CATEGORY_DEFAULT));
			// For example a PLAYLIST_NOT_LOADED action with STATUS STALE becomes
			// "PLAYLIST_NOT_LOADED STALE".
			String name = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
			String status = b.getStringExtra(EXTRA + "STATUS");
			names.add(status != null ? name + " " + status : name);
		}
		// Clearing here means the next call returns only what was sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return names;
	}

	@Test
	public void radio183406ExpandsSavesAndLoadsItsListWhileFresh() throws Exception {
		StationServer.start();
		String folder = "Radio183406/radio_playlist_648075_658380_183406";
		// EXPAND reads the template set here; managerRun shows that EXPAND with no template set
		// ends in ERROR_EXPANDING.
		Radio183406_PlaylistManager.setCurrentPlaylist(template(folder));
		handle(Radio183406_PlaylistManager.class, expand("Radio183406", Radio183406_PlaylistManager.class, FILE));
		// SAVE_AFTER_EXPANDING makes a saved broadcast follow the expanded one.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Radio183406_PlaylistManager.getCurrentPlaylist();
		assertEquals(folder, expanded.id);
		assertEquals("http://127.0.0.1:8765/stream/three", expanded.getUri(3));
		assertFalse(Radio183406_PlaylistManager.isLoadingOrExpanding(app));

		// A maximum age of one day (86,400,000 ms) makes the file saved just before count as
		// fresh.
		handle(Radio183406_PlaylistManager.class, load("Radio183406", Radio183406_PlaylistManager.class, FILE, 86400000L));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		Playlist loaded = Radio183406_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(expanded) && !loaded.isEqualTo(expanded));
		assertEquals(expanded.size(), loaded.size());
		assertTrue(loaded.getItem(3).isSameAs(expanded.getItem(3)));
		assertTrue(loaded.getItem(2).isAsset());
		assertEquals(folder, loaded.folder);
		// the asset item opens as the screen opens it
		assertNotNull(app.getAssets().openFd(loaded.folder + "/" + loaded.getItem(2).uri));

		// SAVE as the screen sends it after a LOAD
		Intent save = intent("Radio183406", Radio183406_PlaylistManager.class, "SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		handle(Radio183406_PlaylistManager.class, save);
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
	}

	@Test
	public void radio183406ReportsAMissingOrStaleFile() throws Exception {
		Class<Radio183406_PlaylistManager> m = Radio183406_PlaylistManager.class;
		// Nothing has been saved yet in this test, so the file is not found.
		handle(m, load("Radio183406", m, FILE, 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

		Radio183406_PlaylistManager.setCurrentPlaylist(template("Radio183406/radio_playlist_648075_658380_183406"));
		// Writes the file directly through PlaylistFile, without a manager.
		new Playlist.PlaylistFile(Radio183406_PlaylistManager.getCurrentPlaylist()).save(app, FILE);
		// After 20 ms the file is older than the 10 ms maximum below, so it is reported STALE; a
		// maximum of 0 then loads it anyway.
		Thread.sleep(20);
		handle(m, load("Radio183406", m, FILE, 10L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
		handle(m, load("Radio183406", m, FILE, 0L));
		assertEquals("any age with max age 0", List.of("PLAYLIST_LOADED"), broadcasts());

		// An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		handle(m, load("Radio183406", m, "", 86400000L));
		assertEquals(List.of("ERROR ERROR_LOADING"), broadcasts());

		// A zero-byte file exists but loads nothing, which gives PLAYLIST_NOT_LOADED with
		// ERROR_LOADING rather than NOT_FOUND.
		app.openFileOutput("empty.json", 0).close();
		handle(m, load("Radio183406", m, "empty.json", 0L));
		assertEquals("a file that loads nothing", List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
	}

	@Test
	public void radio183406EndsAnUnreachableExpansionOrACancelWithAnError() {
		StationServer.stop();
		Class<Radio183406_PlaylistManager> m = Radio183406_PlaylistManager.class;
		Radio183406_PlaylistManager.setCurrentPlaylist(template("Radio183406/radio_playlist_648075_658380_183406"));
		// Built without an intent and driven by direct calls, so a CANCEL can reach onStartCommand
		// between handled intents.
		Radio183406_PlaylistManager service = Robolectric.buildIntentService(m).create().get();
		service.onHandleIntent(expand("Radio183406", m, FILE));
		assertEquals("stations down", List.of("ERROR ERROR_EXPANDING"), broadcasts());

		// CANCEL reaches onStartCommand at once; the intents queued behind it report as cancelled, once
		service.onStartCommand(intent("Radio183406", m, "CANCEL"), 0, 1);
		service.onHandleIntent(expand("Radio183406", m, FILE));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		service.onHandleIntent(load("Radio183406", m, FILE, 86400000L));
		assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts());
	}

	/** The whole run of a manager without a screen: EXPAND with SAVE, LOAD fresh, stale and missing, CANCEL. */
	private <T extends IntentService> void managerRun(String station, Class<T> m, Consumer<Playlist> setTemplate)
			throws Exception {
		StationServer.start();
		String file = station + "_playlist.json";
		handle(m, expand(station, m, file));
		assertEquals("no template yet", List.of("ERROR ERROR_EXPANDING"), broadcasts());
		// The folder ends with the station's last six characters, so "Radio183429" gives
		// "Radio183429/radio_playlist_648075_658380_183429".
		setTemplate.accept(template(station + "/radio_playlist_648075_658380_" + station.substring(station.length() - 6)));
		handle(m, expand(station, m, file));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());

		Intent freshByDefault = load(station, m, file, 0L);
		// With the max-age extra removed, the freshly saved file still loads.
		freshByDefault.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
		handle(m, freshByDefault);
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		Thread.sleep(20);
		handle(m, load(station, m, file, 10L));
		handle(m, load(station, m, "missing.json", 10L));
		app.openFileOutput("empty.json", 0).close();
		handle(m, load(station, m, "empty.json", 0L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"),
				broadcasts());

		IntentServiceController<T> controller = Robolectric.buildIntentService(m, load(station, m, file, 0L)).create();
		// The LOAD is queued by the controller but not yet handled; the CANCEL reaches
		// onStartCommand first, so that LOAD reports CANCELLED_LOADING.
		controller.get().onStartCommand(intent(station, m, "CANCEL"), 0, 1);
		controller.handleIntent();
		assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts());
	}

	@Test
	public void radio183429ManagerRunsWithoutItsScreen() throws Exception {
		// Each manager names its template setter differently, so the setter is passed in.
		managerRun("Radio183429", Radio183429_PlaylistManager.class, Radio183429_PlaylistManager::setLoadedPlaylist);
		assertEquals(6, Radio183429_PlaylistManager.getLoadedPlaylist().size());
	}

	@Test
	public void audio174144ManagerRunsWithoutItsScreen() throws Exception {
		managerRun("Audio174144", Audio174144_PlaylistManager.class, Audio174144_PlaylistManager::setCurrentPlaylist);
		assertEquals("http://127.0.0.1:8765/stream/three", Audio174144_PlaylistManager.getCurrentPlaylist().getUri(3));
	}
}
