package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): the map's centre and
 * layers.
 */
public class MapController {
    private final MapView view;
    private final OverlayManager overlayManager;
    GeoPoint center = new GeoPoint(0, 0);

    MapController(MapView view) {
        this.view = view;
        overlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void setPositionAnimationTo(GeoPoint point) {
        center = point;
        notifyRepaint();
    }

    public void notifyRepaint() {
        view.postInvalidate();
    }
}
