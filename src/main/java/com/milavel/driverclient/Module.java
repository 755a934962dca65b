/*
 * Static-only holder that hands out one shared Gson instance and the default EventBus; the private
 * constructor blocks instantiation.
 */
package com.milavel.driverclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.greenrobot.eventbus.EventBus;

public class Module {
    static final Gson GSON = new GsonBuilder().create();

    public static Gson providerGson() {
        return Module.GSON;
    }

    public static EventBus provideBus() {
        return EventBus.getDefault();
    }

    private Module() {}
}
