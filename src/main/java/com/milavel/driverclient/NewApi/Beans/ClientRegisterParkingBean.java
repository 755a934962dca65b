/*
 * Command bean holding the parking_id that ClientRegisterParkingPacket fills in.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientRegisterParkingBean extends ClientCommandBean {
    public int parking_id;
}
