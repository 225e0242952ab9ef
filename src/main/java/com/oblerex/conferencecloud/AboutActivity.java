/*
 * Shows the app's version name, read from the package manager, in the about screen, and leaves the
 * text blank if the package lookup fails.
 */
package com.oblerex.conferencecloud;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView)findViewById(R.id.textAboutVersion);
        try {
            // Flags 0 is enough here because versionName is part of the basic package info.
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, name));
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("");
        }
    }
}
