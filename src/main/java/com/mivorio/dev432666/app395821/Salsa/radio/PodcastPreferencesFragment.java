/*
 * Builds the podcast settings screen from an XML resource and keeps each list setting's summary
 * showing its chosen label. The play-mode list is looked up once at creation and given its summary
 * on every resume. After that, the change listener updates it, and that listener is registered
 * only between onResume and onPause.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener 
{
    /**
     * Looked up in onCreatePreferences, so onResume relies on that having run and on the key
     * existing in the resource.
     */
    private ListPreference playModePreference;
	
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	{
		// Inflates the screen and attaches it; throws when called before super.onCreate.
		addPreferencesFromResource(R.xml.podcast_preferences);
        
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

    @Override 
    public void onPause() 
    {
		super.onPause();
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
 		
        if (prefs != null) 
 		{
 			prefs.unregisterOnSharedPreferenceChangeListener(this);
 		}
	}
	  
    @Override 
    public void onResume() 
    {
        super.onResume();
        // The listener reports only later changes, so the label for the value already stored is
        // set here.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        if (prefs != null) 
        {
            // Paired with the unregister in onPause, so summaries update only while the screen is
            // in the foreground.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) 
    {
        // Keys not on this screen give null, which fails the instanceof test and is ignored.
        Preference prefBranch = findPreference(key);

        if (prefBranch instanceof ListPreference) 
        {
        	// Uses the entry, the shown label, not the stored value.
        	prefBranch.setSummary(((ListPreference) prefBranch).getEntry());
        }
    }
	
}
