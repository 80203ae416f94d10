package com.lorrerex.inventory;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app name and its version, read from the PackageManager. Opened from the "about" row
 * of the drawer.
 */
public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(getString(R.string.about));

        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        TextView txtAbout = (TextView) findViewById(R.id.txtAbout);
        txtAbout.setText(getString(R.string.aboutText, getString(R.string.app_name), versionName));
    }
}
