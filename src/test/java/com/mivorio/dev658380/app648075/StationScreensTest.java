package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each job of a station screen, run on each of Radio183426, Radio183427 and Radio183428. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Radio183426"}, {"Radio183427"}, {"Radio183428"}});
	}

	private final Class<? extends Activity> type;

	@SuppressWarnings("unchecked")
	public StationScreensTest(String name) throws ClassNotFoundException {
		type = (Class<? extends Activity>) Class.forName("com.mivorio.dev658380.app648075." + name);
	}

	@After
	public void stopStations() {
		stations.StationServer.stop();
	}

	private String[] titles(Activity activity) {
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(
				type.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
	}

	@Test
	public void opensFromTheLauncherMenuAndListsItsStations() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		screen.screenshot();
		assertEquals(type, screen.activity.getClass());
		String[] titles = titles(screen.activity);
		assertEquals(screen.activity.getString(screen.activity.getResources().getIdentifier(
				type.getSimpleName() + "_activity_title", "string", screen.activity.getPackageName())),
				screen.activity.getTitle().toString());
		// the two live stations and the asset track lead every list
		assertEquals(Arrays.asList(titles).subList(0, 3), screen.rows().subList(0, 3));
		assertEquals(titles.length, screen.rows().size());
	}

	@Test
	public void autoPlaysAndItsControlsDriveTheService() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		AudioService service = screen.service();
		assertEquals(type.getSimpleName() + "/radio_playlist_648075_658380_" + type.getSimpleName().substring(5),
				service.getPlaylist().id);
		assertEquals(titles(screen.activity)[0], service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		screen.click(R.id.pause);
		assertTrue(service.isPaused());
		screen.click(R.id.play);
		assertTrue(service.isPlaying());
		screen.click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void modesAreSavedAndReachTheService() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		screen.option(R.id.shuffle_mode_on);
		screen.click(R.id.indicator_repeat);
		SharedPreferences modes = screen.activity.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity",
				Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service().getPlaylist().repeatMode);
	}

	@Test
	public void sharesATrackFromItsContextMenu() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		screen.contextAction(1, 4);
		Intent sent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles(screen.activity)[1]));
	}

	@Test
	public void showsTrackInfoForALiveStationAndTheAsset() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		String[] titles = titles(screen.activity);
		screen.contextAction(0, 6);
		assertTrue(screen.dialogText(R.id.title_text).getText().toString().startsWith(titles[0]));
		assertTrue(screen.dialogText(R.id.shoutcast_text).getText().toString()
				.startsWith(screen.activity.getString(R.string.metadata_status_online)));
		screen.ok();
		// Android prepares a managed dialog on every show, Robolectric only when it creates it
		screen.activity.removeDialog(2);
		screen.contextAction(2, 6);
		assertEquals(titles[2], screen.dialogText(R.id.title_text).getText().toString());
		assertEquals(screen.activity.getResources().getStringArray(screen.activity.getResources().getIdentifier(
				type.getSimpleName() + "_track_descriptions", "array", screen.activity.getPackageName()))[2],
				screen.dialogText(R.id.description_text).getText().toString());
	}

	@Test
	public void reachesThePreferences() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		screen.option(R.id.options_menu_preferences);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepsItsListAndPlaybackAcrossRecreation() throws Exception {
		OpenedStationScreen screen = OpenedStationScreen.open(type);
		RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
		list.getChildAt(1).performClick();
		screen.settle();
		List<String> rows = screen.rows();
		screen.recreate();
		assertEquals(rows, screen.rows());
		assertEquals(rows.get(1), screen.service().getCurrentItem().title);
		assertTrue(screen.service().isPlaying());
	}
}
