/*
 * A preference fragment that inflates the podcast preference screen and keeps the summary of each
 * list preference showing its selected entry. The play mode summary is filled in on resume. The
 * change listener is registered on resume and unregistered on pause, so summaries update only
 * while the fragment is in the foreground.
 */
package com.mivorio.dev658380.app648075;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	static public final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
	
    // Installs the preference screen and looks up the play mode list
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires the DEFAULT_PLAY_MODE key in the XML to be a ListPreference.
        playModePreference = (ListPreference) findPreference(DEFAULT_PLAY_MODE);
    }    

	@Override
	public void onPause() {
		super.onPause();
	
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (null != sharedPreferences) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// This requires the stored value to match one of the list's entries, because toString is
		// called on getEntry's result.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (null != sharedPreferences) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}    

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference(key) can return null for keys not on this screen, and instanceof then skips them.
        final Preference pref = findPreference(key);
        
        if (pref instanceof ListPreference)
        {
        	final ListPreference lp = (ListPreference)pref;
        	// For a value that matches no entry, getEntry returns null and the summary is set to
        	// null, with no exception.
        	lp.setSummary(lp.getEntry());
        }
	}
}
