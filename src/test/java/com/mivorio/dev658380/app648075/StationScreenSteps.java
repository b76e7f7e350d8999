package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A station screen opened as a user opens it: the app starts at its launcher screen, and the
 * screen is picked by its title from that screen's options menu. The jobs every station screen
 * does are here, so each screen's test runs them through its own code.
 */
final class StationScreenSteps {
	ActivityController<? extends Activity> controller;
	Activity screen;
	final AudioService service;

	private StationScreenSteps(ActivityController<? extends Activity> controller) {
		this.controller = controller;
		this.screen = controller.get();
		this.service = AppStart.service(AudioService.class);
	}

	static StationScreenSteps open(Class<? extends Activity> type, int titleId) throws Exception {
		ActivityController<? extends Activity> launcher = AppStart.launch();
		Activity first = launcher.get();
		// The launcher screen's own station is stopped first: a screen starts its first station
		// only while nothing plays.
		first.findViewById(R.id.stop).performClick();
		AppStart.runServices();
		MenuBuilder menu = new MenuBuilder(first);
		first.onCreateOptionsMenu(menu);
		first.onOptionsItemSelected(item(menu, first.getString(titleId)));
		Intent intent = shadowOf(first).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		launcher.pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		launcher.stop();
		AppStart.runServices();
		return new StationScreenSteps(controller);
	}

	private static MenuItem item(MenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int index) {
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		AppStart.runServices();
	}

	MenuBuilder optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	void select(int id) throws Exception {
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		AppStart.runServices();
	}

	/** Long-presses the row and picks the context menu's entry with that title. */
	void contextMenu(int index, String entry) throws Exception {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				AppStart.runServices();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + entry);
	}

	/** The track info dialog once the screen's lookup has finished. */
	Dialog trackInfo(int index) throws Exception {
		contextMenu(index, screen.getString(R.string.audio_context_menu_track_info));
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info shown");
	}

	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	// The jobs, each through the screen's own code.

	/** The list shows, the first station plays, and a screenshot is saved as target/<screen>.png. */
	void listsItsStationsAndPlaysTheFirst(int count, String first) throws Exception {
		assertEquals(count, list().getAdapter().getItemCount());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(first, service.getCurrentItem().title);
		assertEquals(first, text(R.id.track_title));
		assertNotNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", screen.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	void pausesPlaysStopsAndPlaysATappedRow(String second) throws Exception {
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		row(1).performClick();
		AppStart.runServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(second, service.getCurrentItem().title);
	}

	void setsShuffleAndRepeatAndSavesThem() throws Exception {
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

	void sharesARowFromItsContextMenu(int index, String expected) throws Exception {
		contextMenu(index, screen.getString(R.string.audio_context_menu_share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(expected, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A live station's track info shows its status page: the song after the title, then the status. */
	void showsTrackInfoOfALiveStation(int index, String title, String song) throws Exception {
		Dialog info = trackInfo(index);
		String newline = System.getProperty("line.separator");
		assertEquals(title + newline + newline + song, text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	/** The asset track's track info: its title and description, no station status. */
	void showsTrackInfoOfTheAsset(int index, String title, String description) throws Exception {
		Dialog info = trackInfo(index);
		assertEquals(title, text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		assertEquals(description, text(info, R.id.description_text));
	}

	void opensThePreferences() throws Exception {
		select(R.id.options_menu_preferences);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
	}

	void keepsPlayingTheTappedRowThroughARecreation(String second, int count) throws Exception {
		row(1).performClick();
		AppStart.runServices();
		Playlist before = service.getPlaylist();
		controller.recreate();
		AppStart.runServices();
		Activity recreated = controller.get();
		assertNotSame(screen, recreated);
		screen = recreated;
		assertTrue(before.isSameAs(service.getPlaylist()));
		assertEquals(second, service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(second, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertNotNull(list().getAdapter());
		assertEquals(count, list().getAdapter().getItemCount());
	}

	/**
	 * The list holds an entry to expand: its manager has expanded it (the entry's stations stand in
	 * its place) and saved it; the refresh entry expands it anew; a new start loads the saved file.
	 */
	void expandsSavesRefreshesAndLoadsItsList(String station, int count, int row, String expanded) throws Exception {
		assertEquals(count, list().getAdapter().getItemCount());
		assertEquals(expanded, rows().getItem(row).title);
		assertTrue(screen.getFileStreamPath(station + "_playlist.json").exists());
		List<String> sent = managerBroadcasts(station);
		AudioItem before = rows().getItem(row);
		select(R.id.refresh);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent.toString());
		assertNotSame(before, rows().getItem(row));
		assertEquals(count, list().getAdapter().getItemCount());
		controller.pause().stop().destroy();
		AppStart.runServices();
		assertEquals("PLAYLIST_SAVED", sent.get(2));
		sent.clear();
		StationScreenSteps again = open(screen.getClass(), screen.getResources().getIdentifier(
				station + "_activity_title", "string", screen.getPackageName()));
		assertEquals("PLAYLIST_LOADED", sent.get(0));
		assertEquals(count, again.list().getAdapter().getItemCount());
		assertEquals(expanded, again.rows().getItem(row).title);
	}

	PlaylistAdapter rows() {
		return (PlaylistAdapter) list().getAdapter();
	}

	private static List<String> managerBroadcasts(String station) {
		List<String> sent = new ArrayList<>();
		String prefix = "com.mivorio.dev658380.app648075." + station + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent.getAction().substring(prefix.length()));
			}
		}, filter);
		return sent;
	}
}
