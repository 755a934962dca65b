package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): hears a click on a view
 * of a balloon.
 */
public interface OnBalloonListener {
    void onBalloonViewClick(BalloonItem balloonItem, View view);
}
