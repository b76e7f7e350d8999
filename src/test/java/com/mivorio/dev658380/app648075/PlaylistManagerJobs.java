package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

/**
 * A station's playlist manager driven by the intents its screen sends: EXPAND the screen's track
 * arrays into a saved playlist file, then LOAD that file back. Each manager is its own code.
 */
final class PlaylistManagerJobs {
	private static final String EXTRA = "com.mivorio.dev658380.app648075.PlaylistManager.extra.";

	/** The manager's static current playlist, read and set through its own methods. */
	static void expandsSavesAndLoadsBack(Class<? extends Service> manager, Supplier<Playlist> current,
			Consumer<Playlist> setCurrent, String station, int rows) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String prefix = "com.mivorio.dev658380.app648075." + station + ".PlaylistManager.action.";
		String file = station + "_playlist.json";
		int files = app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName());
		int titles = app.getResources().getIdentifier(station + "_track_titles", "array", app.getPackageName());
		int descriptions = app.getResources().getIdentifier(station + "_track_descriptions", "array", app.getPackageName());
		int types = app.getResources().getIdentifier(station + "_track_types", "array", app.getPackageName());
		// The screen hands its template (its folder, no tracks) over before EXPAND.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.folder = station + "/radio_playlist_648075_658380_" + station.substring("Radio".length());
		setCurrent.accept(template.build());
		app.startService(new Intent(prefix + "EXPAND", null, app, manager)
				.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		AppStart.runServices();
		Playlist expanded = current.get();
		assertEquals(rows, expanded.size());
		assertTrue(new File(app.getFilesDir(), file).exists());

		setCurrent.accept(null);
		app.startService(new Intent(prefix + "LOAD", null, app, manager)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		AppStart.runServices();
		Playlist loaded = current.get();
		assertEquals(rows, loaded.size());
		for (int i = 0; i < rows; i++) {
			assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
		}
	}
}
