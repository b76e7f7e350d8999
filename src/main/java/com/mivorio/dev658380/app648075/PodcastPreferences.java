/*
 * A settings screen that shows the podcast preference fragment under an optional toolbar with an
 * up button. It also has a static lookup for the default play mode stored by that fragment.
 * Whenever the screen stops, AdManager is notified.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;
	
	/**
	 * Returns STREAM when no preferences are available or no value has been saved.
	 */
	public static PlayerType getDefaultPlayMode(final Context context) {
		PlayerType returnValue = PlayerType.STREAM;		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (null != pref) {			
			// The stored string must be the name of a PlayerType constant, otherwise valueOf
			// throws.
			returnValue = PlayerType.valueOf(pref.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, PlayerType.STREAM.name()));				
		}		
		return returnValue;
	} 		
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_preferences_layout);
        
        // Display the preference fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        
        // The layout may lack a toolbar. In that case any existing support action bar is
        // configured instead, and if there is none the bar setup is skipped.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
        	setSupportActionBar(toolbar);        	
        }
        
        final ActionBar bar = getSupportActionBar();
        if (null != bar) {
	        bar.setDisplayShowHomeEnabled(true);
	        bar.setDisplayUseLogoEnabled(false);        
	        bar.setDisplayShowTitleEnabled(true);        
	        bar.setDisplayHomeAsUpEnabled(true);     
	        bar.setHomeButtonEnabled(true);
	        bar.setTitle(R.string.options_menu_preferences);
        }            
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	switch (item.getItemId()) {
    	// Up simply finishes this activity. The superclass handler is still called for every item,
    	// including home.
    	case android.R.id.home:
    		finish();
    		break;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }    

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		// The superclass stop runs before the ad notification.
		super.onStop();
		
		// Let the ad handling know that this activity has stopped
		AdManager.onActivityStop(PodcastPreferences.this);				
	}
}
