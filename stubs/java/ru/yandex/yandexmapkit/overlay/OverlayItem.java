package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): a marker at a point.
 */
public class OverlayItem {
    public final GeoPoint point;
    public final Drawable drawable;

    public OverlayItem(GeoPoint point, Drawable drawable) {
        this.point = point;
        this.drawable = drawable;
    }
}
