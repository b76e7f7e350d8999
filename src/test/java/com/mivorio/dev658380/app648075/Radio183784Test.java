package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.lang.reflect.Method;

import org.junit.Test;

/** Radio183784 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183784Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183784.class;
	}

	@Test
	public void itsManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		itsManagerExpandsSavesRefreshesAndLoads();
	}

	/** Its own share text: the title, the artist, album and year the track has, and a shareable address. */
	@Test
	public void theShareTextNamesTheTracksDetailsAndAShareableAddress() throws Exception {
		open();
		Method text = Radio183784.class.getDeclaredMethod("getNowPlayingText", AudioItem.class);
		text.setAccessible(true);
		AudioItem asset = new AudioItem("ident.mp3", "Ident", "", AudioItem.TrackType.ASSET);
		asset.artist = "Band";
		asset.year = "1999";
		assertEquals("Listening to Ident (Band, 1999)", text.invoke(screen, asset));
		AudioItem stream = new AudioItem("http://127.0.0.1:8765/stream/one", "One", "", AudioItem.TrackType.LIVE);
		stream.album = "Live";
		assertEquals("Listening to One (Live) http://127.0.0.1:8765/stream/one", text.invoke(screen, stream));
	}
}
