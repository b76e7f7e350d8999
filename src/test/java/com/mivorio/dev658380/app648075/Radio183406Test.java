package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stations.StationServer;

/** Radio183406 as the launcher starts it: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class Radio183406Test {
	private ActivityController<? extends android.app.Activity> controller;
	private Radio183406 screen;
	private AudioService service;

	@Before
	public void start() throws Exception {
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

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		AppStart.runServices();
	}

	private MenuBuilder optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private void select(MenuBuilder menu, int id) throws Exception {
		screen.onOptionsItemSelected(menu.findItem(id));
		AppStart.runServices();
	}

	@Test
	public void launchShowsTheStationsAndPlaysTheFirstWithTheTimeAdvancing() {
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Station One", service.getCurrentItem().title);
		assertNotNull(((ImageView) row(0).findViewById(R.id.row_state)).getDrawable());
		assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
		assertEquals("0:00", timeText());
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
		row(1).performClick();
		AppStart.runServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Station Two", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuSetThePlaylistAndAreSaved() throws Exception {
		MenuBuilder menu = optionsMenu();
		select(menu, R.id.shuffle_mode_on);
		select(menu, R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		controller.pause().stop().destroy();
		controller = AppStart.launch();
		SharedPreferences saved = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", 0);
		assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", saved.getString("REPEAT_MODE", null));
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception {
		row(1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Station Two", shadowOf(menu).getTitle().toString());
		int share = menu.getListView().getAdapter().getCount() - 1;
		assertEquals("Share", ((MenuItem) menu.getListView().getAdapter().getItem(share)).getTitle().toString());
		shadowOf(menu).clickOnItem(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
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
		assertTrue(((RecyclerView) recreated.findViewById(R.id.recycler)).getAdapter().getItemCount() == 5);
	}

	@Test
	public void describeTrackNamesTheTitleItsDetailsAndAShareableAddress() throws Exception {
		Method describe = Radio183406.class.getDeclaredMethod("describeTrack", AudioItem.class);
		describe.setAccessible(true);
		AudioItem asset = new AudioItem("ident.mp3", "Ident", "", AudioItem.TrackType.ASSET);
		assertEquals("Listening to Ident", describe.invoke(screen, asset));
		asset.artist = "Band";
		asset.album = "Live";
		assertEquals("Listening to Ident (Band, Live)", describe.invoke(screen, asset));
		asset.artist = "";
		asset.year = "1999";
		assertEquals("Listening to Ident (Live, 1999)", describe.invoke(screen, asset));
		AudioItem stream = new AudioItem("http://127.0.0.1:8765/stream/one", "One", "", AudioItem.TrackType.LIVE);
		stream.year = "1999";
		assertEquals("Listening to One (1999) http://127.0.0.1:8765/stream/one", describe.invoke(screen, stream));
		AudioItem untitled = new AudioItem("http://127.0.0.1:8765/stream/two", "", "", AudioItem.TrackType.LIVE);
		assertEquals("Listening to http://127.0.0.1:8765/stream/two", describe.invoke(screen, untitled));
		assertEquals("Listening to ", describe.invoke(screen, (AudioItem) null));
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysOncePlaying() throws Exception {
		View time = screen.findViewById(R.id.time_current);
		click(R.id.pause);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, time.getVisibility());
	}
}
