package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stations.StationServer;

/** Radio183406 as the launcher starts it: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class Radio183406Test {
	/**
	 * Replaced whenever a test relaunches the app, so later steps act on the new activity.
	 */
	private ActivityController<? extends android.app.Activity> controller;
	private Radio183406 screen;
	private AudioService service;

	@Before
	public void start() throws Exception {
		// Launching in @Before means every test starts with the first station already playing.
		controller = AppStart.launch();
		screen = (Radio183406) controller.get();
		service = AppStart.service(AudioService.class);
	}

	@After
	public void stopStations() {
		StationServer.stop();
	}

	private String timeText() {
		return ((TextView) screen.findViewById(R.id.time_current)).getText().toString();
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only rows
	 * the RecyclerView has bound can be used here.
	 */
	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/**
	 * runServices follows the click so the service has acted on it before the caller checks its
	 * state.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		AppStart.runServices();
	}

	private MenuBuilder optionsMenu() {
		// A fresh MenuBuilder is filled by the screen's own onCreateOptionsMenu, so the items
		// carry the ids onOptionsItemSelected expects.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private void select(MenuBuilder menu, int id) throws Exception {
		screen.onOptionsItemSelected(menu.findItem(id));
		AppStart.runServices();
	}

	/**
	 * Prefix of the manager's broadcast actions. Only the part after it is kept, for example
	 * "PLAYLIST_SAVED".
	 */
	private static final String MANAGER = "com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The playlist manager's broadcasts since the last clear: action names, then STATUS if any. */
	private List<String> managerBroadcasts() {
		List<String> seen = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().startsWith(MANAGER)) {
				// When a status extra is present it is appended after a space, giving entries such
				// as "PLAYLIST_NOT_LOADED NOT_FOUND". The list keeps the order in which the
				// broadcasts were sent.
				String status = sent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
				seen.add(sent.getAction().substring(MANAGER.length()) + (status != null ? " " + status : ""));
			}
		}
		return seen;
	}

	/** Chooses "track info" in a row's context menu and lets the fetch it starts finish. */
	private void trackInfo(int index) throws Exception {
		// The drawables fix must come first, because the fetch shows a progress dialog whose
		// spinner is inflated from XML.
		frameworkDrawables();
		row(index).performLongClick();
		// Item 0 of the row's context menu is the track-info entry.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The task stays null when no fetch was started, as with an asset that cannot be opened or
		// a station whose status page failed before.
		TrackInfoTask task = screen.trackInfoTask;
		if (task != null) {
			// Waits at most ten seconds, and get throws if the fetch has not finished by then.
			task.get(10, TimeUnit.SECONDS);
		}
		// Idling the main looper delivers the fetch's result, so the info dialog is showing before
		// the test reads it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Under Robolectric the screen's Resources load drawable classes named in XML (ProgressDialog's
	 * spinner) through the JVM's class path, where android-all's copy is not the sandbox's class:
	 * they are given the sandbox's loader, as Android gives its own.
	 */
	private void frameworkDrawables() {
		// Both the screen's and the application's Resources are patched, since either may inflate
		// the spinner.
		for (android.content.res.Resources res : new android.content.res.Resources[] {screen.getResources(), app.getResources()}) {
			org.robolectric.util.ReflectionHelpers.setField(res, "mClassLoader", android.graphics.drawable.Drawable.class.getClassLoader());
			// The cached inflater is dropped together with the loader change.
			org.robolectric.util.ReflectionHelpers.setField(res, "mDrawableInflater", null);
		}
	}

	private String dialogText(int id) {
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// Any view that is not VISIBLE reads as null, so assertNull means the dialog hides that
		// field.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void launchShowsTheStationsAndPlaysTheFirstWithTheTimeAdvancing() {
		// Six rows, with the state icon only on the playing row 0, confirm the list and the
		// playback launched together.
		assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Station One", service.getCurrentItem().title);
		assertNotNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
		assertEquals("0:00", timeText());
		// After 3500 ms the clock reads "0:03", so it shows whole seconds and drops the remaining
		// 500 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", timeText());
	}

	@Test
	public void controlsAndARowTapChangeWhatTheServicePlays() throws Exception {
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// A row tap starts playback even from Stopped, and it moves to that row's station.
		row(1).performClick();
		AppStart.runServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Station Two", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuSetThePlaylistAndAreSaved() throws Exception {
		// One menu serves both selections, since each select only passes an item id to the screen.
		MenuBuilder menu = optionsMenu();
		select(menu, R.id.shuffle_mode_on);
		select(menu, R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// The screen is destroyed and relaunched before the file is read, so the modes must have
		// been written to the "…AudioActivity" preferences.
		controller.pause().stop().destroy();
		controller = AppStart.launch();
		SharedPreferences saved = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0);
		assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", saved.getString("REPEAT_MODE", null));
	}

	@Test
	public void aSavedShuffleModeCountsOnTheNextStart() throws Exception {
		// Playback is stopped before destroying, and commit writes the mode synchronously, so the
		// next launch reads SHUFFLE.
		click(R.id.stop);
		controller.pause().stop().destroy();
		app.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		controller = AppStart.launch();
		// The service is looked up again because the launch may have replaced the one found in
		// @Before.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.service(AudioService.class).getPlaylist().shuffleMode);
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception {
		row(1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Station Two", shadowOf(menu).getTitle().toString());
		// Share is the last entry in the context menu, so its position is derived from the adapter
		// count.
		int share = menu.getListView().getAdapter().getCount() - 1;
		assertEquals("Share", ((MenuItem) menu.getListView().getAdapter().getItem(share)).getTitle().toString());
		shadowOf(menu).clickOnItem(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is "Listening to", the title, and the stream URI, as describeTrack
		// builds it.
		assertEquals("Listening to Station Two http://127.0.0.1:8765/stream/two", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void thePreferencesEntryOpensThePreferences() throws Exception {
		select(optionsMenu(), R.id.options_menu_preferences);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void stateSurvivesARecreation() throws Exception {
		// Playing row 1 before recreate checks that the playlist, the current track and the
		// playing state are kept, and that the new screen shows them.
		row(1).performClick();
		AppStart.runServices();
		Playlist before = service.getPlaylist();
		controller.recreate();
		AppStart.runServices();
		Radio183406 recreated = (Radio183406) controller.get();
		assertNotSame(screen, recreated);
		assertTrue(before.isSameAs(service.getPlaylist()));
		assertEquals("Station Two", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Station Two", ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, recreated.findViewById(R.id.pause).getVisibility());
		assertTrue(((RecyclerView) recreated.findViewById(R.id.recycler)).getAdapter().getItemCount() == 6);
	}

	@Test
	public void describeTrackNamesTheTitleItsDetailsAndAShareableAddress() throws Exception {
		// describeTrack is private and is reached by reflection.
		Method describe = Radio183406.class.getDeclaredMethod("describeTrack", AudioItem.class);
		describe.setAccessible(true);
		// An asset with no details gives only the title, with no parentheses and no address.
		AudioItem asset = new AudioItem("ident.mp3", "Ident", "", AudioItem.TrackType.ASSET);
		assertEquals("Listening to Ident", describe.invoke(screen, asset));
		asset.artist = "Band";
		asset.album = "Live";
		// Non-empty details are joined with ", " inside parentheses, in the order artist, album,
		// year. With the artist emptied, the result is "(Live, 1999)".
		assertEquals("Listening to Ident (Band, Live)", describe.invoke(screen, asset));
		asset.artist = "";
		asset.year = "1999";
		assertEquals("Listening to Ident (Live, 1999)", describe.invoke(screen, asset));
		AudioItem stream = new AudioItem("http://127.0.0.1:8765/stream/one", "One", "", AudioItem.TrackType.LIVE);
		stream.year = "1999";
		// A live stream also gets its URI appended after the details.
		assertEquals("Listening to One (1999) http://127.0.0.1:8765/stream/one", describe.invoke(screen, stream));
		AudioItem untitled = new AudioItem("http://127.0.0.1:8765/stream/two", "", "", AudioItem.TrackType.LIVE);
		// An empty title leaves just the URI, and a null item gives an empty string.
		assertEquals("Listening to http://127.0.0.1:8765/stream/two", describe.invoke(screen, untitled));
		assertEquals("", describe.invoke(screen, (AudioItem) null));
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysOncePlaying() throws Exception {
		View time = screen.findViewById(R.id.time_current);
		// While paused, the time flips every 500 ms: hidden at 500, shown at 1000, hidden at 1500.
		click(R.id.pause);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		// Play shows the time at once, even mid-blink, and it stays shown through two more
		// seconds.
		click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theExpandedListIsSavedLoadedOnTheNextStartAndRefreshedWithASpinner() throws Exception {
		// On the first launch there is no saved list, so the manager reports NOT_FOUND, expands
		// the list from the server, and saves it as Radio183406_playlist.json.
		assertEquals("http://127.0.0.1:8765/stream/three", service.getPlaylist().getUri(3));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts().toString());
		assertTrue(app.getFileStreamPath("Radio183406_playlist.json").exists());

		// Broadcasts are cleared between launches so the second launch's sequence is checked on
		// its own.
		controller.pause().stop().destroy();
		shadowOf(app).clearBroadcastIntents();
		controller = AppStart.launch();
		screen = (Radio183406) controller.get();
		// The second launch loads the saved list, and row 3 already shows the fetched station
		// title.
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", managerBroadcasts().toString());
		assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Station three", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());

		shadowOf(app).clearBroadcastIntents();
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		// The refresh item shows an action view while the expansion is pending, and the view is
		// removed once runServices lets it finish.
		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		AppStart.runServices();
		assertNull(refresh.getActionView());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts().toString());
	}

	@Test
	public void anUnreachablePlaylistEndsInErrorAndTheScreenKeepsItsListAndPlays() throws Exception {
		// With the server stopped, a refresh gives a single ERROR broadcast with status
		// ERROR_EXPANDING. The spinner is cleared and the current list stays, so row 2's asset
		// still plays.
		StationServer.stop();
		shadowOf(app).clearBroadcastIntents();
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		AppStart.runServices();
		assertEquals("[ERROR ERROR_EXPANDING]", managerBroadcasts().toString());
		assertNull(refresh.getActionView());
		assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		row(2).performClick();
		AppStart.runServices();
		assertEquals("Station Ident", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void trackInfoOnALiveStationShowsTheStatusItsServerReports() throws Exception {
		// The dialog's lines are joined with the platform line separator, so the expected text is
		// built with it too.
		String newline = System.getProperty("line.separator");
		// Holding a stream open, and reading one byte, makes the server count one listener while
		// track info is fetched. try-with-resources closes the stream afterwards.
		try (InputStream listener = new URL("http://127.0.0.1:8765/stream/one").openStream()) {
			listener.read();
			trackInfo(0);
		}
		assertEquals("Station One" + newline + newline + "Night Drive, Part 1", dialogText(R.id.title_text));
		assertEquals(String.join(newline, "Station online", "Listeners: 1 (1)", "Peak listeners: 1",
				"Maximum listeners: 32", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals("Night drive music, live.", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOnAnAssetShowsItsTags() throws Exception {
		// The host's retriever reads no files: the tags are given for the asset's place in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk at " + offset);
		// The same offset, read from the asset, forms the key the tags are registered under, so
		// the retriever finds them for row 2.
		long offset = app.getAssets().openFd("Radio183406/radio_playlist_648075_658380_183406/station_ident.mp3").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("apk at " + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("apk at " + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		trackInfo(2);
		assertEquals("Station Ident", dialogText(R.id.title_text));
		assertEquals("Mivorio", dialogText(R.id.artist_text));
		// No album tag is given, so that field is hidden.
		assertNull(dialogText(R.id.album_text));
		assertEquals("2016", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void aStatusPageThatFailsGivesTheDialogWithoutStatusAndIsNotAskedAgain() throws Exception {
		// Row 5's status page fails. The dialog shows only the track's own data, and lastBadHtml
		// records the stream URI.
		trackInfo(5);
		assertEquals("Station Four", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("http://127.0.0.1:8765/stream/four", screen.lastBadHtml);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

		controller.recreate(); // lastBadHtml survives as "LastBad7Html"
		AppStart.runServices();
		screen = (Radio183406) controller.get();
		// The recreated screen has its own Resources, so the drawable fix is applied again.
		frameworkDrawables();
		row(5).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The URI matches the recorded failure, so no fetch starts and the dialog opens straight
		// away without status.
		assertNull(screen.trackInfoTask); // no fetch started
		ShadowLooper.idleMainLooper();
		assertEquals("Station Four", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedGivesAMessage() throws Exception {
		// Pointing the folder at a missing place makes the asset unopenable. A toast results, and
		// the task and item fields are cleared.
		service.getPlaylist().folder = "Radio183406/gone";
		trackInfo(2);
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
		assertNull(screen.trackInfoTask);
		assertNull(screen.gettingTrackInfoItem);
	}

	@Test
	public void theRingtoneFlowHandsTheTrackToSetRingtoneService() throws Exception {
		row(2).performLongClick();
		// An asset's context menu offers only two entries.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount()); // no sound entries
		// The permission is granted and the storage mounted so the request goes past its checks.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Method request = Radio183406.class.getDeclaredMethod("requestStoragePermission", int.class, int.class);
		request.setAccessible(true);
		request.invoke(screen, 3, 0); // the alarm entry on a live stream
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());

		// For the asset, the intent carries the item, the playlist's folder and TYPE_ALARM.
		// Running services then ends with RINGTONE_SET and a default alarm URI.
		request.invoke(screen, 3, 2); // the alarm entry on the ident asset
		Intent sent = shadowOf(app).peekNextStartedService();
		assertEquals("Station Ident", ((AudioItem) sent.getParcelableExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Radio183406/radio_playlist_648075_658380_183406", sent.getStringExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, sent.getIntExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", 0));
		AppStart.runServices();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
