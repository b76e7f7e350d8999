package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A station screen opened as a user reaches it: the app started by the launcher, then the screen
 * chosen from the launcher screen's options menu. The checks here are the jobs every station screen
 * does; each screen's test calls them on its own code.
 */
final class StationScreen {
	ActivityController<? extends Activity> controller;
	Activity screen;
	final AudioService service;

	private StationScreen(ActivityController<? extends Activity> controller) {
		this.controller = controller;
		this.screen = controller.get();
		this.service = AppStart.service(AudioService.class);
	}

	/** Starts the app, stops the launcher screen's playback and opens the screen from its options menu. */
	static StationScreen open(Class<? extends Activity> type) throws Exception {
		ActivityController<? extends Activity> launcher = AppStart.launch();
		Activity start = launcher.get();
		start.findViewById(R.id.stop).performClick();
		AppStart.runServices();
		MenuBuilder menu = new MenuBuilder(start);
		start.onCreateOptionsMenu(menu);
		CharSequence label = start.getPackageManager().getActivityInfo(new ComponentName(start, type), 0)
				.loadLabel(start.getPackageManager());
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == R.id.options_menu_screens && label.equals(menu.getItem(i).getTitle())) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("no menu entry " + label, entry);
		start.onOptionsItemSelected(entry);
		Intent intent = shadowOf(start).getNextStartedActivity();
		launcher.pause().stop();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		AppStart.runServices();
		return new StationScreen(controller);
	}

	/** Closes the screen and opens it again with the intent it was opened with. */
	void reopen() throws Exception {
		Intent intent = screen.getIntent();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screen.getClass(), intent).setup();
		AppStart.runServices();
		screen = controller.get();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int index) {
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

	void select(MenuBuilder menu, int id) throws Exception {
		screen.onOptionsItemSelected(menu.findItem(id));
		AppStart.runServices();
	}

	/** Long-presses the row and picks the context menu's entry with that title. */
	void chooseFromContextMenu(int index, String title) throws Exception {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				AppStart.runServices();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Saves what the screen shows to target/<name>.png. */
	void screenshot(String name) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the main looper until the condition holds; background tasks deliver through it. */
	static void await(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	// The jobs.

	void listsItsStationsAndPlaysTheFirst(int rows, String first) throws Exception {
		assertEquals(rows, list().getAdapter().getItemCount());
		screenshot(screen.getClass().getSimpleName());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(first, service.getCurrentItem().title);
		assertTrue(service.getPlaylist().getItem(0).title.equals(first));
	}

	void controlsAndARowTapChangeWhatTheServicePlays(String second) throws Exception {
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

	void shuffleAndRepeatAreSetAndSaved() throws Exception {
		MenuBuilder menu = optionsMenu();
		select(menu, R.id.shuffle_mode_on);
		select(menu, R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		SharedPreferences saved = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0);
		assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", saved.getString("REPEAT_MODE", null));
		select(optionsMenu(), R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
	}

	void sharesTheTrack(int index, String text) throws Exception {
		chooseFromContextMenu(index, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Opens the track info of the row and waits for dialog 2 to show it; answers the dialog's view. */
	View trackInfo(int index, String title) throws Exception {
		chooseFromContextMenu(index, "Track info");
		await(() -> trackInfoView() != null && text(trackInfoView(), R.id.title_text).startsWith(title));
		return trackInfoView();
	}

	void closeTrackInfo() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		// Robolectric prepares a managed dialog only when it creates it (Android does on every show),
		// so dialog 2 is dropped to be prepared again, as Android would.
		screen.removeDialog(2);
	}

	/** The view of the track info dialog (dialog 2) while it shows, else null. */
	private static View trackInfoView() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog.findViewById(R.id.scrollview);
			}
		}
		return null;
	}

	void showsTrackInfoOfALiveStationAndTheAsset(int live, String liveTitle, int asset, String assetTitle)
			throws Exception {
		View info = trackInfo(live, liveTitle);
		assertTrue(text(info, R.id.title_text).startsWith(liveTitle));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Station online"));
		closeTrackInfo();
		info = trackInfo(asset, assetTitle);
		assertEquals(assetTitle, text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	void opensThePreferences() throws Exception {
		select(optionsMenu(), R.id.options_menu_preferences);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
	}

	void keepsItsStateAcrossARecreation(String second) throws Exception {
		row(1).performClick();
		AppStart.runServices();
		Playlist before = service.getPlaylist();
		int rows = list().getAdapter().getItemCount();
		controller.recreate();
		AppStart.runServices();
		assertNotSame(screen, controller.get());
		screen = controller.get();
		assertTrue(before.isSameAs(service.getPlaylist()));
		assertEquals(second, service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(second, text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(rows, list().getAdapter().getItemCount());
	}
}
