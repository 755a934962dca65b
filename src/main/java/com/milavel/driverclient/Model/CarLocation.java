/*
 * Immutable snapshot of a car's position, a timestamp, the order state and a pause flag, filled
 * once through the full constructor. Latitude and longitude are held as whole `long` values. The
 * status is exposed only as its `type` string.
 */
package com.milavel.driverclient.Model;

import com.milavel.driverclient.NewApi.Model.NewOrderState;

public class CarLocation {
	private long lat;
	private long lon;
	private long time;
	private NewOrderState status;
	private boolean pause;

	public CarLocation() {

	}

	public CarLocation(long lat, long lon, long time, NewOrderState status, boolean pause) {
		this.lat = lat;
		this.lon = lon;
		this.time = time;
		this.status = status;
		this.pause = pause;
	}

	public long getLat() {
		return lat;
	}

	public long getLon() {
		return lon;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Returns the state's `type` string, or null when no state was given. `toString` applies the
	 * same null handling.
	 */
	public String getStatus() {
		return status != null ? status.type : null;
	}

	public boolean isPause() {
		return pause;
	}

	@Override
	public String toString() {
		return "CarLocation{" +
				"lat=" + lat +
				", lon=" + lon +
				", time=" + time +
				", status=" + (status != null ? status.type : null) +
				", pause=" + pause +
				'}';
	}
}
