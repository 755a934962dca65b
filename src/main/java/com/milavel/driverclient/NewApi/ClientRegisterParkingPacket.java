/*
 * Builds a "parking_register" command packet of type 3 that carries the given parking id.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientRegisterParkingBean;

public class ClientRegisterParkingPacket extends ClientCommandPacket {

    public ClientRegisterParkingPacket(int parkingId) {
        ClientRegisterParkingBean bean = new ClientRegisterParkingBean();
        bean.cmd = "parking_register";
        bean.parking_id = parkingId;
        // The local bean shadows the inherited field, so this. is needed to store it in the
        // packet.
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 3;
    }
}
