/*
 * Holds the latest location fix with its time, accuracy and speed.
 */
package com.milavel.driverclient.Services.Util;

import android.location.Location;

public class GpsState {
	
	public long lastLocationTime;
	public Location lastLocation;
	public Double gpsAccuracy;
	public Double gpsSpeed;

}
