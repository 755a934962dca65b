/*
 * Sends "parking_info" as a packet with no header. Its JSON body holds the cmd value and the given
 * parking id.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientParkingInfoBean;

public class ClientParkingInfoPacket extends ClientCommandPacket {

    public ClientParkingInfoPacket(int parking_id) {
        ClientParkingInfoBean bean = new ClientParkingInfoBean();
        bean.cmd = "parking_info";
        bean.parking_id = parking_id;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_PARKING_INFO;
    }
}
