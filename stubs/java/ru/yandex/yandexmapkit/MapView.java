package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * Stand-in for the Yandex map view (a map renderer that can't be had here): no map tiles, just its
 * overlays' markers on a plain ground, placed around the centre at a fixed scale.
 */
public class MapView extends View {
    private static final double PIXELS_PER_DEGREE = 2000;
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showBuiltInScreenButtons(boolean show) {
    }

    public MapController getMapController() {
        return controller;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(224, 232, 216));
        for (Overlay overlay : controller.getOverlayManager().overlays) {
            if (!overlay.enabled) continue;
            for (OverlayItem item : overlay.items) {
                int x = (int) (getWidth() / 2 + (item.point.lon - controller.center.lon) * PIXELS_PER_DEGREE);
                int y = (int) (getHeight() / 2 - (item.point.lat - controller.center.lat) * PIXELS_PER_DEGREE);
                Drawable d = item.drawable;
                d.setBounds(x - d.getIntrinsicWidth() / 2, y - d.getIntrinsicHeight() / 2,
                        x + d.getIntrinsicWidth() / 2, y + d.getIntrinsicHeight() / 2);
                d.draw(canvas);
            }
        }
    }
}
