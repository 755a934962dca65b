/*
 * Holds the driver client's session state as public fields. Jackson serializes every field not
 * marked @JsonIgnore and skips unknown JSON properties on reading, so the parking and order lists
 * and the current order exist only at runtime. clear() resets the runtime state and sets the
 * status to FREE, while keeping the ids, modes and taximeter session.
 */
package com.milavel.driverclient.Services.Util;

import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Api.ClientStatus;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.OrderList;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.Model.TaximeterSession;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AppState {
	
	//Сохраняемые данные
	public int driverId , registeredParkingId , taxiServiceId;
	public String connectionMode;
	public ClientMode currentMode;
	public ClientStatus currentStatus;
	public TaximeterSession taximeterSession;
	
	// Данные состояния
	@JsonIgnore
	public Parking currentParking ;
	@JsonIgnore
	public Parking registeredParking;
	public Boolean working = false;
	public Boolean pause = false;
	public Integer pauseEndTime = 0;
	public Integer pauseTotalTime = 0;
	@JsonIgnore
	public Order currentOrder;
	@JsonIgnore
	public ArrayList<Parking> parkingList = new ArrayList<Parking>();
	@JsonIgnore
	public OrderList activeOrders = new OrderList();
	@JsonIgnore
	public OrderList orderList = new OrderList();
	
	public void clear()
	{
		// parkingList is emptied in place, so holders of the old reference see it empty, while the
		// order lists are replaced and old references keep their contents.
		parkingList.clear();
		activeOrders = new OrderList();
		orderList = new OrderList();
		currentParking = null;
		registeredParking = null;
		pauseEndTime = 0;
		pauseTotalTime = 0;
		working = false;
		pause = false;
		currentOrder = null;
		currentStatus = ClientStatus.FREE;
	}

}
