/*
 * Checks that the manifest's application class is in use, and that the default play mode reads
 * STREAM both before any choice and after STREAM is picked on the PodcastPreferences screen. The
 * pick is made on that screen's ListPreference, which stores it in the default SharedPreferences
 * under the key that getDefaultPlayMode reads.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void applicationStartsFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
	}

	@Test
	public void defaultPlayModeIsStreamUntilOneIsChosenOnTheScreen() {
		// This is read before the activity exists, so nothing is stored yet and the fallback must
		// be STREAM.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

		// The preference fragment is found by the container id the activity places it in.
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.DEFAULT_PLAY_MODE);
		assertEquals("Stream", playMode.getSummary());
		// setValue persists the choice, so the stored string is the enum's name.
		playMode.setValue(PlayerType.STREAM.name());
		assertEquals(PlayerType.STREAM.name(), PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, null));
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
	}
}
