package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A station screen driven as a person drives it: opened from the launcher's options menu, its rows
 * tapped and long-pressed, its controls clicked, with the services running as Android runs them.
 */
final class OpenedStationScreen {
	final ActivityController<? extends Activity> controller;
	Activity activity;

	private OpenedStationScreen(ActivityController<? extends Activity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/**
	 * Starts the app, stops the station it plays, picks the screen's entry in the launcher's
	 * options menu and opens it.
	 */
	static OpenedStationScreen open(Class<? extends Activity> type) throws Exception {
		ActivityController<? extends Activity> start = AppStart.launch();
		Activity launcher = start.get();
		// the first station, playing since the start, is stopped before going to another screen
		launcher.findViewById(R.id.stop).performClick();
		AppStart.runServices();
		String label = launcher.getString(launcher.getResources().getIdentifier(
				type.getSimpleName() + "_activity_title", "string", launcher.getPackageName()));
		MenuItem entry = null;
		Menu menu = new RoboMenu(launcher);
		launcher.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (label.contentEquals(menu.getItem(i).getTitle())) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("no menu entry " + label, entry);
		launcher.onOptionsItemSelected(entry);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		start.pause();
		OpenedStationScreen screen = new OpenedStationScreen(Robolectric.buildActivity(type, intent).setup());
		start.stop();
		screen.settle();
		return screen;
	}

	/** Delivers what the screen started to its services and lets the player and list run on. */
	void settle() throws Exception {
		AppStart.runServices();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		AppStart.runServices();
	}

	AudioService service() {
		return AppStart.service(AudioService.class);
	}

	/** The titles the list shows, top to bottom. */
	List<String> rows() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/** Clicks a control of the screen (a view it shows, or one that reaches its onClick). */
	void click(int id) throws Exception {
		View view = activity.findViewById(id);
		if (view == null) {
			view = new View(activity);
			view.setId(id);
		}
		((View.OnClickListener) activity).onClick(view);
		settle();
	}

	/** Picks an entry of the screen's options menu. */
	void option(int id) throws Exception {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no option " + activity.getResources().getResourceEntryName(id), item);
		activity.onOptionsItemSelected(item);
		settle();
	}

	/** Long-presses a row and picks the context-menu entry of that group. */
	void contextAction(int row, int group) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(row).createContextMenu(menu);
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				picked = menu.getItem(i);
			}
		}
		assertNotNull("no context entry of group " + group, picked);
		activity.onContextItemSelected(picked);
		settle();
	}

	/** Waits for a task running off the main thread until the latest dialog holds the view. */
	TextView dialogText(int id) throws Exception {
		for (int i = 0; i < 200; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
			if (view != null) {
				return (TextView) view;
			}
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no dialog shows " + activity.getResources().getResourceEntryName(id));
	}

	/** Closes the latest dialog with its OK button. */
	void ok() throws Exception {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Saves a picture of the screen to target/NAME.png. */
	void screenshot() throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", activity.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The screen is destroyed and made again, as on rotation. */
	void recreate() throws Exception {
		controller.recreate();
		activity = controller.get();
		settle();
	}
}
