package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): a point in degrees.
 */
public class GeoPoint {
    public final double lat;
    public final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
