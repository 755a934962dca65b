/*
 * Marker interface: an activity type that is an active-orders listener and adds nothing more.
 */
package com.milavel.driverclient.Activities.UtilActivities;

public interface ActiveOrdersActivity extends ActiveOrdersListener {

}
