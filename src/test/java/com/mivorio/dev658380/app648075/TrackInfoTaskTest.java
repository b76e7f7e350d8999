/*
 * Starts a fresh local StationServer before each test, runs MetadataTask and StreamInfoTask
 * against it, and checks what their callbacks receive. The run helper waits on the task's result,
 * then idles the main looper, so the UI-thread callbacks have fired before any assert. One shared
 * listener appends both MetadataTask outcomes to a single list in call order. StreamInfoTask hands
 * its TrackDetails to its own list.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stations.StationServer;

/** The track-info tasks as the screens run them: execute, then the result on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * The base URL of the station server, built from the port StationServer.start answers.
	 */
	private String stations;
	/**
	 * Holds ShoutcastInfo results and, from onError, "url code" strings, in the order the
	 * callbacks ran.
	 */
	private final List<Object> results = new ArrayList<>();
	private final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
		@Override
		public void onResult(ShoutcastInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	@Before
	public void freshStations() throws Exception {
		// A server left running by another test is stopped first, so each test gets a fresh one.
		StationServer.stop();
		stations = "http://127.0.0.1:" + StationServer.start(0);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	private void run(AsyncTask<String, Void, ?> task, String url) throws Exception {
		// The 10 s timeout turns a hung task into a TimeoutException instead of a stalled test.
		task.execute(url).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStationStatusIsParsedIntoItsFields() throws Exception {
		// Holding a stream open and reading a byte keeps one listener connected while the status
		// is read, which the counts of 1 below rely on.
		try (InputStream listening = new URL(stations + "/stream/one").openStream()) {
			listening.read();
			run(new MetadataTask(listener), stations + "/stream/one");
		}
		assertEquals(1, results.size());
		ShoutcastInfo info = (ShoutcastInfo) results.get(0);
		assertEquals(1, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(1, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Night Drive, Part 1", info.getSongTitle());
	}

	@Test
	public void unreadableOrMalformedPagesReportTheStreamUrlThenEmptyInfo() throws Exception {
		run(new MetadataTask(listener), stations + "/stream/nosuch");
		// An unreadable page gives two results: onError with the stream URL and -1, then onResult
		// with the shared empty info.
		assertEquals(stations + "/stream/nosuch -1", results.get(0));
		assertSame(ShoutcastInfo.empty(), results.get(1));

		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each page is malformed in its own way: only six fields, a non-number in the second
		// field, or no HTML wrapper. Each one yields -3.
		String[] pages = {
				"<html><body>1,1,1,32,1,128</body></html>",
				"<html><body>1,x,1,32,1,128,Song</body></html>",
				"1,1,1,32,1,128,Song" };
		for (int i = 0; i < pages.length; i++) {
			// A fresh page per round, so each handler's lambda captures its own bytes.
			byte[] page = pages[i].getBytes(StandardCharsets.UTF_8);
			// Each page sits at 7.html below its own folder, the status page read below the URL
			// the task is given.
			other.createContext("/" + i + "/7.html", exchange -> {
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
		}
		other.start();
		try {
			for (int i = 0; i < pages.length; i++) {
				// Cleared every round, so index 0 is this page's error.
				results.clear();
				String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/" + i + "/";
				run(new MetadataTask(listener), url);
				// The page is the assert message, naming which one failed.
				assertEquals(pages[i], url + " -3", results.get(0));
				assertSame(ShoutcastInfo.empty(), results.get(1));
			}
		} finally {
			// Stopped in finally with no delay, so a failing assert still frees the port.
			other.stop(0);
		}
	}

	@Test
	public void remoteFileTagsBecomeDetailsAndAnUnreadableFileGivesNull() throws Exception {
		String file = stations + "/files/song-a.mp3";
		// The shadow retriever answers these tags for this URL.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "song-a");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		List<TrackDetails> details = new ArrayList<>();
		run(new StreamInfoTask(details::add), file);
		TrackDetails tags = details.get(0);
		assertEquals("song-a", tags.title);
		assertEquals("Artist", tags.artist);
		assertEquals("Album", tags.album);
		assertEquals("1999", tags.year);

		String missing = stations + "/files/missing";
		// Setting this data source throws, and the task then passes null to its callback.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
		run(new StreamInfoTask(details::add), missing);
		assertNull(details.get(1));
	}
}
