/*
 * Stand-in for the radio stations' servers, which can't be had here. A small HTTP server on
 * 127.0.0.1 (port 8765, the port the track arrays name; tests may take another) serving, for the stations "one", "two",
 * "three" and "four":
 *   /stream/<station>          a live stream of plain audio bytes (silent MP3 frames, audio/mpeg,
 *                              no length); each open connection counts as a listener
 *   /stream/<station>/7.html   the station's status page in Shoutcast's 7.html form
 *                              <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG</body></html>
 *                              computed from its own state (listeners connected now, their peak,
 *                              distinct clients among them, the configured maximum and bitrate,
 *                              the current song); a station that keeps its statistics private
 *                              ("four") answers 403 there
 *   /playlists/<name>.pls|.m3u playlist files naming the streams: <name> a station, or "all"
 *   /files/<name>.mp3          a downloadable file (ID3 title tag + silent frames), Content-Length set
 * Anything else answers 404. Not the stations' real software; JDK only.
 */
package stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {
	public static final int PORT = 8765;
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	/** One station: its configuration and its listeners. */
	private static final class Station {
		final int maxListeners, bitrate;
		final String song;
		final boolean publicStatus;
		int current, peak;
		final Map<String, Integer> clients = new HashMap<>(); // client -> open connections

		Station(int maxListeners, int bitrate, String song, boolean publicStatus) {
			this.maxListeners = maxListeners;
			this.bitrate = bitrate;
			this.song = song;
			this.publicStatus = publicStatus;
		}

		synchronized void join(String client) {
			current++;
			peak = Math.max(peak, current);
			clients.merge(client, 1, Integer::sum);
		}

		synchronized void leave(String client) {
			current--;
			clients.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
		}

		synchronized String statusPage() {
			return "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + clients.size()
					+ "," + bitrate + "," + song + "</body></html>";
		}
	}

	private static final Map<String, Station> STATIONS = new LinkedHashMap<>();
	private static HttpServer server;
	private static ExecutorService pool;

	/** Starts the server on 127.0.0.1:8765 with fresh stations; does nothing when it runs already. */
	public static void start() throws IOException {
		start(PORT);
	}

	/** The same on another port (0: any free one, for tests); returns the port it serves on. */
	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			return server.getAddress().getPort();
		}
		STATIONS.clear();
		STATIONS.put("one", new Station(32, 128, "Night Drive, Part 1", true));
		STATIONS.put("two", new Station(64, 64, "Morning Calls", true));
		STATIONS.put("three", new Station(16, 192, "", true));
		STATIONS.put("four", new Station(8, 96, "Late Talk", false));
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StationServer");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(pool);
		s.createContext("/", StationServer::handle);
		s.start();
		server = s;
		return s.getAddress().getPort();
	}

	/** Stops the server and closes its streams. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String[] p = ex.getRequestURI().getPath().split("/");
			Station st = p.length > 2 ? STATIONS.get(p[2]) : null;
			if (p.length == 3 && p[1].equals("stream") && st != null) {
				stream(ex, st);
			} else if (p.length == 4 && p[1].equals("stream") && st != null && p[3].equals("7.html")) {
				send(ex, st.publicStatus ? 200 : 403, "text/html", (st.publicStatus ? st.statusPage() : "Forbidden").getBytes(StandardCharsets.UTF_8));
			} else if (p.length == 3 && p[1].equals("playlists") && p[2].matches("\\w+\\.(pls|m3u)")) {
				String name = p[2].substring(0, p[2].lastIndexOf('.'));
				boolean pls = p[2].endsWith(".pls");
				StringBuilder b = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
				int n = 0;
				for (String station : STATIONS.keySet()) {
					if (name.equals("all") || name.equals(station)) {
						String url = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/stream/" + station;
						n++;
						b.append(pls ? "File" + n + "=" + url + "\nTitle" + n + "=Station " + station + "\nLength" + n + "=-1\n"
								: "#EXTINF:-1,Station " + station + "\n" + url + "\n");
					}
				}
				if (n == 0) {
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					if (pls) {
						b.append("NumberOfEntries=").append(n).append("\nVersion=2\n");
					}
					send(ex, pls ? "audio/x-scpls" : "audio/x-mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else if (p.length == 3 && p[1].equals("files") && p[2].matches("[\\w-]+\\.mp3")) {
				send(ex, "audio/mpeg", file(p[2].substring(0, p[2].length() - 4)));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		send(ex, 200, type, body);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length); // Content-Length
		ex.getResponseBody().write(body);
	}

	/** Sends silent frames at the station's bitrate in real time while the client stays connected. */
	private static void stream(HttpExchange ex, Station st) throws IOException {
		String agent = ex.getRequestHeaders().getFirst("User-Agent");
		String client = ex.getRemoteAddress().getAddress().getHostAddress() + " " + agent;
		byte[] frame = frame(st.bitrate);
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-br", String.valueOf(st.bitrate));
		st.join(client);
		try {
			ex.sendResponseHeaders(200, 0); // chunked: no length
			OutputStream out = ex.getResponseBody();
			while (!Thread.currentThread().isInterrupted()) {
				out.write(frame);
				out.flush();
				Thread.sleep(26); // one frame lasts 1152 / 44100 s
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away or the server stops
		} finally {
			st.leave(client);
		}
	}

	/** One silent MPEG-1 Layer III frame, 44.1 kHz mono, at the given bitrate (kbit/s). */
	private static byte[] frame(int bitrate) {
		int index = 0;
		while (BITRATES[index] != bitrate) {
			index++;
		}
		byte[] f = new byte[144 * bitrate * 1000 / 44100];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0xFB;
		f[2] = (byte) (index << 4);
		f[3] = (byte) 0xC4;
		return f;
	}

	/** A downloadable file: an ID3v2.3 tag with the name as title, then two seconds of 128 kbit/s frames. */
	private static byte[] file(String name) {
		byte[] title = name.getBytes(StandardCharsets.ISO_8859_1);
		int frameSize = title.length + 1;
		int tagSize = 10 + frameSize;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tagSize >> 7), (byte) (tagSize & 0x7F)});
		b.writeBytes(new byte[] {'T', 'I', 'T', '2', 0, 0, (byte) (frameSize >> 8), (byte) frameSize, 0, 0, 0});
		b.writeBytes(title);
		byte[] frame = frame(128);
		for (int i = 0; i < 77; i++) {
			b.writeBytes(frame);
		}
		return b.toByteArray();
	}
}
