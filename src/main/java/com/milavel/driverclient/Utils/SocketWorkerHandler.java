/*
 * Callback set for socket-driven updates: location changes, server events, active-order codes,
 * viewed order lists and cache clears.
 */
package com.milavel.driverclient.Utils;

import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;

import java.util.ArrayList;

public interface SocketWorkerHandler {
    void onLocationChanged();
    void onNewEvent(ServerEventBean event);
    void onActiveOrderPackageReceived(int event);
    void onViewOrderPackageReceived(ArrayList<Order> orders);
    void onCacheCleared();
}
