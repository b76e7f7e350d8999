package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs every station screen does, run on one screen as the app starts it: the launcher first,
 * then the screen picked from the launcher's options menu. Each screen's test calls these.
 */
final class StationScreenJobs {
	static final String AUDIO_PREFS = "com.mivorio.dev658380.app648075.AudioActivity";

	private StationScreenJobs() {
	}

	/**
	 * Starts the app, stops what the launcher plays unless asked not to, and opens the screen from
	 * the launcher's options menu by the label the manifest gives it; the screen is set up and the
	 * services have run.
	 */
	static ActivityController<? extends Activity> open(Class<? extends Activity> screen, boolean stopLauncher)
			throws Exception {
		ActivityController<? extends Activity> launcher = AppStart.launch();
		if (stopLauncher) {
			click(launcher.get(), R.id.stop);
		}
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		CharSequence label = pm.getActivityInfo(new ComponentName(app, screen), 0).loadLabel(pm);
		MenuBuilder menu = new MenuBuilder(launcher.get());
		launcher.get().onCreateOptionsMenu(menu);
		assertTrue(launcher.get().onOptionsItemSelected(find(menu, label)));
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// As on a device: the launcher pauses, the screen comes up, the launcher stops under it.
		launcher.pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		launcher.stop();
		AppStart.runServices();
		letPlay();
		return controller;
	}

	static MenuItem find(Menu menu, CharSequence title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.toString().equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static AudioService audio() {
		return AppStart.service(AudioService.class);
	}

	/** The rows show the station's tracks; saves a screenshot to target/<screen>.png. */
	static void listsStations(Activity screen, String... titles) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		View root = screen.getWindow().getDecorView();
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		assertTrue(texts(root).contains(titles[0]));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", screen.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The screen plays its first station at start, then pause, play and stop work through AudioService. */
	static void playsPausesStops(Activity screen, String firstUri) throws Exception {
		assertTrue(audio().isPlaying());
		assertEquals(firstUri, audio().getCurrentItem().uri);
		click(screen, R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(audio().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(screen, R.id.stop);
		assertTrue(audio().isStopped());
	}

	/** Shuffle and repeat from the options menu reach the playlist and are saved. */
	static void savesModes(Activity screen) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		android.content.SharedPreferences prefs = screen.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	/** Track info from the row's context menu: the live station's status page, the asset's own texts. */
	static void showsTrackInfo(Activity screen, int liveIndex, int assetIndex) throws Exception {
		TextView shoutcast = trackInfo(screen, liveIndex).findViewById(R.id.shoutcast_text);
		assertTrue(shoutcast.getText().toString(), shoutcast.getText().toString()
				.startsWith(screen.getString(R.string.metadata_status_online)));
		Dialog assetInfo = trackInfo(screen, assetIndex);
		AudioItem asset = audio().getPlaylist().getItem(assetIndex);
		assertEquals(asset.title, ((TextView) assetInfo.findViewById(R.id.title_text)).getText().toString());
		assertEquals(asset.description, ((TextView) assetInfo.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, assetInfo.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Picks "track info" for a row and waits for dialog 2. */
	static Dialog trackInfo(Activity screen, int index) throws Exception {
		contextItem(screen, index, R.string.audio_context_menu_track_info);
		for (int i = 0; i < 100 && !isTrackInfo(ShadowDialog.getLatestDialog()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(isTrackInfo(dialog));
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it (a device prepares it at
		// each showDialog), so the next track's info gets a new one.
		screen.removeDialog(2);
		return dialog;
	}

	private static boolean isTrackInfo(Dialog dialog) {
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	/** Share from a row's context menu sends the station's text. */
	static void shares(Activity screen, int index, String expectedPart) {
		contextItem(screen, index, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(expectedPart));
	}

	/** The options menu holds the preferences entry, which opens PodcastPreferences. */
	static void opensPreferences(Activity screen) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.options_menu_preferences)));
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** A recreated screen shows the same list and leaves the playing station alone. */
	static void survivesRecreation(ActivityController<? extends Activity> controller, int rows) throws Exception {
		AudioItem playing = audio().getCurrentItem();
		assertTrue(audio().isPlaying());
		controller.recreate();
		AppStart.runServices();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		assertEquals(rows, list.getAdapter().getItemCount());
		assertTrue(audio().isPlaying());
		assertEquals(playing.uri, audio().getCurrentItem().uri);
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	static void contextItem(Activity screen, int index, int titleRes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (screen.getString(titleRes).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no context-menu entry " + screen.getString(titleRes));
	}

	static void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		AppStart.runServices();
		letPlay();
	}

	/** A second passes: the player prepares a stream it was given. */
	static void letPlay() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static java.util.List<String> texts(View view) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, java.util.List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
