/*
 * Lazily created single instance holding the last stored Location. popGps returns it once and
 * clears it, so a second call without storeGps yields null.
 */
package com.milavel.driverclient;

import android.location.Location;

public class Storage {
    private static Storage _instance;
    private Location location;

    public static Storage getInstance() {
        if (_instance == null) {
            _instance = new Storage();
        }
        return _instance;
    }

    public void storeGps(Location loc) {
        location = loc;
    }

    public Location popGps() {
        Location loc = location;
        location = null;
        return loc;
    }
}
