package com.mivorio.dev658380.app648075;

/**
 * A live stream's status as its Shoutcast server's 7.html page gives it:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the server has no source (offline). */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance meaning "no status"; callers compare it by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	String getSongTitle() {
		return songTitle;
	}
}
