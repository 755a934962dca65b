/*
 * Sends the "parkings" command as a packet with no header, built on ClientParkingsBean, with type
 * CLIENT_PARKINGS_PACKET.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientParkingsBean;

public class ClientParkingPacket extends ClientCommandPacket {

    public ClientParkingPacket() {
        ClientParkingsBean bean = new ClientParkingsBean();
        bean.cmd = "parkings";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_PARKINGS_PACKET;
    }
}
