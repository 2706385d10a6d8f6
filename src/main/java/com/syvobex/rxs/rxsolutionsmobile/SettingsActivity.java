package com.syvobex.rxs.rxsolutionsmobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the settings that Globals reads: web service URL, pharmacy ID, operator ID and the global
 * delivery type flag, all kept in the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
