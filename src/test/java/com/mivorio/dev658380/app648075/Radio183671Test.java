package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio183671 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183671Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183671.class;
	}

	@Test
	public void itsManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		itsManagerExpandsSavesRefreshesAndLoads();
	}

	/** Its own order of a station's tags in the shared text. */
	@Test
	public void sharesTheTagsInItsOrder() throws Exception {
		open();
		assertEquals("(Album, Artist, 1999)", sharedTags());
	}

	/** A station whose status page was read is looked up again next time: only a failing one is skipped. */
	@Test
	public void looksUpALiveStationAgain() throws Exception {
		open();
		for (int i = 0; i < 2; i++) {
			View info = trackInfo(0);
			assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
			closeTrackInfo();
		}
	}

	/** An asset whose tags can't be read shows the playlist's title and description, no tags. */
	@Test
	public void showsTrackInfoOfAnUnreadableAsset() throws Exception {
		open();
		DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new IllegalArgumentException());
		View info = trackInfo(assetRow);
		assertEquals(rows.get(assetRow), text(info, R.id.title_text));
		assertEquals(assetDescription, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}
}
