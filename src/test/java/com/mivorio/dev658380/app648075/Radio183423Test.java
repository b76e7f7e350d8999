package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

/** Radio183423 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183423Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183423.class;
	}

	/** An asset that cannot be opened shows the track's title and description alone. */
	@Test
	public void aMissingAssetShowsItsTitleAndDescription() throws Exception {
		open();
		service.getPlaylist().folder = "missing";
		View info = trackInfo(assetRow);
		assertEquals(rows.get(assetRow), text(info, R.id.title_text));
		assertEquals(assetDescription, text(info, R.id.description_text));
	}
}
