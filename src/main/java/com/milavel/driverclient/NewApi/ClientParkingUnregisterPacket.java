/*
 * Sends the "parking_unregister" command as a packet with no header. Its JSON body holds only the
 * cmd value, and its type is CLIENT_PARKING_UNREGISTER.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientParkingUnregisterPacket extends ClientCommandPacket {

    public ClientParkingUnregisterPacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "parking_unregister";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_PARKING_UNREGISTER;
    }
}
