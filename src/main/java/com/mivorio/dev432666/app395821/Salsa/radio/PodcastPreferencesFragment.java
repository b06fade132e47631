package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener 
{
    private ListPreference playModePreference;
	
	@Override
	public final void a() 
	{
		// Fails fast when called before super.onCreate has set up the preference manager.
		if (a == null) 
		{
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        
		PreferenceScreen preferenceScreen = a.a(d_3, b());
        
		// Attach the new screen and schedule binding it when it changed
		final android.support.v7.preference.d preferenceManager = a;
        boolean changed = false;
        // A repeat call with the same screen leaves changed false and posts nothing.
        if (preferenceScreen != preferenceManager.c) 
        {
            if (preferenceManager.c != null) 
            {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            changed = true;
        }
		
        if (changed && preferenceScreen != null) 
        {
            b = true;
            // The hasMessages check keeps at most one message 1 queued.
            if (c && !e.hasMessages(1)) 
            {
                e.obtainMessage(1).sendToTarget();
            }
        }
        
        // onResume dereferences this, so the screen must define a DEFAULT_PLAY_MODE preference.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

    @Override 
    public void onPause() 
    {
		super.onPause();
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
 		
        if (prefs != null) 
 		{
 			prefs.unregisterOnSharedPreferenceChangeListener(this);
 		}
	}
	  
    @Override 
    public void onResume() 
    {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        
        if (prefs != null) 
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) 
    {
        Preference prefBranch = a(key);

        // A null or non-list preference for the changed key is skipped.
        if (prefBranch instanceof ListPreference) 
        {
        	prefBranch.a(((ListPreference) prefBranch).f());
        }
    }
	
}
