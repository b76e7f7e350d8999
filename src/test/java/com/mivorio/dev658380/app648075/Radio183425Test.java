package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stations.StationServer;

/** Radio183425's jobs (StationScreenTest) as the launcher's menu opens it. */
public class Radio183425Test extends StationScreenTest {
	@Override
	Class<? extends MivorioActivity> type() {
		return Radio183425.class;
	}

	@Override
	String[] titles() {
		return new String[] {"Station One", "Station Two", "Station Ident", "Station three"};
	}

	@Override
	int assetRow() {
		return 2;
	}

	@Override
	String sharedText() {
		return "Listening to Station Two http://127.0.0.1:8765/stream/two";
	}

	/** Its playlist entry is expanded by its manager on the first start, refreshed from the menu, and loaded from the saved file after. */
	@Test
	public void theExpandedListIsRefreshedAndLoadedFromItsFile() throws Exception {
		MenuBuilder menu = optionsMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals("com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.EXPAND",
				shadowOf(screen.getApplication()).peekNextStartedService().getAction());
		AppStart.runServices();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals("Station three", service.getPlaylist().getItem(3).title);
		StationServer.stop();
		Radio183425 reopened = Robolectric.buildActivity(Radio183425.class).setup().get();
		AppStart.runServices();
		RecyclerView rows = (RecyclerView) reopened.findViewById(R.id.recycler);
		assertEquals("Station three", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(3)).title);
	}

	/** An asset that cannot be opened only closes the lookup's progress dialog. */
	@Test
	public void aMissingAssetClosesTheProgressDialog() throws Exception {
		trackInfoOfAMissingAsset();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}
}
