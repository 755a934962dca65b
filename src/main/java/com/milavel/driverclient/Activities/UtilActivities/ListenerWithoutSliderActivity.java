/*
 * An activity base that accepts every socket worker callback and ignores it, so subclasses
 * override only the server events they care about; unlike SliderActivity, it sets up no sliding
 * drawer.
 */
package com.milavel.driverclient.Activities.UtilActivities;

import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.Utils.SocketWorkerHandler;

import java.util.ArrayList;

public class ListenerWithoutSliderActivity extends BasicActivity implements SocketWorkerHandler {

	@Override
	public void onNewEvent(ServerEventBean event) {
	}

	@Override
	public void onActiveOrderPackageReceived(int serverTime) {
	}

	@Override
	public void onViewOrderPackageReceived(ArrayList<Order> list) {
	}

	@Override
	public void onLocationChanged() {
	}

	@Override
	public void onCacheCleared() {
	}
	
}
