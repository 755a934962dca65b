/*
 * Single-method callback interface whose implementers receive a no-argument onActiveOrdersChanged
 * call.
 */
package com.milavel.driverclient.Activities.UtilActivities;

public interface ActiveOrdersListener {
    void onActiveOrdersChanged();
}
