/*
 * Latitude and longitude pair, held as doubles, for an order's position.
 */
package com.milavel.driverclient.Model;

public class OrderLocation {
    public double lat;
    public double lon;

    public OrderLocation(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;

    }
}
