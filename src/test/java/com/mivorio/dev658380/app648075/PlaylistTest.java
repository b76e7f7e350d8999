/*
 * Robolectric tests of Playlist built from the Radio183406 resource arrays: stepping under each
 * shuffle and repeat mode, identity between separately built lists, parcelling of an AudioItem,
 * and reading of PLS and M3U text. Most lists come from fixedList, which feeds the four string
 * arrays to a PlaylistExpander without any network access. expandingFetchesOnlyThePlaylistEntries
 * is the only test that starts the static StationServer and fetches a playlist entry from it. The
 * @After method stops that server after every test, so a failed assertion cannot leave it running
 * for later tests or classes.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The asset folder that fixed and expanded lists carry; expandingFetchesOnlyThePlaylistEntries
	 * expects the expanded list to keep it.
	 */
	private static final String FOLDER = "Radio183406/radio_playlist_648075_658380_183406";
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void stopStations() {
		// Runs even when a test never started the server, because StationServer is static and
		// shared by every class that uses it.
		StationServer.stop();
	}

	/** Built as Radio183406 builds its fixed list: from the four arrays, nothing fetched. */
	private Playlist fixedList(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		// Fields are set directly on the builder, so the folder must be in place before
		// withResources and build read it.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.folder = FOLDER;
		// The returned builder is kept, so the modes below are set on the builder that build()
		// runs on.
		builder = builder.withResources(context, R.array.Radio183406_track_files, R.array.Radio183406_track_titles,
				R.array.Radio183406_track_descriptions, R.array.Radio183406_track_types);
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		return builder.build();
	}

	@Test
	public void sequentialAdvanceFollowsTheRepeatModeAtTheEndOfATrack() {
		// With OFF, an automatic advance stops at the end, but a manual one wraps. Example: on a
		// five-track list, last is 4, and the list starts at 3.
		Playlist off = fixedList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		int last = off.size() - 1;
		off.setCurrentIndex(last - 1);
		assertTrue(off.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(last, off.getCurrentIndex());
		// False means nothing is left to play, and the index stays on the last track instead of
		// moving.
		assertFalse("the list ends after its last track", off.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(last, off.getCurrentIndex());
		assertTrue("a user step wraps", off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		// previous() from index 0 wraps backwards to the last index, mirroring the manual wrap
		// forward.
		off.previous();
		assertEquals(last, off.getCurrentIndex());

		// ONE_TRACK holds an automatic advance on index 1, while a manual step still moves to 2.
		Playlist one = fixedList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		assertTrue(one.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		one.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		// ALL_TRACKS makes even an automatic advance wrap from the last track to 0.
		Playlist all = fixedList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(last);
		assertTrue(all.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceARound() {
		// Starting at 2 and advancing until false must visit every index exactly once, counting
		// the starting track. A repeat fails the add, and a missing track fails the size check.
		Playlist off = fixedList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		Set<Integer> played = new HashSet<Integer>();
		played.add(2);
		while (off.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			assertTrue("played twice: " + off.getCurrentIndex(), played.add(off.getCurrentIndex()));
		}
		assertEquals(off.size(), played.size());

		// ALL_TRACKS never ends a shuffled run. Three rounds cross at least two round boundaries,
		// and no step may land on the track it left.
		Playlist all = fixedList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(0);
		for (int i = 0; i < 3 * all.size(); i++) {
			int before = all.getCurrentIndex();
			assertTrue(all.advance(Playlist.AdvanceReason.AUTOMATIC));
			assertTrue(all.isValidIndex(all.getCurrentIndex()));
			assertTrue(before != all.getCurrentIndex());
		}
	}

	@Test
	public void aRebuiltListIsTheSamePlaylistButNotThisObject() {
		// The two lists differ only in shuffle mode. isSameAs still matches them while isEqualTo
		// does not, so isEqualTo holds only for the object itself.
		Playlist list = fixedList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist copy = fixedList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		assertTrue(list.isSameAs(copy));
		assertFalse(list.isEqualTo(copy));
		assertTrue(list.isEqualTo(list));
		assertFalse(list.isSameAs(null));
		// A list built with another folder and none of the arrays must not count as the same
		// playlist.
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(context);
		other.folder = "Radio183420/radio_playlist_648075_658380_183420";
		assertFalse(list.isSameAs(other.build()));

		// indexOf finds an item taken from a separately built list, so lookup matches by content
		// rather than by object.
		AudioItem item = copy.getItem(1);
		assertEquals(1, list.indexOf(item));
		assertTrue(AudioItem.areSame(list.getItem(1), item));
		assertFalse(AudioItem.areSame(list.getItem(1), AudioItem.empty()));
		assertFalse(AudioItem.areSame(null, item));
		// An index equal to size() is one past the end and gives null rather than an exception.
		assertNull(list.getItem(list.size()));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// Item 2 is the "Station Ident" asset. An artist is set so the parcel also carries a field
		// the arrays never fill.
		AudioItem item = fixedList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(2);
		item.artist = "Band";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The position must be rewound to 0 before reading, or readParcelable starts after the
		// data just written.
		parcel.setDataPosition(0);
		AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(read.isSameAs(item));
		assertEquals("Station Ident", read.title);
		assertEquals(item.description, read.description);
		assertEquals("Band", read.artist);
		assertTrue(read.isAsset());
		assertFalse(read.hasShareableUri());
	}

	@Test
	public void expandingFetchesOnlyThePlaylistEntries() throws Exception {
		// The raw arrays are read again here, so the expanded list can be compared entry by entry
		// against the resources.
		String[] files = context.getResources().getStringArray(R.array.Radio183406_track_files);
		String[] types = context.getResources().getStringArray(R.array.Radio183406_track_types);
		// Entry 3 is typed as a playlist, which is what makes the arrays expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Radio183406_track_types, R.array.Radio183406_track_files));
		Playlist fixed = fixedList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(AudioItem.TrackType.PLAYLIST, fixed.getItem(3).type);

		// Expanding fetches entry 3 from the local server, so the server must be up before expand
		// runs.
		StationServer.start();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Radio");
		Playlist expanded = expander.expand(files,
				context.getResources().getStringArray(R.array.Radio183406_track_titles),
				context.getResources().getStringArray(R.array.Radio183406_track_descriptions), types).build();
		// The size stays the same because the fetched entry yields one live stream, which replaces
		// entry 3 in place.
		assertEquals(files.length, expanded.size());
		assertEquals("http://127.0.0.1:8765/stream/three", expanded.getUri(3));
		assertEquals("Station three", expanded.getItem(3).title);
		assertTrue(expanded.getItem(3).type.isLive());
		// Every entry except 3 keeps its URI and type exactly as the fixed list has them.
		for (int i : new int[] {0, 1, 2, 4}) {
			assertEquals(files[i], expanded.getUri(i));
			assertEquals(fixed.getItem(i).type, expanded.getItem(i).type);
		}
		assertTrue(expanded.getItem(4).isCacheable());
		assertEquals(FOLDER, expanded.folder);
		// The expanded list still counts as the same playlist as the fixed one, even though entry
		// 3 now points at a stream.
		assertTrue(expanded.isSameAs(fixed));

		// a "playlist" entry that never ends: cancel stops the fetch from another thread
		final Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander(FOLDER, "Radio");
		// A stream URL typed as a playlist never finishes downloading, so expand blocks on this
		// thread until cancelled.
		Thread worker = new Thread(() -> endless.expand(new String[] {"http://127.0.0.1:8765/stream/one"},
				new String[] {"One"}, new String[] {""}, new String[] {"playlist"}));
		worker.start();
		// The pause gives the worker time to begin fetching, so isRunning can be true.
		Thread.sleep(300);
		assertTrue(endless.isRunning());
		endless.cancel();
		// The join is capped at five seconds, so a cancel that fails to stop the fetch fails the
		// test instead of hanging it.
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertTrue(endless.isCancelled());
	}

	@Test
	public void playlistFilesAreReadByTheirRules() throws Exception {
		// PLS reading: keys are matched without regard to case (FILE1 and file2). Entries are
		// ordered by number, not by line. A relative "one.mp3" resolves against the list URL's
		// directory. An entry with no Title gets the fallback title, and the description applies
		// to every entry.
		List<AudioItem> pls = Playlist.PlaylistExpander.readPlaylist("http://host/lists/a.txt",
				"\n[Playlist]\nfile2=http://host/b\nTitle2=Bee\nFILE1=one.mp3\nNumberOfEntries=2\nVersion=2\n",
				"Fallback", "desc");
		assertEquals(2, pls.size());
		assertEquals("http://host/lists/one.mp3", pls.get(0).uri);
		assertEquals("Fallback", pls.get(0).title);
		assertEquals("http://host/b", pls.get(1).uri);
		assertEquals("Bee", pls.get(1).title);
		assertEquals("desc", pls.get(1).description);

		// M3U reading: an #EXTINF title names the next URI, and blank and other # lines are
		// skipped. "/two" resolves against the host root, an untitled entry gets the fallback
		// title, and the entries are read as live.
		List<AudioItem> m3u = Playlist.PlaylistExpander.readPlaylist("http://host/lists/a.m3u",
				"#EXTM3U\n#EXTINF:-1,First One\nhttp://host/1\n\n# comment\n/two\n", "Fallback", "");
		assertEquals(2, m3u.size());
		assertEquals("First One", m3u.get(0).title);
		assertEquals("http://host/two", m3u.get(1).uri);
		assertEquals("Fallback", m3u.get(1).title);
		assertTrue(m3u.get(1).type.isLive());
	}
}
