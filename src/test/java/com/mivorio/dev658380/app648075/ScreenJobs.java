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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every station screen does, each run on one screen as the app starts it: the launcher
 * comes up, its station is stopped, and the screen is opened from the launcher's options menu.
 * Expected texts come from the screen's own resource arrays.
 */
final class ScreenJobs {
	final Class<? extends Activity> type;
	ActivityController<? extends Activity> controller;
	Activity screen;
	final AudioService service;
	final String[] files;
	final String[] titles;
	final String[] descriptions;

	ScreenJobs(Class<? extends Activity> type) throws Exception {
		this.type = type;
		open();
		service = AppStart.service(AudioService.class);
		Application app = RuntimeEnvironment.getApplication();
		files = app.getResources().getStringArray(resource(type.getSimpleName() + "_track_files", "array"));
		titles = app.getResources().getStringArray(resource(type.getSimpleName() + "_track_titles", "array"));
		descriptions = app.getResources().getStringArray(resource(type.getSimpleName() + "_track_descriptions", "array"));
	}

	private static int resource(String name, String kind) {
		Application app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(name, kind, app.getPackageName());
	}

	/** Launches the app, stops the launcher's station and opens this screen through its menu entry. */
	private void open() throws Exception {
		ActivityController<? extends Activity> launcher = AppStart.launch();
		launcher.get().findViewById(R.id.stop).performClick();
		AppStart.runServices();
		String label = RuntimeEnvironment.getApplication().getString(resource(type.getSimpleName() + "_activity_title", "string"));
		MenuBuilder menu = optionsMenu(launcher.get());
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == R.id.options_menu_screens && label.equals(menu.getItem(i).getTitle().toString())) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("no menu entry " + label, entry);
		launcher.get().onOptionsItemSelected(entry);
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		launcher.pause();
		controller = Robolectric.buildActivity(type, intent).setup();
		launcher.stop();
		screen = controller.get();
		AppStart.runServices();
		assertEquals(label, screen.getTitle().toString());
	}

	private static MenuBuilder optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private void select(int id) throws Exception {
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
		AppStart.runServices();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		AppStart.runServices();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int index) {
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context-menu entry with this title. */
	private void contextMenu(int index, String entry) throws Exception {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(titles[index], shadowOf(menu).getTitle().toString());
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (entry.equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				AppStart.runServices();
				return;
			}
		}
		throw new AssertionError("no context-menu entry " + entry);
	}

	/** The list shows the screen's stations (screenshot in target/), the first plays and its time runs. */
	void listsItsStationsAndPlaysTheFirst() throws Exception {
		assertEquals(titles.length, list().getAdapter().getItemCount());
		assertEquals(titles[1], text(row(1), R.id.row_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles[0], service.getCurrentItem().title);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/" + type.getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Pause, play, stop and a row tap reach AudioService. */
	void controlsPlayPauseStopAndARowTap() throws Exception {
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		row(1).performClick();
		AppStart.runServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles[1], service.getCurrentItem().title);
	}

	/** Shuffle and repeat from the options menu set the playlist and are saved when the screen stops. */
	void shuffleAndRepeatAreSetAndSaved() throws Exception {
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

	/** The row's context menu shares the station with its address. */
	void sharesFromTheContextMenu() throws Exception {
		contextMenu(1, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + titles[1] + " " + files[1], sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** With tags on the station, the shared text lists them as the screen's own rule orders them. */
	void sharesTheTagsInItsOrder(String tags) throws Exception {
		AudioItem item = service.getPlaylist().getItem(1);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		contextMenu(1, "Share");
		assertEquals("Listening to " + titles[1] + " " + tags + " " + files[1],
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Track info of a live station shows its status page; of the asset track, its title and description. */
	void showsTrackInfoOfALiveStationAndTheAsset() throws Exception {
		Dialog info = trackInfo(0);
		assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith(titles[0]));
		assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Station online"));
		((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
		int asset = java.util.Arrays.asList(files).indexOf("station_ident.mp3");
		info = trackInfo(asset);
		assertEquals(titles[asset], text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(descriptions[asset], text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** A station whose status page was read is looked up again next time: only a failing one is skipped. */
	void looksUpALiveStationAgain() throws Exception {
		for (int i = 0; i < 2; i++) {
			Dialog info = trackInfo(0);
			assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Station online"));
			((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
			screen.removeDialog(2);
		}
	}

	/** An asset whose tags can't be read (no details) shows the playlist's title and description, no tags. */
	void showsTrackInfoOfAnUnreadableAsset() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new IllegalArgumentException());
		int asset = java.util.Arrays.asList(files).indexOf("station_ident.mp3");
		Dialog info = trackInfo(asset);
		assertEquals(titles[asset], text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(descriptions[asset], text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** Picks "Track info" on the row and waits for the fetch to open dialog 2. */
	private Dialog trackInfo(int index) throws Exception {
		ShadowDialog.reset();
		contextMenu(index, "Track info");
		for (int tries = 0; tries < 100; tries++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()
					&& dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no track info for " + titles[index]);
	}

	/** The options menu's preferences entry opens the preferences screen. */
	void opensThePreferences() throws Exception {
		select(R.id.options_menu_preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** A recreated screen shows the station the service still plays. */
	void keepsItsStateThroughARecreation() throws Exception {
		row(1).performClick();
		AppStart.runServices();
		controller.recreate();
		AppStart.runServices();
		assertNotSame(screen, controller.get());
		screen = controller.get();
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(titles.length, list().getAdapter().getItemCount());
	}

	/**
	 * The manager expanded and saved the list on the first start; a new start loads the saved file
	 * (here edited), and the refresh action expands it again from the stations.
	 */
	void itsManagerLoadsExpandsAndSaves() throws Exception {
		controller.pause().stop().destroy();
		AppStart.runServices(); // the save that onStop asks for
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath(type.getSimpleName() + "_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains(titles[0]));
		Files.write(saved.toPath(), json.replace(titles[0], "Saved " + titles[0]).getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals("Saved " + titles[0], text(row(0), R.id.row_title));
		select(R.id.refresh);
		assertEquals(titles[0], text(row(0), R.id.row_title));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"" + titles[0]));
	}
}
