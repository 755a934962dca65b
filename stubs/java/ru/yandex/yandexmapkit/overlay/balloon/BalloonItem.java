package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Yandex map kit (a map renderer that can't be had here): a balloon whose field q
 * maps each of its views to that view's listener.
 */
public class BalloonItem {
    public final Map<View, OnBalloonListener> q = new HashMap<>();
}
