/*
 * Shows free orders from the server as client icons on a Yandex map, and the driver's last GPS fix
 * as a car icon. onCreate centres the map on the current taxi service's coordinates and adds one
 * overlay for orders and one for the car. onResume posts two polling runnables on the shared
 * handler, and onPause removes them. Each runnable sends a ClientOrdersMapPacket and re-posts
 * itself from the reply only while resumed. showOrders and showCar each clear their own overlay
 * before adding items, then request a repaint.
 */
package com.milavel.driverclient.Activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.milavel.driverclient.Activities.UtilActivities.ActiveOrdersActivity;
import com.milavel.driverclient.Activities.UtilActivities.ListenerActivity;
import com.milavel.driverclient.Activities.UtilActivities.ModeActivity;
import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.App;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerOrdersMapBean;
import com.milavel.driverclient.NewApi.ClientOrdersMapPacket;
import com.milavel.driverclient.NewApi.Model.MapOrder;
import com.milavel.driverclient.R;
import com.milavel.driverclient.Services.StateService;
import com.milavel.driverclient.Services.Util.GpsState;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class FreeOrdersMapActivity extends ListenerActivity implements ActiveOrdersActivity, ModeActivity {

    /**
     * Delay in milliseconds between order polls (60 s), counted from the reply.
     */
    private static final int ORDERS_UPDATE_TIMEOUT = 60000;
    /**
     * Delay in milliseconds between car redraws (5 s), counted from the reply.
     */
    private static final int UPDATE_CAR_LOCATION_TIMEOUT = 5000;
    MapView mapView;
    MapController mMapController;
    OverlayManager mOverlayManager;
    Overlay ordersOverlay;
    Overlay carOverlay;
    Drawable clientIcon;
    Drawable carIcon;
    /**
     * Polls the server for free orders. The next poll is scheduled only from the reply, 60 s after
     * it arrives and while the screen shows, so a request that never gets a reply, or a reply
     * after onPause, stops polling until onResume posts this again.
     */
    private Runnable UpdateOrders = new Runnable() {
        @Override
        public void run() {
            getStateService().sendPacket(new ClientOrdersMapPacket(), new StateService.PacketResultListener() {
                @Override
                public void onResult(ServerBean packet) {
                    ServerOrdersMapBean bean = (ServerOrdersMapBean) packet;
                    showOrders(bean.orders);
                    if (resumed) handler.postDelayed(UpdateOrders, ORDERS_UPDATE_TIMEOUT);
                }
            });
        }
    };
    /**
     * Sends the same orders packet but uses the reply only as a timing trigger; the car position
     * comes from local GPS state in showCar, not from the reply.
     */
    private Runnable UpdateCar = new Runnable() {
        @Override
        public void run() {
            getStateService().sendPacket(new ClientOrdersMapPacket(), new StateService.PacketResultListener() {
                @Override
                public void onResult(ServerBean packet) {
                    showCar();
                    if (resumed) handler.postDelayed(UpdateCar, UPDATE_CAR_LOCATION_TIMEOUT);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_orders_map);

        mapView = (MapView) findViewById(R.id.map);

        mapView.showBuiltInScreenButtons(true);
        mMapController = mapView.getMapController();

        mOverlayManager = mMapController.getOverlayManager();
        // The built-in my-location marker is turned off; the car overlay marks the driver instead.
        mOverlayManager.getMyLocation().setEnabled(false);

        mMapController.setPositionAnimationTo(new GeoPoint(
                app.currentTaxiService.lat,
                app.currentTaxiService.lon));

        ordersOverlay = new Overlay(mMapController);
        mOverlayManager.addOverlay(ordersOverlay);

        carOverlay = new Overlay(mMapController);
        mOverlayManager.addOverlay(carOverlay);


        clientIcon = getResources().getDrawable(R.drawable.map_client);
        carIcon = getResources().getDrawable(R.drawable.map_car);

        // At this point the state service may not be bound yet; showCar then just clears the
        // overlay and repaints, and onServiceConnect draws the car later.
        showCar();

        super.initialize();
    }

    @Override
    protected void onServiceConnect() {
        // Redraws the car once the service is bound, but only when it exposes an app state.
        if (getAppState() != null ){
            showCar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loops start at once on resume, so the map fills without waiting a full interval.
        handler.post(UpdateCar);
        handler.post(UpdateOrders);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing queued runs stops both loops; a reply arriving later sees resumed false and
        // does not reschedule.
        handler.removeCallbacks(UpdateCar);
        handler.removeCallbacks(UpdateOrders);
    }


    private void showOrders(ArrayList<MapOrder> orders) {

        // Clearing first means the overlay holds exactly the latest reply's orders, with no stale
        // markers.
        ordersOverlay.clearOverlayItems();

        for (MapOrder loc : orders) {
            // GeoPoint takes latitude first, so the order's y is used as latitude and x as
            // longitude.
            ordersOverlay.addOverlayItem(new OverlayItem(new GeoPoint(loc.y, loc.x), clientIcon));
        }
        mMapController.notifyRepaint();

    }
    @Override
    public ClientMode getMode() {
        return ClientMode.AUTO;
    }

    @Override
    public void onActiveOrdersChanged() {

    }

    private void showCar(){
        //Покажем нашу машину на карте
        App.log("Показываем автомобиль на карте");
        carOverlay.clearOverlayItems();
        StateService stateService = getStateService();
        if (stateService != null) {
            //текущее состояние приемника GPS
            GpsState gpsState = getGpsState();

            // Without a fix the car overlay stays empty after the clear above.
            if (gpsState.lastLocation != null) {
                carOverlay.addOverlayItem(
                        new OverlayItem(
                                new GeoPoint(
                                        gpsState.lastLocation.getLatitude(),
                                        gpsState.lastLocation.getLongitude()),
                                carIcon)

                );
            }
        }
        mMapController.notifyRepaint();
    }

}
