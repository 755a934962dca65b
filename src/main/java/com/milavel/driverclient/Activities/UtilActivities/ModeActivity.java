/*
 * Exposes the ClientMode that an implementing activity reports through getMode.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import com.milavel.driverclient.Api.ClientMode;

public interface ModeActivity {

    ClientMode getMode();

}
