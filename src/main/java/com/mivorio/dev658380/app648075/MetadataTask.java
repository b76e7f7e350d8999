package com.mivorio.dev658380.app648075;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (Shoutcast's 7.html beside the stream address) and parses it
 * into a ShoutcastInfo. The listener gets onError(url, code) when the page was not usable, then
 * onResult always: the status, or ShoutcastInfo.empty() after an error.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** Codes passed to onError: the page could not be read (no answer, or not 200 OK). */
	static final int PAGE_NOT_READ = -1;
	/** Codes passed to onError: the page was read but holds no status (short or malformed). */
	static final int PAGE_NOT_STATUS = -3;

	interface DownloadListener {
		/** On the UI thread; info is ShoutcastInfo.empty() when the page was not usable. */
		void onResult(ShoutcastInfo info);

		/** On the task's worker thread; url is the stream address the task was given. */
		void onError(String url, int code);
	}

	private final DownloadListener listener;

	MetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		String url = urls[0];
		String page;
		try {
			page = read(url);
		} catch (IOException e) {
			return fail(url, PAGE_NOT_READ);
		}
		ShoutcastInfo info = parse(page);
		return info != null ? info : fail(url, PAGE_NOT_STATUS);
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		listener.onResult(info);
	}

	private ShoutcastInfo fail(String url, int code) {
		if (!isCancelled()) {
			listener.onError(url, code);
		}
		return ShoutcastInfo.empty();
	}

	/** The status page of a stream address: "http://host:8000/" gives "http://host:8000/7.html". */
	private static String read(String streamUrl) throws IOException {
		String base = streamUrl.endsWith("/") ? streamUrl.substring(0, streamUrl.length() - 1) : streamUrl;
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
		try {
			// Shoutcast serves the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The text between body tags holds seven comma-separated fields; the last, the song, may itself
	 * hold commas. Null when the page is not such a page.
	 */
	private static ShoutcastInfo parse(String page) {
		String lower = page.toLowerCase(java.util.Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}
}
