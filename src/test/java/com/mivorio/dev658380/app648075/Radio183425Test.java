package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

import org.junit.Test;

/** Radio183425 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183425Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183425.class;
	}

	@Test
	public void itsManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		itsManagerExpandsSavesRefreshesAndLoads();
	}

	/** An asset that cannot be opened only closes the lookup's progress dialog. */
	@Test
	public void aMissingAssetClosesTheProgressDialog() throws Exception {
		open();
		service.getPlaylist().folder = "missing";
		contextMenu(assetRow, R.string.audio_context_menu_track_info);
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}
}
