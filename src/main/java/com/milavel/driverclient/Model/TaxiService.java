/*
 * Settings for one service endpoint: host, port, protocol version, city, map position, driver
 * login and password, and three feature flags. The constants distinguish taxi and freight service
 * kinds. Identity is the id alone, used by both `equals` and `hashCode`.
 */
package com.milavel.driverclient.Model;

public class TaxiService {
	public static final int TAXI_SERVICE = 1;
	public static final int FREIGHT_SERVICE = 2;

	public int id;
	public String name;
	public String ip;
	public int port;
	public int protocolVersion;
	public int cityId;
	public String driverLogin = "";
	public String password = "";
	public double lat;
	public double lon;
    public boolean isPaymentAvailable;
    public boolean isInformationAvailable;
    public boolean isFlashAvailable;

	public TaxiService(int id, String name, String ip, int port, int protocolVersion, double lat, double lon,
                       boolean isPaymentAvailable, boolean isInformationAvailable, boolean isFlashAvailable, int cityId) {
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.protocolVersion = protocolVersion;
		this.lat = lat;
		this.lon = lon;
        this.isPaymentAvailable = isPaymentAvailable;
        this.isInformationAvailable = isInformationAvailable;
        this.isFlashAvailable = isFlashAvailable;
		this.cityId = cityId;
	}

    /**
     * Shorter form that sets the payment, information and flash flags all to false.
     */
    public TaxiService(int id, String name, String ip, int port, int protocolVersion, double lat, double lon, int cityId) {
        this(id, name, ip, port, protocolVersion, lat, lon, false, false, false, cityId);
    }

	/**
	 * The cast runs before any check, so a null or non-TaxiService argument throws instead of
	 * returning false.
	 */
	@Override
	public boolean equals(Object o) {
		TaxiService taxi = (TaxiService) o;
		return id == taxi.id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
