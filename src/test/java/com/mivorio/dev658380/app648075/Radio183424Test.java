package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Radio183424's jobs (StationScreenTest) as the launcher's menu opens it. */
public class Radio183424Test extends StationScreenTest {
	@Override
	Class<? extends MivorioActivity> type() {
		return Radio183424.class;
	}

	@Override
	String[] titles() {
		return new String[] {"Station One", "Station Three", "Station Ident", "Evening Show"};
	}

	@Override
	int assetRow() {
		return 2;
	}

	@Override
	String sharedText() {
		return "Listening to Station Three http://127.0.0.1:8765/stream/three";
	}

	/** An asset that cannot be opened shows the track's title and description alone. */
	@Test
	public void aMissingAssetShowsTheTitleAndDescription() throws Exception {
		trackInfoOfAMissingAsset();
		assertEquals("Station Ident", trackInfo(R.id.title_text));
		assertEquals("The station's ident tone.", trackInfo(R.id.description_text));
	}
}
