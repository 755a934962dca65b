/*
 * An empty marker interface that declares nothing for implementers to provide.
 */
package com.milavel.driverclient.Activities.UtilActivities;

public interface OrderActivity {

}
