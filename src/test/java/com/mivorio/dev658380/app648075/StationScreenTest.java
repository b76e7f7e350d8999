package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stations.StationServer;

/**
 * The jobs of a station screen, run through one screen (a subclass per screen: each is its own
 * code) as the app reaches it: the launcher's options menu opens it after the launcher's station
 * was stopped. Row 0 of every screen is a live station, {@link #assetRow()} its asset track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StationScreenTest {
	ActivityController<? extends Activity> controller;
	MivorioActivity screen;
	AudioService service;

	abstract Class<? extends MivorioActivity> type();

	/** The rows' titles, in order. */
	abstract String[] titles();

	abstract int assetRow();

	@Before
	public void openFromTheLauncher() throws Exception {
		ActivityController<? extends Activity> launcher = AppStart.launch();
		service = AppStart.service(AudioService.class);
		launcher.get().findViewById(R.id.stop).performClick();
		AppStart.runServices();
		String label = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new android.content.ComponentName(launcher.get(), type()), 0)
				.loadLabel(launcher.get().getPackageManager()).toString();
		MenuBuilder menu = new MenuBuilder(launcher.get());
		launcher.get().onCreateOptionsMenu(menu);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(label)) {
				entry = menu.getItem(i);
			}
		}
		launcher.get().onOptionsItemSelected(entry);
		Intent opened = shadowOf(launcher.get()).getNextStartedActivity();
		launcher.pause();
		controller = Robolectric.buildActivity(type(), opened).setup();
		launcher.stop();
		AppStart.runServices();
		screen = (MivorioActivity) controller.get();
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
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

	void select(MenuBuilder menu, int id) throws Exception {
		screen.onOptionsItemSelected(menu.findItem(id));
		AppStart.runServices();
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	void contextMenu(int row, String entry) throws Exception {
		row(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		AppStart.runServices();
	}

	/** The track-info dialog's text of that view, once the lookup has opened it. */
	String trackInfo(int id) throws Exception {
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void opensFromTheLauncherListsItsStationsAndPlaysTheFirst() throws Exception {
		assertEquals(type(), screen.getClass());
		assertEquals(titles().length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles().length; i++) {
			assertEquals(titles()[i], ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(i)).title);
		}
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles()[0], service.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(((TextView) screen.findViewById(R.id.time_current)).getText().toString().matches("0:0[23]"));
		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/" + type().getSimpleName() + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void controlsAndARowTapChangeWhatTheServicePlays() throws Exception {
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		row(1).performClick();
		AppStart.runServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles()[1], service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatSetThePlaylistAndAreSaved() throws Exception {
		MenuBuilder menu = optionsMenu();
		select(menu, R.id.shuffle_mode_on);
		select(menu, R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		SharedPreferences saved = screen.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0);
		assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", saved.getString("REPEAT_MODE", null));
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception {
		contextMenu(1, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(sharedText(), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** What sharing row 1 sends. */
	abstract String sharedText();

	@Test
	public void trackInfoOfALiveStation() throws Exception {
		contextMenu(0, "Track info");
		assertTrue(trackInfo(R.id.title_text).startsWith(titles()[0]));
		assertTrue(trackInfo(R.id.shoutcast_text).startsWith("Station online"));
	}

	@Test
	public void trackInfoOfTheAssetTrack() throws Exception {
		contextMenu(assetRow(), "Track info");
		assertEquals(titles()[assetRow()], trackInfo(R.id.title_text));
		assertEquals("The station's ident tone.", trackInfo(R.id.description_text));
		assertEquals("", trackInfo(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAStationWhoseStatusPageCannotBeReadShowsItsTitle() throws Exception {
		StationServer.stop();
		contextMenu(0, "Track info");
		assertEquals(titles()[0], trackInfo(R.id.title_text));
		assertEquals("", trackInfo(R.id.shoutcast_text));
	}

	/** Asks for the asset track's info with its file missing from the playlist's folder. */
	void trackInfoOfAMissingAsset() throws Exception {
		service.getPlaylist().folder = "missing";
		contextMenu(assetRow(), "Track info");
	}

	@Test
	public void thePreferencesEntryOpensThePreferences() throws Exception {
		select(optionsMenu(), R.id.options_menu_preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stateSurvivesARecreation() throws Exception {
		row(1).performClick();
		AppStart.runServices();
		controller.recreate();
		AppStart.runServices();
		Activity recreated = controller.get();
		assertNotSame(screen, recreated);
		assertEquals(titles()[1], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, recreated.findViewById(R.id.pause).getVisibility());
		assertEquals(titles().length, ((RecyclerView) recreated.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
