/*
 * Builds the settings screen from its layout and routes taps: the interface settings and car
 * parameters views start their own activities. Every other click goes to the base class. Listeners
 * are attached before initialize runs.
 */
package com.milavel.driverclient.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milavel.driverclient.Activities.UtilActivities.BasicFragmentActivity;
import com.milavel.driverclient.R;

/**
 * Hosts the screen and parking settings fragments, and opens the interface settings and the car
 * parameters.
 */
public class SettingsActivity extends BasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.interface_settings).setOnClickListener(this);
        findViewById(R.id.car_parameters).setOnClickListener(this);

        super.initialize();
    }

    @Override
    public void onClick(View view) {
        // Matching by view id lets one listener serve both rows, and anything unmatched still
        // reaches the base handler.
        if (view.getId() == R.id.interface_settings) {
            startActivity(new Intent(this, InterfaceSettingsActivity.class));
        } else if (view.getId() == R.id.car_parameters) {
            startActivity(new Intent(this, CarParametersActivity.class));
        } else {
            super.onClick(view);
        }
    }
}
