package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): a layer of markers that
 * the MapView stand-in draws while it is enabled.
 */
public class Overlay {
    public final List<OverlayItem> items = new ArrayList<>();
    public boolean enabled = true;

    public Overlay(MapController controller) {
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void clearOverlayItems() {
        items.clear();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
