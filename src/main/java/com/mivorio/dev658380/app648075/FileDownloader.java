/*
 * Runs one download thread per source address, tracked in a map that both the start handler and
 * the threads lock on. A start request adds and starts a thread unless one already runs for that
 * address; a cancel request only raises that thread's flag. Each thread removes its own entry when
 * it ends, and whichever side leaves the map empty stops the service.
 */
package com.mivorio.dev658380.app648075;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads extra.FROM_URI into extra.TO_PATH on a thread of its own per
 * address, and broadcasts DOWNLOADING when the transfer starts, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written under TO_PATH + ".part"
 * and takes its name only when complete. A CANCEL action with the address
 * stops a running download.
 */
public class FileDownloader extends Service {
	/**
	 * Keyed by FROM_URI and guarded by its own monitor, so a repeated request for an address
	 * already downloading is ignored.
	 */
	private final HashMap<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Updated under the map lock, so a finishing thread stops the service with the newest start id
	 * rather than its own.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String from = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
		synchronized (downloads) {
			lastStartId = startId;
			Download running = downloads.get(from);
			if ("com.mivorio.dev658380.app648075.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				if (running != null) {
					running.cancelled = true;
				}
			} else if (running == null && from != null) {
				Download download = new Download(intent);
				downloads.put(from, download);
				download.start();
			}
			// Runs when this request started nothing, such as a cancel with nothing running or a
			// request without FROM_URI.
			if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void send(String event, String from, String to, Boolean autoplay, String error) {
		Intent broadcast = new Intent("com.mivorio.dev658380.app648075.FileDownloader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", from);
		if (to != null) {
			broadcast.putExtra("com.mivorio.dev658380.app648075.extra.TO_PATH", to);
		}
		if (autoplay != null) {
			broadcast.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", autoplay);
		}
		if (error != null) {
			broadcast.putExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE", error);
		}
		sendBroadcast(broadcast);
	}

	private class Download extends Thread {
		private final Intent request;
		/**
		 * Set from the main thread and read by the worker between buffer reads, so it must be
		 * volatile.
		 */
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
		}

		@Override
		public void run() {
			String from = request.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
			String to = request.getStringExtra("com.mivorio.dev658380.app648075.extra.TO_PATH");
			File target = new File(to);
			File part = new File(to + ".part");
			try {
				// When the target already exists and OVERWRITE is false, nothing is fetched,
				// DOWNLOADED is sent at once and no DOWNLOADING comes first.
				if (request.getBooleanExtra("com.mivorio.dev658380.app648075.extra.OVERWRITE", false)
						|| !target.exists()) {
					if (!fetch(from, to, part)) {
						part.delete();
						send("CANCELLED", from, null, null, null);
						return;
					}
					// The rename happens only after a complete fetch, so the target path never
					// holds a partial file.
					if (!part.renameTo(target)) {
						throw new IOException("Unable to write " + to);
					}
				}
				send("DOWNLOADED", from, to,
						request.getBooleanExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false), null);
			} catch (IOException e) {
				part.delete();
				send("ERROR", from, null, null, e.toString());
			} finally {
				// This runs on every exit, including the early return after a cancel, so the entry
				// is always removed.
				synchronized (downloads) {
					downloads.remove(from);
					if (downloads.isEmpty()) {
						stopSelf(lastStartId);
					}
				}
			}
		}

		/** Writes the response into part; false when cancelled. */
		private boolean fetch(String from, String to, File part) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			try {
				String accept = request.getStringExtra("com.mivorio.dev658380.app648075.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				// Any status other than 200 becomes an IOException, which run turns into an ERROR
				// broadcast.
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request
						.getStringArrayListExtra("com.mivorio.dev658380.app648075.extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String mimeType : unacceptable) {
						// Matching is by prefix: a listed "text/html" also rejects "text/html;
						// charset=utf-8".
						if (type.startsWith(mimeType)) {
							throw new IOException("Unacceptable content type " + type);
						}
					}
				}
				send("DOWNLOADING", from, to, null, null);
				// This is -1 when the server sends no length, and the completeness check below is
				// then skipped.
				int length = connection.getContentLength();
				long count = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; count += n) {
						if (cancelled) {
							return false;
						}
						out.write(buffer, 0, n);
					}
				}
				// For example, with length 1000 and a stream that ends after 600 bytes, this
				// throws "600 of 1000 bytes", and run deletes the part file.
				if (length >= 0 && count != length) {
					throw new IOException("Incomplete download: " + count + " of " + length + " bytes");
				}
				return true;
			} finally {
				connection.disconnect();
			}
		}
	}
}
