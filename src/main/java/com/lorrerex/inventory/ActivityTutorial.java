package com.lorrerex.inventory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the steps of using the app as plain text (R.string.tutorialText). Opened from the
 * "tutorial" row of the drawer.
 */
public class ActivityTutorial extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setTitle(getString(R.string.tutorial));
    }
}
