/*
 * Command bean with a parking_id; ClientParkingsSmallPacket uses it only for ids other than 0 and
 * -1.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientParkingSmallBean extends ClientCommandBean {
    public int parking_id;
}
