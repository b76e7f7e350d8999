package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stations.StationServer;

/**
 * The jobs every station screen does, one test a job, run on the screen a subclass names (each
 * screen is its own code). The screen is opened as a user reaches it: the app starts at its
 * launcher screen, whose station is stopped, and the launcher's options menu entry for the
 * screen's class is picked. Expected rows come from the screen's own arrays, each playlist entry
 * standing for the stations its playlist file names; row 0 is a live station.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StationScreenTest {
	ActivityController<? extends Activity> controller;
	Activity screen;
	AudioService service;
	/** The titles the list should show, in order, and the row of the asset track. */
	List<String> rows;
	int assetRow;
	String assetDescription;

	abstract Class<? extends Activity> type();

	@After
	public void stopStations() {
		StationServer.stop();
	}

	/** Starts the app, stops the launcher's station if asked, and opens the screen from its menu. */
	void open(boolean stopLauncher) throws Exception {
		ActivityController<? extends Activity> launcher = AppStart.launch();
		Activity start = launcher.get();
		if (stopLauncher) {
			start.findViewById(R.id.stop).performClick();
			AppStart.runServices();
		}
		MenuBuilder menu = new MenuBuilder(start);
		start.onCreateOptionsMenu(menu);
		int index = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type().getName());
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == R.id.options_menu_screens && menu.getItem(i).getItemId() == index) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("no menu entry for " + type().getName(), entry);
		assertTrue(start.onOptionsItemSelected(entry));
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(type().getName(), intent.getComponent().getClassName());
		launcher.pause();
		controller = Robolectric.buildActivity(type(), intent).setup();
		launcher.stop();
		AppStart.runServices();
		screen = controller.get();
		service = AppStart.service(AudioService.class);
		expectRows();
	}

	void open() throws Exception {
		open(true);
	}

	/** Closes the screen and opens it again with the intent it was opened with. */
	void reopen() throws Exception {
		Intent intent = screen.getIntent();
		controller.pause().stop().destroy();
		AppStart.runServices();
		controller = Robolectric.buildActivity(type(), intent).setup();
		AppStart.runServices();
		screen = controller.get();
	}

	private String[] array(String part) {
		Application app = RuntimeEnvironment.getApplication();
		return app.getResources().getStringArray(app.getResources().getIdentifier(
				type().getSimpleName() + "_track_" + part, "array", app.getPackageName()));
	}

	/** The arrays' titles, each playlist entry replaced by the titles its file (from the stations) names. */
	private void expectRows() throws Exception {
		String[] files = array("files"), titles = array("titles"), types = array("types"), descriptions = array("descriptions");
		rows = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			if ("asset".equals(types[i])) {
				assetRow = rows.size();
				assetDescription = descriptions[i];
			}
			if (!"playlist".equals(types[i])) {
				rows.add(titles[i]);
				continue;
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(files[i]).openStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.startsWith("Title") || line.startsWith("#EXTINF")) {
						rows.add(line.substring(line.indexOf(line.startsWith("Title") ? '=' : ',') + 1));
					}
				}
			}
		}
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The titles the list holds, in order. */
	List<String> shown() {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			shown.add(((PlaylistAdapter) list().getAdapter()).getItem(i).title);
		}
		return shown;
	}

	View row(int index) {
		list().measure(1080, 1920);
		list().layout(0, 0, 1080, 1920);
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		AppStart.runServices();
	}

	MenuBuilder optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	void select(int id) throws Exception {
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		AppStart.runServices();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context menu's entry with that title. */
	void contextMenu(int index, int entry) throws Exception {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(entry).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				AppStart.runServices();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + screen.getString(entry));
	}

	/** Asks for the row's track info and answers the view of its dialog (dialog 2) once the lookup shows it. */
	View trackInfo(int index) throws Exception {
		contextMenu(index, R.string.audio_context_menu_track_info);
		for (int i = 0; i < 200; i++) {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
					return dialog.getWindow().getDecorView();
				}
			}
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no track info for row " + index);
	}

	/**
	 * Closes the track info. Robolectric prepares a managed dialog only when it creates it (Android
	 * does on every show), so dialog 2 is dropped to be prepared again, as Android would.
	 */
	void closeTrackInfo() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		screen.removeDialog(2);
	}

	/** The text of the shared Intent sent for that row. */
	String share(int index) throws Exception {
		contextMenu(index, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Row 1's station given an artist, album and year: what sharing it says between title and address. */
	String sharedTags() throws Exception {
		AudioItem item = service.getPlaylist().getItem(1);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		String text = share(1);
		String head = "Listening to " + rows.get(1) + " ", tail = " " + item.uri;
		assertTrue(text, text.startsWith(head) && text.endsWith(tail));
		return text.substring(head.length(), text.length() - tail.length());
	}

	/** The last names of the broadcasts the screen's playlist manager has sent since the last call. */
	List<String> managerBroadcasts() {
		String prefix = getClass().getPackage().getName() + "." + type().getSimpleName() + ".PlaylistManager.broadcast.";
		List<String> names = new ArrayList<>();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (sent.getAction() != null && sent.getAction().startsWith(prefix)) {
				names.add(sent.getAction().substring(prefix.length()));
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return names;
	}

	// The jobs.

	@Test
	public void listsItsStationsAndPlaysTheFirst() throws Exception {
		open();
		assertEquals(rows, shown());
		assertEquals(rows.get(1), text(row(1), R.id.row_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(rows.get(0), service.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/" + type().getSimpleName() + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void controlsAndARowTapChangeWhatTheServicePlays() throws Exception {
		open();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		row(1).performClick();
		AppStart.runServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(rows.get(1), service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatAreSetAndSaved() throws Exception {
		open();
		select(R.id.shuffle_mode_on);
		select(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		controller.pause().stop().destroy();
		SharedPreferences saved = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0);
		assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", saved.getString("REPEAT_MODE", null));
	}

	@Test
	public void aSavedShuffleModeCountsWhenTheScreenOpens() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0)
				.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
	}

	/** Stopped before its service connects, the screen lets go of the binding, starts nothing, and binds again on its next start. */
	@Test
	public void stoppedBeforeItsServiceConnectsItUnbindsAndBindsAgainOnStart() throws Exception {
		AppStart.launch().pause().stop();
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(type(), new Intent(app, type())).create().start().stop();
		AppStart.runServices();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals("Radio183406/radio_playlist_648075_658380_183406", AppStart.service(AudioService.class).getPlaylist().id);
		controller.start();
		AppStart.runServices();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void theContextMenuSharesTheStation() throws Exception {
		open();
		assertEquals("Listening to " + rows.get(1) + " " + service.getPlaylist().getItem(1).uri, share(1));
	}

	@Test
	public void showsTrackInfoOfALiveStationAndTheAsset() throws Exception {
		open();
		View info = trackInfo(0);
		assertTrue(text(info, R.id.title_text).startsWith(rows.get(0)));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		closeTrackInfo();
		info = trackInfo(assetRow);
		assertEquals(rows.get(assetRow), text(info, R.id.title_text));
		assertEquals(assetDescription, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void thePreferencesEntryOpensThePreferences() throws Exception {
		open();
		select(R.id.options_menu_preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepsItsStateAcrossARecreation() throws Exception {
		open();
		row(1).performClick();
		AppStart.runServices();
		controller.recreate();
		AppStart.runServices();
		assertNotSame(screen, controller.get());
		screen = controller.get();
		assertEquals(rows.get(1), service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(rows.get(1), text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(rows, shown());
	}

	/**
	 * For a screen with a playlist entry: on the first start its manager finds no saved list,
	 * expands the entry from the stations and saves it; refresh expands and saves it again;
	 * closing the screen saves it; with the stations gone, the next start loads the saved list.
	 */
	void itsManagerExpandsSavesRefreshesAndLoads() throws Exception {
		open();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertTrue(screen.getFileStreamPath(type().getSimpleName() + "_playlist.json").exists());
		select(R.id.refresh);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(rows, shown());
		StationServer.stop();
		reopen();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), managerBroadcasts().subList(0, 2));
		assertEquals(rows, shown());
	}
}
