package com.mivorio.dev658380.app648075;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary matching its selected entry while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	static public final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
	
    // Installs the preference screen, schedules binding it and looks up the play mode list
    @Override
    public final void a() {
        // This needs the preference manager created in super.onCreate.
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = a_4.a(d_3, a_4.b);
        final PreferenceManager pm = a_4;
        boolean result = false;
        // Only a different screen replaces the current one. Any previous screen is handled first.
        if (screen != pm.b) {
            if (pm.b != null) {
                pm.b.l();
            }

            pm.b = screen;
            result = true;
        }

        if (result && screen != null) {
            b = true;
            // The binding message is queued at most once, and only when c_3 is set.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        
        // A ListPreference must exist under DEFAULT_PLAY_MODE, because onResume dereferences it.
        playModePreference = (ListPreference)a_4.b.b(DEFAULT_PLAY_MODE);
    }    

	@Override
	public void onPause() {
		super.onPause();
	
		SharedPreferences sharedPreferences = PreferenceManager.a(getActivity());
		if (null != sharedPreferences) {
			// This mirrors the registration in onResume, so changes are only handled while the
			// fragment is visible.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshed on every resume, because changes made while paused are not observed.
		playModePreference.a(playModePreference.f().toString());
		
		SharedPreferences sharedPreferences = PreferenceManager.a(getActivity());
		if (null != sharedPreferences) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}    

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // a(key) can return null for keys not on this screen, and instanceof then skips them.
        final Preference pref = a(key);
        
        if (pref instanceof ListPreference)
        {
        	final ListPreference lp = (ListPreference)pref;
        	lp.a(lp.f());
        }
	}
}
