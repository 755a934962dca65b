package com.milavel.driverclient;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.milavel.driverclient.Services.StateService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The real App, with the part Android plays before it starts: a fresh process, runtime permissions
 * granted, sounds that can be decoded, and StateService ready to be started and bound, which
 * Robolectric would not do by itself.
 */
public class HostApp extends App {
    StateService service;

    @Override
    public void onCreate() {
        // A new process starts without the statics of the last test's app.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Storage.getInstance().popGps();
        // The device's media decoders: every sound plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ServiceController<StateService> controller = Robolectric.buildService(StateService.class);
        service = controller.get();
        Intent intent = new Intent(this, StateService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, StateService.class), service.onBind(intent));
        controller.create().startCommand(0, 1);
        super.onCreate();
    }
}
