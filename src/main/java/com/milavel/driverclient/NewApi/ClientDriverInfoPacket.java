/*
 * Sends the "driver_info" command as a packet with no header, a JSON body that holds only the cmd
 * value, and type CLIENT_DRIVER_INFO.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientDriverInfoPacket extends ClientCommandPacket {

    public ClientDriverInfoPacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "driver_info";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_DRIVER_INFO;
    }
}
