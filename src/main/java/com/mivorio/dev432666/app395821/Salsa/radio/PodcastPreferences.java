package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

/**
 * Settings screen: shows PodcastPreferencesFragment under a toolbar, and reads the default play
 * mode chosen there.
 */
public class PodcastPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.podcast_preferences_toolbar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.podcast_preferences_container, new PodcastPreferencesFragment())
                    .commit();
        }
    }

    /** The PlayerType named by the DEFAULT_PLAY_MODE preference, STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", context.getString(R.string.default_play_mode_default));
        return PlayerType.valueOf(value);
    }
}
