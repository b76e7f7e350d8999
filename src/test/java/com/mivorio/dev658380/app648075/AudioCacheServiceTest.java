/*
 * Drives AudioCacheService through its intents under Robolectric and checks both its cache map and
 * the broadcasts that it and the services it starts send. Each test starts StationServer and
 * registers one receiver that records every matching broadcast into heard. Tests then send actions
 * through send and wait with await, which also runs the services started on the way. Downloading,
 * a repeated download, deleting, saving and reloading the map across a service restart, and
 * failing downloads are covered.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.mivorio.dev658380.app648075.";
	/**
	 * Served by the local server started in setUp; the first test compares the cached bytes with a
	 * fresh fetch of this address.
	 */
	private static final String URL = "http://127.0.0.1:8765/files/episode-1.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast matching the filter, in arrival order; await consumes it from the front.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	/**
	 * Null until the first send, which creates the service; later sends reuse that one instance,
	 * so its cache map carries across calls.
	 */
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted, that is readable and writable, to the code under
		// test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StationServer.start();
		// One filter takes the saver's SAVED action and the seven AudioCache events; await matches
		// on the ending of the action.
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCacheSaver.broadcast.SAVED");
		for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE",
				"LOADED", "ERROR"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + event);
		}
		// Broadcasts carrying CATEGORY_DEFAULT match only filters that list it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** Sends an AudioCache action to the service (started on the first) as the screens do. */
	private AudioCacheService send(String action, String key, String value) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra." + key, value);
		if (controller == null) {
			controller = Robolectric.buildService(AudioCacheService.class, intent).create();
		}
		// Flags 0 and start id 1; get() returns the service, so tests can read its map directly.
		return controller.withIntent(intent).startCommand(0, 1).get();
	}

	/**
	 * Runs the services started on the way (downloader, saver, loader) and delivers broadcasts until
	 * the given AudioCache broadcast arrives; returns it.
	 */
	@SuppressWarnings("unchecked")
	private Intent await(String action) throws Exception {
		// Polls for up to 10 seconds, sleeping 10 ms between rounds so background downloads can
		// progress.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Idling the main looper delivers pending broadcasts into heard.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records started services, so each is created here and given its
			// intent.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				Robolectric.buildService(type, started).create().startCommand(0, 1);
			}
			for (int i = 0; i < heard.size(); i++) {
				if (heard.get(i).getAction().endsWith(action)) {
					// Everything before the match is dropped with it: with heard [STATUS_CHANGE,
					// DOWNLOADING, DOWNLOADED], await("DOWNLOADED") finds i=2, clears the first
					// two and removes the match, so later awaits see only newer broadcasts.
					heard.subList(0, i).clear();
					return heard.remove(0);
				}
			}
		}
		throw new AssertionError("no " + action + " broadcast");
	}

	private AudioCacheService download(String url) throws Exception {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", url);
		// The DOWNLOADING broadcast must name the requested address in FROM_URI.
		assertEquals(url, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
		await("AudioCache.broadcast.DOWNLOADED");
		return service;
	}

	@Test
	public void downloadLeavesTheWholeFileInTheCacheMarkedDownloaded() throws Exception {
		AudioCacheService service = send("DOWNLOAD", "FROM_URI", URL);
		// The first status change seen must report the request as queued.
		assertEquals(CacheItem.CacheState.QUEUED.name(), await("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(URL, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
		Intent done = await("AudioCache.broadcast.DOWNLOADED");

		File file = new File(done.getStringExtra(PREFIX + "extra.TO_PATH"));
		// The file must lie directly in the service's cache directory.
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		try (InputStream in = new URL(URL).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		assertTrue(service.isDownloaded(URL));
		assertEquals(file.getPath(), service.getPath(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(URL));
	}

	@Test
	public void secondDownloadAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = download(URL);
		send("DOWNLOAD", "FROM_URI", URL);
		Intent answer = await("ALREADY_IN_CACHE");
		assertEquals(service.getPath(URL), answer.getStringExtra(PREFIX + "extra.TO_PATH"));
		// After the repeat request the status is READY, and no downloader may have been started
		// for it.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(URL));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheFileAndTheMark() throws Exception {
		AudioCacheService service = download(URL);
		File file = new File(service.getPath(URL));
		send("DELETE", "FROM_URI", URL);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(URL));
		// Deleting keeps the entry, now READY and no longer downloaded.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(URL));
	}

	@Test
	public void cacheMapSurvivesARestartOfTheService() throws Exception {
		send("LOAD_CACHE", "FILENAME", "Radio183406_cache.dat");
		await("LOADED");
		String path = download(URL).getPath(URL);
		// Destroying the service saves its map, which the saver answers with SAVED.
		controller.destroy();
		await("SAVED");

		// Forgetting the controller makes the next send build a new service instance.
		controller = null;
		AudioCacheService restarted = send("LOAD_CACHE", "FILENAME", "Radio183406_cache.dat");
		// Right after the start the map is still empty; loading finishes only later, with LOADED.
		assertFalse(restarted.hasItem(URL));
		await("LOADED");
		assertTrue(restarted.isDownloaded(URL));
		assertEquals(path, restarted.getPath(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getStatus(URL));
	}

	@Test
	public void failedDownloadEndsInErrorAndLeavesNoFileMarkedReady() throws Exception {
		// An address the stand-in doesn't serve, and a server that breaks off after a few bytes of 1000.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Port 0 asks for any free port, and backlog 1 takes the one connection; the thread
			// answers 200 with Content-Length 1000 but sends only the three bytes "ID3" before
			// closing.
			new Thread(() -> {
				try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000\r\n\r\nID3")
							.getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					// the test fails on the missing broadcast
				}
			}).start();
			// The first address gets no file from the local server, and the second breaks off
			// mid-body; both must end the same way.
			for (String url : new String[] {"http://127.0.0.1:8765/files/missing",
					"http://127.0.0.1:" + server.getLocalPort() + "/files/half.mp3"}) {
				AudioCacheService service = send("DOWNLOAD", "FROM_URI", url);
				await("AudioCache.broadcast.ERROR");
				assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
				assertFalse(service.isDownloaded(url));
				assertFalse(new File(service.getPath(url)).exists());
				// Neither the cache file nor a .part file beside it may remain.
				assertFalse(new File(service.getPath(url) + ".part").exists());
			}
		}
	}
}
