/*
 * Sets up the driver's information screen from the activity_information layout. initialize runs
 * only after setContentView, so it works on the inflated views.
 */
package com.milavel.driverclient.Activities;

import android.os.Bundle;

import com.milavel.driverclient.Activities.UtilActivities.BasicFragmentActivity;
import com.milavel.driverclient.R;

/**
 * Hosts ZebraFragment: the driver's balance and the payment.
 */
public class InformationActivity extends BasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        super.initialize();
    }
}
