package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): the map's layers, the
 * own-location layer first.
 */
public class OverlayManager {
    final List<Overlay> overlays = new ArrayList<>();
    private final Overlay myLocation;

    OverlayManager(MapController controller) {
        myLocation = new Overlay(controller);
        overlays.add(myLocation);
    }

    public Overlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }
}
