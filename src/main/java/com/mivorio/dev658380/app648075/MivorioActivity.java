package com.mivorio.dev658380.app648075;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content layout, so a subclass can look
 * up its views right after super.onCreate. The options menu gets the preferences entry and one
 * entry for each other screen of getActivityClasses().
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Sets the screen's content view; called by onCreate right after super.onCreate. */
	protected abstract void setContentLayout();

	/** Fully-qualified class names of the app's screens. */
	public abstract String[] getActivityClasses();

	/** The screen's ActivityHelper answer (purchase check). */
	protected abstract boolean isHelperEnabled();

	/**
	 * -1 means "not set": a background of -1 leaves the controls as they are, a foreground of -1
	 * takes the colour from the toolbar theme.
	 */
	protected abstract void applyColors(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	/** The subclass's onCreate has inflated its controls by now; no explicit colours are set. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyColors(-1, -1);
	}

	protected void setActivityTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Adds the base's own items after the subclass's: the preferences entry, then one entry per
	 * other screen, labelled as the manifest labels it; the item id is the index in
	 * getActivityClasses(). The result decides whether the menu shows.
	 */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		menu.add(Menu.NONE, R.id.options_menu_preferences, Menu.NONE, R.string.options_menu_preferences);
		String[] classes = getActivityClasses();
		PackageManager packageManager = getPackageManager();
		for (int i = 0; i < classes.length; i++) {
			if (!classes[i].equals(getClass().getName())) {
				try {
					CharSequence label = packageManager.getActivityInfo(new ComponentName(this, classes[i]), 0)
							.loadLabel(packageManager);
					menu.add(R.id.options_menu_screens, i, Menu.NONE, label);
				} catch (PackageManager.NameNotFoundException e) {
					// A screen the manifest does not declare cannot be opened, so it gets no entry.
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.options_menu_preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (item.getGroupId() == R.id.options_menu_screens) {
			startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the billing service whether the named product was bought (the screens pass "none").
	 */
	public static class ActivityHelper {
		public boolean check(Activity activity, String name) {
			return BillingStandIn.isPurchased(activity, name);
		}
	}
}
