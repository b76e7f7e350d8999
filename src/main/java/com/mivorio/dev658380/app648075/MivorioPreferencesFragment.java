package com.mivorio.dev658380.app648075;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	public MivorioPreferencesFragment() {
		super();
	}
	
	/**
	 * Left empty, so this fragment adds nothing when onCreatePreferences is called.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
