/*
 * Puts the app name and, on a second line after "Version ", the build's version name into the
 * About text view. Before that it titles the action bar and shows the operator ID as the subtitle.
 */
package com.syvobex.rxs.rxsolutionsmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((Globals)getApplication()).setupActionBar(this, getSupportActionBar());
        ((TextView)findViewById(R.id.textAbout)).setText(getString(R.string.app_name) + "\nVersion " + BuildConfig.VERSION_NAME);
    }
}
